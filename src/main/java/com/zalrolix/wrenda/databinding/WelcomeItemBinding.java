/*
 * Binds the welcome item layout to typed fields for its root, a top-cropping image view and a
 * banner text container. inflate builds the view tree and passes it to bind, which looks up each
 * required child by ID and either returns a binding or throws naming the missing ID.
 */
package com.zalrolix.wrenda.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalrolix.wrenda.workflow.pages.welcome.TopCropImageView;
import com.zalrolix.wrendait.R;

public final class WelcomeItemBinding {

  private final RelativeLayout rootView;

  public final TopCropImageView gifImageView;

  public final LinearLayout llBannerText;

  private WelcomeItemBinding(RelativeLayout rootView, TopCropImageView gifImageView,
      LinearLayout llBannerText) {
    this.rootView = rootView;
    this.gifImageView = gifImageView;
    this.llBannerText = llBannerText;
  }

  public static WelcomeItemBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and adding the view by hand means the returned root is
    // always the inflated item, not the parent.
    View root = inflater.inflate(R.layout.view_welcome_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static WelcomeItemBinding bind(View rootView) {
    int id;
    // The labeled block lets any failed lookup jump straight to the error path while id still
    // holds the missing ID.
    missingId: {
      id = R.id.gifImageView;
      TopCropImageView gifImageView = (TopCropImageView) rootView.findViewById(id);
      if (gifImageView == null) {
        break missingId;
      }

      id = R.id.llBannerText;
      LinearLayout llBannerText = (LinearLayout) rootView.findViewById(id);
      if (llBannerText == null) {
        break missingId;
      }

      // The root is cast, so a root that is not a RelativeLayout fails with ClassCastException.
      return new WelcomeItemBinding((RelativeLayout) rootView, gifImageView, llBannerText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
