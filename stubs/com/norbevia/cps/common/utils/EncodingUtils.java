// Stand-in for the maker's encoding helpers (not available): XML escaping, handed on to the project's own EncodingUtils.
package com.norbevia.cps.common.utils;

public class EncodingUtils
{
    public static void xmlEncode(String text, StringBuffer out)
    {
        com.norbevia.portal.utils.EncodingUtils.xmlEncode(text, out);
    }
}
