package com.norbevia.portal.utils;

import java.security.SecureRandom;
import java.util.Random;

/**
 * A random 128-bit identifier, written as 32 upper-case hex digits in the 8-4-4-4-12 groups.
 */
public class RandomGUID {
    private static final SecureRandom SECURE = new SecureRandom();
    private static final Random PLAIN = new Random();

    private final byte[] bytes = new byte[16];

    /**
     * @param secure true to draw the bits from a cryptographically strong generator
     */
    public RandomGUID(boolean secure) {
        (secure ? SECURE : PLAIN).nextBytes(bytes);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(36);
        for (int i = 0; i < bytes.length; i++) {
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                sb.append('-');
            }
            sb.append(Character.toUpperCase(Character.forDigit((bytes[i] >> 4) & 0xF, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(bytes[i] & 0xF, 16)));
        }
        return sb.toString();
    }
}
