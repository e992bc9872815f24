/*
 * Process-wide login flag kept in one static boolean; starts false until setHasLogin changes it.
 */
package com.zalrolix.fplib;

public class LoginState {

    private static boolean loggedIn = false;

    public static boolean hasLogin() {
        return loggedIn;
    }

    public static void setHasLogin(boolean hasLogin) {
        loggedIn = hasLogin;
    }
}
