/*
 * Shared base for the change-layout screens. It keeps the host activity from attach until detach
 * and takes the support action bar and the default display's metrics at creation. It invalidates
 * the options menu on every resume. The host is cast to WDDesignPhotoBookActivity only when it is
 * one, so bookActivity stays null for other hosts.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;

public class ChangeLayoutBaseFragment extends BaseFragment {

	private static final String TAG = ChangeLayoutBaseFragment.class.getSimpleName();

	protected boolean portrait = false;
	protected WDDesignPhotoBookActivity bookActivity;
	protected DisplayMetrics displayMetrics;
    protected Activity activity;
	protected ActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getActivity() instanceof WDDesignPhotoBookActivity) {
			bookActivity = (WDDesignPhotoBookActivity) getActivity();
		}

		// The host is assumed to be an AppCompatActivity; any other host fails this cast.
		actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

	    // Relies on onAttach having stored activity already, which the fragment lifecycle ensures
	    // before onCreate runs.
	    this.displayMetrics = new DisplayMetrics();
	    WindowManager wm = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
		display.getMetrics(this.displayMetrics);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshOptionMenu();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        this.activity = activity;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void release() {
	}

    @Override
    public void onDetach() {
        super.onDetach();

        this.activity = null;
    }

	protected void refreshOptionMenu() {
		activity.invalidateOptionsMenu();
	}

	public boolean isLandscape() {
        return CommonUtils.isScreenLandScape(getActivity());
	}
}
