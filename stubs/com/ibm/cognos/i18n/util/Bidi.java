// Stand-in for the maker's bidirectional text helper (not available): hands on to ICU's Bidi and ULocale.
package com.ibm.cognos.i18n.util;

import com.ibm.icu.util.ULocale;

public class Bidi
{
    private static final char LRE = '\u202A';
    private static final char RLE = '\u202B';
    private static final char PDF = '\u202C';

    public static boolean isLocaleRTL(String locale)
    {
        return locale != null && new ULocale(locale.replace('-', '_')).isRightToLeft();
    }

    /** True when the first strong character of the text is right-to-left. */
    public static boolean isRTLText(String text, String locale)
    {
        return text != null && com.ibm.icu.text.Bidi.getBaseDirection(text) == com.ibm.icu.text.Bidi.RTL;
    }

    /**
     * The base text direction to use: "ltr" or "rtl" as given; "auto" (or "contextual") is resolved
     * from the text's first strong character, falling back to the locale's direction.
     */
    public static String getBTD(String text, String btd, String locale)
    {
        if ("ltr".equalsIgnoreCase(btd) || "rtl".equalsIgnoreCase(btd))
            return btd.toLowerCase();
        byte dir = text != null ? com.ibm.icu.text.Bidi.getBaseDirection(text) : com.ibm.icu.text.Bidi.NEUTRAL;
        if (dir == com.ibm.icu.text.Bidi.NEUTRAL)
            return isLocaleRTL(locale) ? "rtl" : "ltr";
        return dir == com.ibm.icu.text.Bidi.RTL ? "rtl" : "ltr";
    }

    /** Wraps the text in the embedding marks of its base text direction. */
    public static String enforceBTD(String text, String textDirection, String locale)
    {
        if (text == null || text.length() == 0)
            return text;
        char mark = "rtl".equals(getBTD(text, textDirection, locale)) ? RLE : LRE;
        return mark + text + PDF;
    }
}
