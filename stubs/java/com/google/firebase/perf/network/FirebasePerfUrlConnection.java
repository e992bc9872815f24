// Stand-in for Firebase Performance Monitoring's FirebasePerfUrlConnection, not served on Maven
// Central; it records no traces and hands the connection back unchanged.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    /**
     * Returns the given URLConnection itself, so callers cast and use it as before.
     */
    public static Object instrument(Object connection) {
        return connection;
    }
}
