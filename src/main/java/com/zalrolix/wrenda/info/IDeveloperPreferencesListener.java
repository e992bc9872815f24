package com.zalrolix.wrenda.info;

/**
 * Lets a listener know when the developer preferences data is ready.
 */
public interface IDeveloperPreferencesListener {

    /**
     * Notify the listener that the data is ready now.
     */
    public void dataReadyNow();

}
