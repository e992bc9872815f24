/*
 * Changes letter case and parses numbers leniently, turning null, empty or malformed input into a
 * default result rather than an exception.
 */
package com.alnoro.wrenda.commonlibrary.tools.support;

import android.text.TextUtils;

public class StringUtils {
    public static String titleCaseConversion(String str) {
        if (str == null) {
            return null;
        }
        try {
            if ("".equals(str)) {
                return "";
            }
            if (str.length() == 1) {
                return str.toUpperCase();
            }
            // The text is split on single spaces, so "hELLO  wORLD" yields an empty token between
            // the two spaces. That token adds only a space, which keeps the double space: "Hello
            // World".
            String[] split = str.split(" ");
            StringBuilder builder = new StringBuilder();
            for (String tmpStr : split) {
                if (tmpStr.length() > 1) {
                    builder.append(tmpStr.substring(0, 1).toUpperCase());
                    builder.append(tmpStr.substring(1).toLowerCase());
                } else {
                    builder.append(tmpStr.toUpperCase());
                }
                builder.append(" ");
            }
            // The trim removes only the trailing space added after the last token.
            return builder.toString().trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String sentenceCasingConversion(String str) {
        try {
            if (TextUtils.isEmpty(str)) {
                return str;
            }
            if (str.length() == 1) {
                return str.toUpperCase();
            }
            // The whole string is lowercased and only index 0 is capitalized, so "hELLO World"
            // becomes "Hello world". The trim comes after capitalizing, so " hello" becomes
            // "hello" with no capital letter.
            StringBuilder sb = new StringBuilder(str.toLowerCase());
            sb.setCharAt(0, Character.toUpperCase(str.charAt(0)));
            return sb.toString().trim();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return str;
    }


    public static int stringToInt(String textStr) {
        int value = 0;
        if (!TextUtils.isEmpty(textStr)) {
            try {
                // Any null, empty or unparsable input gives 0, the same as "0". For example, "1.5"
                // gives 0 here.
                value = Integer.parseInt(textStr.trim());
            } catch (Exception e) {}
        }
        return value;
    }

    public static float stringToFloat(String textStr) {
        float value = 0f;
        if (!TextUtils.isEmpty(textStr)) {
            try {
                // Float.parseFloat also accepts forms such as "1e3" and "NaN".
                value = Float.parseFloat(textStr.trim());
            } catch (Exception e) {}
        }
        return value;
    }
}
