package com.norbevia.portal.utils;

import java.security.SecureRandom;
import java.util.Random;

/**
 * A random 128-bit identifier, written as 32 upper-case hex digits (no dashes: the WSRP bridge takes it as a
 * portlet session id, which must be 32 letters or digits).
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
        StringBuffer sb = new StringBuffer(32);
        for (int i = 0; i < bytes.length; i++) {
            sb.append(Character.toUpperCase(Character.forDigit((bytes[i] >> 4) & 0xF, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(bytes[i] & 0xF, 16)));
        }
        return sb.toString();
    }
}
