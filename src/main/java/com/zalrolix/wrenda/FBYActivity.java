/*
 * Adds helpers on top of the library's activity, which subclasses call from their own menu and
 * lifecycle code. The live chat menu item has a fixed id, so a subclass can match it and call
 * startLiveChatActivity.
 */
package com.zalrolix.wrenda;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.help.HelpBottomSheetFragment;
import com.zalrolix.wrendait.R;

import org.json.JSONObject;

/**
 * This is a base class for the app's activities: the library's activity with the app's live chat
 * item, help sheet and screen tracking, as BaseFragment has them for the fragments.
 */
public abstract class FBYActivity extends com.zalrolix.fplib.FBYActivity {

    public static final int OPTIONMENU_LIVECHAT = 10001;

    protected void addLiveChatToOptionMenu(Menu menu) {
        // Adds an icon-only item with no title, shown in the bar when there is room.
        MenuItem mi = menu.add(Menu.NONE, OPTIONMENU_LIVECHAT, 0, null);
        mi.setIcon(R.drawable.ic_help_livechat).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    protected void startLiveChatActivity() {
        HelpBottomSheetFragment bottomSheetDialogFragment = new HelpBottomSheetFragment();
        Bundle args = new Bundle();
        args.putBoolean("showLiveChat", true);
        // The sheet receives the concrete subclass's name, so each screen is told apart.
        args.putString("screen_name", getClass().getSimpleName());
        bottomSheetDialogFragment.setArguments(args);
        bottomSheetDialogFragment.show(getSupportFragmentManager(), "tag");
    }

    protected void trackEnterScreen(final String screenName) {
        // The result is ignored: both callbacks are empty, so a failed tracking call has no effect
        // on the screen.
        PhotoBookAPI.getsInstance().trackEvent("enter_screen", screenName, new PhotoBookAPI.APICallBack() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
            }

            @Override
            public void onFailed(JSONObject jsonObject) {
            }
        });
    }
}
