/*
 * Null-tolerant boolean helpers and string-to-boolean parsing, where only "true" in any letter
 * case or "1" counts as true.
 */
package com.ixdaren.mobileehr.utilities;

import org.jetbrains.annotations.Nullable;

final public class Bool {
    public static boolean isTrue(@Nullable Boolean value) { return value != null && value; }

    public static boolean isTrue(String findTrueIn) {
        // A null string throws a NullPointerException. Strings like "yes" or " true" with padding
        // return false.
        return findTrueIn.toLowerCase().equals("true") || findTrueIn.equals("1");
    }
    public static boolean isNullOrFalse(@Nullable Boolean value) { return value == null || !value; }

    public static Boolean booleanFromString(String value) { return isTrue(value); }
}
