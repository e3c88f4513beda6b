package com.ixdaren.mobileehr.utilities;

import java.security.SecureRandom;

/**
 * Random portal passwords for new clients.
 */
public final class PasswordGenerator {
    /**
     * Letters and digits without the look-alikes 0/O/o, 1/l/I, so a password read from paper is
     * typed correctly.
     */
    private static final String CHARACTERS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom _random = new SecureRandom();

    /**
     * A password of a random length from minLength to maxLength (inclusive).
     */
    public static String Generate(int minLength, int maxLength) {
        if (minLength < 1 || maxLength < minLength)
            throw new IllegalArgumentException("Invalid password length range " + minLength + ".." + maxLength);
        int length = minLength + _random.nextInt(maxLength - minLength + 1);
        StringBuilder password = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            password.append(CHARACTERS.charAt(_random.nextInt(CHARACTERS.length())));
        return password.toString();
    }
}
