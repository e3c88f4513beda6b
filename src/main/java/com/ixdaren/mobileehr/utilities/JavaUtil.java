package com.ixdaren.mobileehr.utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Small language helpers. Only getStringFromStream throws a checked exception.
 */
public final class JavaUtil {

    /**
     * Reads the whole stream as UTF-8 and closes it. A null stream (e.g. a connection without an
     * error stream) gives null.
     */
    public static String getStringFromStream(InputStream inputStream) throws IOException {
        if (inputStream == null)
            return null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
            return bytes.toString("UTF-8");
        } finally {
            inputStream.close();
        }
    }

    public static Float tryParseFloat(String value) {
        if (value == null)
            return null;
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Integer tryParseInt(String value) {
        if (value == null)
            return null;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Long tryParseLong(String value) {
        if (value == null)
            return null;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Removes every occurrence of each character in charsToRemove, e.g. ("united states", " ")
     * gives "unitedstates".
     */
    public static String strip(String value, String charsToRemove) {
        if (value == null || charsToRemove == null || charsToRemove.isEmpty())
            return value;
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (charsToRemove.indexOf(c) < 0)
                result.append(c);
        }
        return result.toString();
    }

    /**
     * Removes the listed characters from both ends only, e.g. ("a,b,", ",") gives "a,b".
     */
    public static String trim(String value, String chars) {
        if (value == null || chars == null || chars.isEmpty())
            return value;
        int start = 0;
        int end = value.length();
        while (start < end && chars.indexOf(value.charAt(start)) >= 0)
            start++;
        while (end > start && chars.indexOf(value.charAt(end - 1)) >= 0)
            end--;
        return value.substring(start, end);
    }

    /**
     * True when the string holds nothing but whitespace (or nothing at all).
     */
    public static boolean isWhitespace(String value) {
        if (value == null)
            return true;
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isWhitespace(value.charAt(i)))
                return false;
        }
        return true;
    }

    /**
     * Keeps the first occurrence of each value, in order.
     */
    public static String[] removeDuplicates(String[] values) {
        if (values == null)
            return null;
        return new LinkedHashSet<>(Arrays.asList(values)).toArray(new String[0]);
    }

    /**
     * A null element becomes 0.
     */
    public static float[] convertToFloatArray(List<Float> values) {
        if (values == null)
            return new float[0];
        float[] result = new float[values.size()];
        int i = 0;
        for (Float value : values)
            result[i++] = value == null ? 0f : value;
        return result;
    }

    /**
     * Math.toIntExact needs API 24, so it is written out here.
     */
    public static int toIntExact(long value) {
        if ((int) value != value)
            throw new ArithmeticException("integer overflow: " + value);
        return (int) value;
    }

    /**
     * Shortest plain form: 3.0 gives "3", 2.50 gives "2.5", never exponent notation.
     */
    public static String formatDoubleAsString(Double value) {
        if (value == null)
            return "";
        if (value.isNaN() || value.isInfinite())
            return value.toString();
        if (value == 0d)
            return "0";
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * A public method (declared or inherited) with that name, or null. The caller looks up setters
     * to pass null, so a one-parameter method taking an object wins over an overload taking a
     * primitive.
     */
    public static Method getMethodByName(String name, Class<?> cls) {
        if (name == null || cls == null)
            return null;
        Method firstMatch = null;
        for (Method method : cls.getMethods()) {
            if (!method.getName().equals(name))
                continue;
            Class<?>[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length == 1 && !parameterTypes[0].isPrimitive())
                return method;
            if (firstMatch == null)
                firstMatch = method;
        }
        return firstMatch;
    }
}
