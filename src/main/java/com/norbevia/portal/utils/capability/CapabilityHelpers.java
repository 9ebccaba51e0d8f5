package com.norbevia.portal.utils.capability;

/**
 * Helpers for the capability checks.
 */
public class CapabilityHelpers {
    // user agent marker and browser id; the first marker found wins, so the order matters
    private static final String[][] BROWSERS = {
        { "Edg", "edge" },
        { "OPR/", "opera" },
        { "Opera", "opera" },
        { "MSIE", "ie" },
        { "Trident/", "ie" },
        { "Firefox/", "firefox" },
        { "Chrome/", "chrome" },
        { "Safari/", "safari" },
    };

    /**
     * The id of the browser a user agent names: edge, opera, ie, firefox, chrome, safari, or
     * "unknown" (also for null).
     */
    public static String detectBrowser(String userAgent) {
        if (userAgent != null) {
            for (int i = 0; i < BROWSERS.length; i++) {
                if (userAgent.indexOf(BROWSERS[i][0]) != -1) {
                    return BROWSERS[i][1];
                }
            }
        }
        return "unknown";
    }
}
