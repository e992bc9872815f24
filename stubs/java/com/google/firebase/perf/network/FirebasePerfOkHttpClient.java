// Stand-in for Firebase Performance Monitoring's FirebasePerfOkHttpClient, not served on Maven
// Central; it records no traces and just runs the call.
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {

    private FirebasePerfOkHttpClient() {
    }

    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}
