package com.norbevia.portal.utils;

import java.util.Arrays;

/**
 * Boyer-Moore-Horspool search over a slice of a char array. Positions, given and returned, are
 * relative to the start of the slice.
 */
public class Boyer {
    private final char[] data;
    private final int offset;
    private final int count;

    // shift table of the last pattern searched for, indexed by the window's last char (ASCII)
    private String pattern;
    private int[] skip;

    public Boyer(char[] data, int offset, int count) {
        this.data = data;
        this.offset = offset;
        this.count = count;
    }

    /**
     * The first position at or after fromIndex where pattern starts, or -1.
     */
    public int indexOf(String pattern, int fromIndex) {
        int m = pattern.length();
        int pos = Math.max(fromIndex, 0);
        if (m == 0) {
            return pos <= count ? pos : -1;
        }
        if (!pattern.equals(this.pattern)) {
            skip = new int[128];
            Arrays.fill(skip, m);
            for (int i = 0; i < m - 1; i++) {
                char c = pattern.charAt(i);
                if (c < 128) {
                    skip[c] = m - 1 - i;
                }
            }
            this.pattern = pattern;
        }
        while (pos + m <= count) {
            int j = m - 1;
            while (j >= 0 && data[offset + pos + j] == pattern.charAt(j)) {
                j--;
            }
            if (j < 0) {
                return pos;
            }
            char last = data[offset + pos + m - 1];
            if (last < 128) {
                pos += skip[last];
            } else {
                int i = pattern.lastIndexOf(last, m - 2);
                pos += (i < 0) ? m : m - 1 - i;
            }
        }
        return -1;
    }
}
