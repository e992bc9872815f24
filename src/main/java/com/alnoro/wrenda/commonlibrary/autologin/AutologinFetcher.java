/*
 * Holds a pluggable autologin strategy and runs it against a matched package.
 */
package com.alnoro.wrenda.commonlibrary.autologin;

import android.content.Context;

public class AutologinFetcher {

    private AutologinStrategy strategy;

    public void setStrategy(AutologinStrategy strategy) {
        this.strategy = strategy;
    }


    public AutologinStrategy executeFetchAutologinInfo(MatchedPackage insidePackage, Context context) {
        // Requires setStrategy first; the strategy's result, possibly null, is returned as is.
        return strategy.invoke(insidePackage, context);
    }
}
