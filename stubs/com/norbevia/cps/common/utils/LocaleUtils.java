// Stand-in for the maker's locale helpers (not available): the normalised spelling of a locale name.
package com.norbevia.cps.common.utils;

public class LocaleUtils
{
    /** "en_US", "EN-us" and " en-us " all become "en-us"; null stays null. */
    public static String toNormalizedString(String locale)
    {
        return locale == null ? null : locale.trim().replace('_', '-').toLowerCase();
    }
}
