/*
 * Logs the outcome of a tracking request: on success a non-null result's text goes to Logger.info,
 * on failure the error message does, and onFinish does nothing.
 */
package com.zalrolix.screens.mydeals.upsell.mc;

import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

final class McMenuTracker$1 extends ApiObserver {

    @Override
    public void onSuccess(Object result) {
        if (result != null) {
            Logger.info("trackEvents success", result.toString());
        }
    }

    @Override
    public void onFailure(String error) {
        Logger.info("trackEvents failure", error);
    }

    @Override
    public void onFinish() {
    }
}
