/*
 * Base fragment that runs the locale manager's language setup, when a manager is configured,
 * before delegating onViewCreated. It calls the subclass's release once the fragment has detached.
 */
package com.alnoro.wrenda.commonlibrary.base;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;

public abstract class BaseFragment extends Fragment {

    /**
     * 释放Fragment的资源
     */
    protected abstract void release();

    /** Applies the app language before the view is set up. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if( AppConfig.getLocaleManager() != null)
            AppConfig.getLocaleManager().initLanguage(getContext());

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Runs after super.onDetach, so the fragment is already detached when release runs.
        release();
    }

}
