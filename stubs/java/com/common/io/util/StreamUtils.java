// Stand-in for the stream helpers of a small I/O utility library (com.common.io.util), not served;
// only the member the app calls.
package com.common.io.util;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {
    /** Closes the stream, ignoring null and any error on close. */
    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
