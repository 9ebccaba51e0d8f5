// Stand-in for the maker's encoding helpers (not available): XML escaping.
package com.norbevia.cps.common.utils;

public class EncodingUtils
{
    /** Appends text with the five XML special characters escaped; null appends nothing. */
    public static void xmlEncode(String text, StringBuffer out)
    {
        if (text == null)
            return;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append("&apos;"); break;
            default: out.append(c);
            }
        }
    }
}
