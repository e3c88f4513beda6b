/*
 * Maps null boxed model values to 0 or false, tells whether the caller runs on the main looper's
 * thread, and formats an int as an English ordinal.
 */
package com.ixdaren.mobileehr.utilities;

import android.os.Looper;

/**
 * Defaults for nullable model values and small thread and text helpers.
 */
public final class Util {

    public static int getValueOrDefault(Integer value) {
        return value == null ? 0 : value;
    }

    public static short getValueOrDefault(Short value) {
        return value == null ? 0 : value;
    }

    /**
     * A null Boolean reads as false, the same as an explicit false.
     */
    public static boolean getValueOrDefault(Boolean value) {
        return value != null && value;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * The English ordinal of number: 1st, 2nd, 3rd, 4th, ... 11th, 12th, 13th, ... 21st, 22nd.
     */
    public static String getNumberString(int number) {
        // Math.abs gives negatives the same suffix as positives, so -21 yields "-21st".
        int lastTwoDigits = Math.abs(number) % 100;
        String suffix;
        // 11, 12 and 13 take "th" even though they end in 1 to 3, so 112 becomes "112th".
        if (lastTwoDigits >= 11 && lastTwoDigits <= 13) {
            suffix = "th";
        } else {
            switch (lastTwoDigits % 10) {
                case 1:
                    suffix = "st";
                    break;
                case 2:
                    suffix = "nd";
                    break;
                case 3:
                    suffix = "rd";
                    break;
                default:
                    suffix = "th";
                    break;
            }
        }
        return number + suffix;
    }
}
