/*
 * Returns to the start activity given by BaseStartActivity.getWorkingStartActivity(). Each method
 * first writes static flags on BaseStartActivity and HomeFragment, then fires a CLEAR_TOP intent
 * with a fade-in transition.
 */
package com.zalrolix.wrenda.tools;

import android.content.Intent;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrendait.R;

public class HomeActivitySwitcher {
    public static void switchToHomeActivity(BaseActivity activity) {
        // Shorthand that passes pendingHomeReturn as false.
        switchToHomeActivity(activity, false);
    }

    public static void switchToHomeActivity(BaseActivity activity, boolean pendingHomeReturn) {
        // The flags are written before startActivity, and cartEnabled is always turned back on.
        // pendingSettingsReturn isn't touched here, so a value left by the language-update variant
        // stays.
        BaseStartActivity.pendingHomeReturn = pendingHomeReturn;
        HomeFragment.cartEnabled = true;
        Intent intent = new Intent(activity, BaseStartActivity.getWorkingStartActivity());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setFlags replaces any earlier flags. CLEAR_TOP finishes the activities above an existing
        // instance of the target in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
    }

    public static void switchToHomeActivityLanguageUpdated(BaseActivity activity, boolean pendingHomeReturn, boolean pendingSettingsReturn) {
        BaseStartActivity.pendingHomeReturn = pendingHomeReturn;
        // Same as the two-argument switch, but this one also sets pendingSettingsReturn.
        BaseStartActivity.pendingSettingsReturn = pendingSettingsReturn;
        HomeFragment.cartEnabled = true;
        Intent intent = new Intent(activity, BaseStartActivity.getWorkingStartActivity());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
    }
}
