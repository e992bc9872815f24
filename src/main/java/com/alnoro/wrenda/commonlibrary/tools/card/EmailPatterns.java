/*
 * Validates email text with a regex, rejecting null or empty input before any pattern is tried.
 */
package com.alnoro.wrenda.commonlibrary.tools.card;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Pattern;

public class EmailPatterns {

    /**
     * Stricter than the platform pattern: ASCII letters, digits and ._%+- before the '@', and a
     * domain ending in a top-level name of two letters or more.
     */
    public static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * With a null pattern the platform's email pattern is used.
     */
    public static boolean isValidEmailPattern(CharSequence email, Pattern pattern) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        Pattern p = pattern != null ? pattern : Patterns.EMAIL_ADDRESS;
        return p.matcher(email).matches();
    }
}
