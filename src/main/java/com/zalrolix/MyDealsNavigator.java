/*
 * Routes navigation events from the deal screens to a single static listener that the host
 * registers. Each static entry point forwards its arguments to the matching listener method. While
 * no listener is set, each call does nothing.
 */
package com.zalrolix;

import androidx.fragment.app.FragmentActivity;

public class MyDealsNavigator {
    /**
     * All callers share this one listener. A later setMyDealsStatusListener call replaces it, and
     * passing null makes every forwarding method a no-op.
     */
    private static MyDealsStatusListener listener = null;

    public enum MyDealsEntryPoint {
        PCU,
        PCA,
        BC_WELCOME
    }

    public enum MyDealsButton {
        GET_APP,
        NO_THANKS
    }

    public interface MyDealsStatusListener {
        void goBack(MyDealsEntryPoint entryPoint, MyDealsButton button);

        void goNext(boolean allowed);

        void noThanks(FragmentActivity context);
    }

    public static void setMyDealsStatusListener(MyDealsStatusListener l) {
        listener = l;
    }

    public static void myDealsBack(MyDealsEntryPoint entryPoint, MyDealsButton button) {
        if (listener != null) {
            listener.goBack(entryPoint, button);
        }
    }

    public static void myDealsNoThanks(FragmentActivity context) {
        if (listener != null) {
            listener.noThanks(context);
        }
    }

    /**
     * The featuredProduct flag reaches the listener as goNext's allowed argument.
     */
    public static void myDealsCheckOut(boolean featuredProduct) {
        if (listener != null){
            listener.goNext(featuredProduct);
        }
    }
}
