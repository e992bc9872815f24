/*
 * Checks a card number with the Luhn checksum, starting from the rightmost digit, and returns true
 * only when the weighted digit total is a multiple of ten.
 */
package com.alnoro.wrenda.commonlibrary.tools.card;

import android.text.TextUtils;

public class CreditCardValidator {
    public static boolean isValidLuhnCreditCard(String cardNumber) {
        if (TextUtils.isEmpty(cardNumber) || cardNumber.length() < 9) {
            return false;
        }
        // Reversing the string puts the check digit at index 0, so the odd indices are the digits
        // that get doubled.
        cardNumber = new StringBuffer(cardNumber).reverse().toString();
        int plainSum = 0;
        int doubledSum = 0;
        for (int index = 0; index < cardNumber.length(); index++) {
            int digit = Character.digit(cardNumber.charAt(index), 10);
            if (index % 2 == 0) {
                plainSum += digit;
            } else {
                doubledSum += digit * 2;
                // Doubling 5 to 9 gives 10 to 18, and subtracting 9 equals adding those two
                // digits: 7 doubles to 14, and 14 minus 9 is 5.
                if (digit >= 5) {
                    doubledSum -= 9;
                }
            }
        }
        if ((plainSum + doubledSum) % 10 == 0) {
            return true;
        }
        return false;
    }
}
