// Stand-in for the maker's XTS extension functions (not available): checks the form of a cc_session cookie.
package com.norbevia.xts.ext;

public class XTSExt
{
    /**
     * A session cookie is valid for a signed-in user (passportID set) when every item is a
     * "name<kvSep>value" pair and the last item is the "eom" end marker, i.e. the cookie was not
     * cut short.
     */
    public static boolean isCCSessionValid(String cookie, String passportID, String itemSep, String kvSep)
    {
        if (cookie == null || passportID == null || passportID.length() == 0)
            return false;
        String lastName = null;
        int start = 0;
        while (start <= cookie.length())
        {
            int end = cookie.indexOf(itemSep, start);
            if (end == -1)
                end = cookie.length();
            int kv = cookie.indexOf(kvSep, start);
            if (kv <= start || kv >= end)
                return false;
            lastName = cookie.substring(start, kv);
            start = end + itemSep.length();
        }
        return "eom".equals(lastName);
    }
}
