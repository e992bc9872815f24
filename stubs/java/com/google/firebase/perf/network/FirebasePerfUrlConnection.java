// Stand-in for Firebase Performance Monitoring's URL connection wrapper, not served: performance
// tracing is left out and the connection is handed back unchanged.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
