/*
 * Gives screen fragments shared lifecycle steps: once the view exists it applies the locale
 * manager's language to the host activity and then records a view. It records a view again each
 * time the fragment is unhidden and calls the subclass cleanup on detach.
 */
package com.zalrolix.screens;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;

/**
 * Base fragment that tracks its view when created or shown again.
 */
public abstract class BaseScreenFragment extends Fragment {

    @Override
    public void onDetach() {
        super.onDetach();
        release();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the transition to visible is tracked, and a tracking failure is printed rather than
        // thrown.
        if (!hidden) {
            try {
                trackView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The locale manager is optional; when absent the language step is skipped, but the view
        // is still tracked.
        if (AppConfig.getLocaleManager() != null) {
            AppConfig.getLocaleManager().initLanguage(getActivity());
        }
        trackView();
    }

    public void onNavBarStateChanged(boolean visibility) {

    }

    protected abstract void trackView();
    protected abstract void release();
}
