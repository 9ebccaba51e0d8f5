// Stand-in for the maker's StringUtils (not available): unique values such as MIME boundaries.
package com.norbevia.pogo.util;

import java.util.UUID;

public class StringUtils
{
    public static String getUniqueValue()
    {
        return "----=_Part_" + UUID.randomUUID().toString().replace("-", "");
    }
}
