/*
 * Screen fragment base whose view tracking does nothing; subclasses still implement release.
 */
package com.zalrolix.screens;

public abstract class UntrackedScreen extends BaseScreenFragment {

    @Override
    protected void trackView() {

    }
}
