/*
 * Declares five abstract operations that a concrete home screen built on
 * BaseDesignPhotoBookFragment must implement; this class defines no behavior itself.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.app.Activity;

import com.zalrolix.wrenda.workflow.pages.designphotobook.BaseDesignPhotoBookFragment;

public abstract class HomeActions extends BaseDesignPhotoBookFragment {

  public abstract void startSlideImages();

  public abstract void stopSlideImages();

  public abstract void hideContinueInProgressBook();

  public abstract void cartVisibleOrGone(Activity activity);

  public abstract void refreshBadgeOfMybooks();


}
