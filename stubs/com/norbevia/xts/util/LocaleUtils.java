// Stand-in for the maker's XTS locale helper (not available): the locale fallback list a template lookup walks.
package com.norbevia.xts.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocaleUtils
{
    /**
     * Most specific first, e.g. de_CH_x gives "de-ch-x", "de-ch", "de"; includeRoot adds "" (the
     * untranslated fallback) at the end.
     */
    public static List createLookupList(Locale locale, boolean includeRoot)
    {
        List list = new ArrayList();
        String name = locale.toString().toLowerCase().replace('_', '-');
        while (name.length() > 0)
        {
            list.add(name);
            int i = name.lastIndexOf('-');
            name = i > 0 ? name.substring(0, i) : "";
        }
        if (includeRoot)
            list.add("");
        return list;
    }
}
