/*
 * Accepts a national phone number only when it is made of digits and its length lies within a
 * fixed range.
 */
package com.elnetec.data;

import android.text.TextUtils;

/**
 * Checks a national phone number (without the country dial code): digits only, between 6 and
 * 14 of them, as E.164 allows at most 15 digits together with the shortest dial code.
 */
public final class PhoneValidator {

    private static final int MIN_DIGITS = 6;
    private static final int MAX_DIGITS = 14;

    private PhoneValidator() {
    }

    public static boolean isValid(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        for (int i = 0; i < number.length(); i++) {
            // Character.isDigit also accepts digits from other scripts, not only ASCII 0 to 9.
            if (!Character.isDigit(number.charAt(i))) {
                return false;
            }
        }
        // Both bounds are inclusive: 6 and 14 digits pass, 5 and 15 fail.
        return number.length() >= MIN_DIGITS && number.length() <= MAX_DIGITS;
    }
}
