package com.alnoro.wrenda.commonlibrary.tools.card;

import android.text.TextUtils;

public class CreditCardValidator {
    public static boolean isValidLuhnCreditCard(String str) {
        // Inputs shorter than nine characters are rejected before the checksum runs, so a short
        // string that would pass the Luhn sum still returns false.
        if (TextUtils.isEmpty(str) || str.length() < 9) {
            return false;
        }
        // Reversing puts the check digit at index 0, so even indexes are added as is and odd
        // indexes are doubled, counting from the right.
        str = new StringBuffer(str).reverse().toString();
        int i = 0;
        int i2 = 0;
        for (int i3 = 0; i3 < str.length(); i3++) {
            int charAt = Character.digit(str.charAt(i3), 10);
            if (i3 % 2 == 0) {
                i += charAt;
            } else {
                i2 += charAt * 2;
                // A doubled digit of 5 or more gives 10 to 18; subtracting 9 sums its two digits,
                // e.g. 7 doubles to 14 and adds 5.
                if (charAt >= 5) {
                    i2 -= 9;
                }
            }
        }
        // The number passes only when the two running sums together are a multiple of ten.
        if ((i + i2) % 10 == 0) {
            return true;
        }
        return false;
    }
}
