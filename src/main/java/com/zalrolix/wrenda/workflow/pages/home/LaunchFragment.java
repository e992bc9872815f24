/*
 * Fragment that only inflates the fragment_launch layout. It keeps no state, and its release hook
 * does nothing. The view is returned unattached, and the fragment system adds it to the container.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrendait.R;

public class LaunchFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_launch, container, false);

        return mView;
    }

    /*
     * (non-Javadoc)
     * @see com.zalrolix.wrenda.BaseFragment#release()
     */
    @Override
    protected void release() {
    }

}
