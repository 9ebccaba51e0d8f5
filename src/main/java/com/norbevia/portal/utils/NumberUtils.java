package com.norbevia.portal.utils;

public class NumberUtils {
    /**
     * The integer in s (surrounding blanks allowed), or defaultValue when s is null or not a
     * number.
     */
    public static int parse(String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
