/*
 * Base for the app's fragments. It reapplies the selected language through CountryManager on
 * create, after the view is created and on configuration change. On detach it hands the fragment
 * to the app's ref watcher. Subclasses get helpers to add a live-chat menu item, open the help
 * bottom sheet and report screen entries.
 */
package com.zalrolix.wrenda;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.help.HelpBottomSheetFragment;
import com.zalrolix.wrendait.R;

import org.json.JSONObject;

/**
 * This is a base class for the app's fragments
 */
public abstract class BaseFragment extends com.alnoro.wrenda.commonlibrary.base.BaseFragment {

    private static final String TAG = "FBYBaseFragment";
    /**
     * Item id given to the live-chat menu entry, so menu selections can be matched against it.
     */
    public static final int OPTIONMENU_LIVECHAT = 10001;

    @Override
    public void onDetach() {
        super.onDetach();
        // Registration happens after super.onDetach(), once the fragment has left its activity.
        PurpleRainApp.getRefWatcher().watch(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CountryManager.sharedManager().initLanguage(this.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Language is initialised again here as well as in onCreate, using the fragment's context.
        CountryManager.sharedManager()
                .initLanguage(this.getContext());
    }

    protected void addLiveChatToOptionMenu(Menu menu) {
        MenuItem mi = menu.add(Menu.NONE, OPTIONMENU_LIVECHAT, 0, null);
        mi.setIcon(R.drawable.ic_help_livechat).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    protected void startLiveChatActivity(String entryScreen) {
        // Live chat is reached through the help bottom sheet with its live-chat flag set to true.
        showHelpBottomSheet(true, entryScreen);
    }

    private void showHelpBottomSheet(boolean showLiveChat, String entryScreen) {
        HelpBottomSheetFragment bottomSheetDialogFragment = new HelpBottomSheetFragment();
        Bundle args = new Bundle();
        // These argument keys carry the live-chat flag and the entry screen name to
        // HelpBottomSheetFragment.
        args.putBoolean("showLiveChat", showLiveChat);
        args.putString("screen_name", entryScreen);
        bottomSheetDialogFragment.setArguments(args);
        // The fragment must be attached when this runs, because getActivity() returns null
        // otherwise.
        bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "tag");
    }

    protected void trackEnterScreen(final String screenName) {
        // Fire-and-forget: both callbacks are empty, so success and failure are both ignored.
        PhotoBookAPI.getsInstance().trackEvent("enter_screen", screenName, new PhotoBookAPI.APICallBack() {

            @Override
            public void onSuccess(JSONObject jsonObject) {

            }

            @Override
            public void onFailed(JSONObject jsonObject) {
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Here the activity, not the fragment context, is passed to initLanguage.
        CountryManager.sharedManager().initLanguage(getActivity());
    }
}
