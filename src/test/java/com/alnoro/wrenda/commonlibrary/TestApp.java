/*
 * Gives the abstract base application empty activity resume and pause callbacks, so Robolectric
 * tests can run it as their application.
 */
package com.alnoro.wrenda.commonlibrary;

import com.alnoro.wrenda.commonlibrary.data.BaseApplication;

/**
 * The library's abstract application, made concrete so that AppConfig.init can take it in tests.
 */
public class TestApp extends BaseApplication {

    @Override
    public void activityResumed() {
    }

    @Override
    public void activityPaused() {
    }
}
