/*
 * A fragment that sets itself retained in onCreate, so the same instance survives activity
 * re-creation. Its release does nothing.
 */
package com.zalrolix.wrenda.tools;

import android.os.Bundle;

import com.zalrolix.wrenda.BaseFragment;

public class RetainedFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    protected void release() {

    }

}
