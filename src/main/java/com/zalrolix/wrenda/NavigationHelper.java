package com.zalrolix.wrenda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.home.PrivacyTermsActivity;
import com.zalrolix.wrenda.workflow.pages.home.WebViewActivity;
import com.zalrolix.wrendait.R;

/**
 * Common navigation and menu helpers.
 */
public class NavigationHelper {

    /**
     * Returns the most recent application instance, not an activity, so it cannot be used to show
     * dialogs.
     */
    public static Context getCurrentContext() {
        return PurpleRainApp.getLastInstance();
    }

    public static void StartCommonWebViewActivity(Activity currentActivity, String webUrl, String title) {
        Intent webInt = new Intent(currentActivity, WebViewActivity.class);
        webInt.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle webBun = new Bundle();
        webBun.putString("WebData", webUrl);
        webBun.putString("Title", title);
        webBun.putBoolean("DoneActionBar", false);
        webInt.putExtras(webBun);
        currentActivity.startActivity(webInt);
        // The new screen slides in from the right and the current one does not animate.
        currentActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    public static void StartPolicyTermsActivity(Context ctx, Activity currentActivity, int requestCode) {
        Intent webInt = new Intent(ctx, PrivacyTermsActivity.class);
        webInt.addCategory(Intent.CATEGORY_DEFAULT);
        currentActivity.startActivityForResult(webInt, requestCode);
        currentActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * Set the action bar icon
     * 
     * @param activity APP compat Activity
     */
    public static void CommonSetActionbarIcon(AppCompatActivity activity) {
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setIcon(R.drawable.action_bar_butterfly);
            }
        }
    }

    /**
     * Basic Next button definition
     * 
     * @param menu Menu option
     * @param bExcludePages whether the button shows the "next" title
     * @return Menu Item
     */
    public static MenuItem CommonMenuCreation(Menu menu, boolean bExcludePages) {
        if (bExcludePages) {
            // Excluded pages get a titled "next" item; other pages get an item with no title and
            // no icon.
            return CommonMenuCreation(menu, R.string.navigate_next, -1);
        } else {
            return CommonMenuCreation(menu, -1, -1);
        }

    }

    /**
     * @param menu the menu to add the item to
     * @param stringId title string resource, or a non-positive value for an empty title
     * @param drawableId icon resource, or -1 for no icon
     * @return the menu item
     */
    public static MenuItem CommonMenuCreation(Menu menu, int stringId, int drawableId) {
        return CommonMenuCreation(menu, stringId, drawableId, 1);
    }

    /**
     * @param menu the menu to add the item to
     * @param stringId title string resource, or a non-positive value for an empty title
     * @param drawableId icon resource, or -1 for no icon
     * @param showAsAction not used; the item is always shown as action if room
     * @return the menu item
     */
    public static MenuItem CommonMenuCreation(Menu menu, int stringId, int drawableId, int showAsAction) {
        MenuItem oMenuItem = null;
        try {
            if (stringId > 0) {
                // Every item created here shares the id R.id.navigate_next, so menu callbacks
                // match on that id whatever the title is.
                oMenuItem = menu.add(0, R.id.navigate_next, 0, stringId);
                if (oMenuItem != null) {
                    if (drawableId != -1) {
                        oMenuItem.setIcon(drawableId);
                    }
                    // The showAsAction argument is ignored.
                    oMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            } else {
                // An id that is zero or negative gives an item with an empty title, used for an
                // icon-only button or none at all.
                oMenuItem = menu.add(0, R.id.navigate_next, 0, "");
                if (oMenuItem != null) {
                    if (drawableId != -1) {
                        oMenuItem.setIcon(drawableId);
                    }
                    oMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            }
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }

        return oMenuItem;
    }

    public static boolean CommangMenuOperation(Context act, Activity currentActivity, int requestCode, MenuItem item) {
        // The Up button acts like the system back button.
        if (item.getItemId() == android.R.id.home) {
            currentActivity.onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.first_launch_CreateAccount_menu) {
            PhotoBookLogger.log("create account from " + currentActivity.toString());
            CreateAccount(act, currentActivity);
            return true;
        } else if (item.getItemId() == R.id.first_launch_Login_menu) {
            PhotoBookLogger.log("login from " + currentActivity.toString());
            SignWithEmail(act, currentActivity);
            return true;
        } else if (item.getItemId() == R.id.Invite_Earn) {
            // Invite & Earn is only logged but still returns true, so the event is counted as
            // handled.
            PhotoBookLogger.log("invite & Earn from" + currentActivity.toString());;
            return true;
        }
        // False lets the caller pass the item on to its default handling.
        return false;
    }

    /**
     * @param act Context
     * @param currentActivity the activity class
     */
    public static void SignWithEmail(Context act, Activity currentActivity) {
        try {
            Bundle bunData = new Bundle();
            // SelectPage 1 opens the sign-in page of SigninActivity, and 0 in CreateAccount opens
            // the create-account page.
            bunData.putInt("SelectPage", 1);
            bunData.putBoolean("IsShowNextButton", false);
            Intent intentSignin = new Intent(act, SigninActivity.class);
            intentSignin.putExtras(bunData);
            intentSignin.addCategory(Intent.CATEGORY_DEFAULT);
            // The start goes through the given context while the transition is set on
            // currentActivity, so both should refer to the same activity for the animation to
            // show.
            act.startActivity(intentSignin);
            currentActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Opens the sign-in screen on the create account page.
     * @param act context
     * @param currentActivity the context's activity
     */
    public static void CreateAccount(Context act, Activity currentActivity) {
        try {
            Bundle bunData = new Bundle();
            bunData.putInt("SelectPage", 0);
            Intent intentSignin = new Intent(act, SigninActivity.class);
            intentSignin.putExtras(bunData);
            intentSignin.addCategory(Intent.CATEGORY_DEFAULT);
            act.startActivity(intentSignin);
            currentActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }
    }

}
