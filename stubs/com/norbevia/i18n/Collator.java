// Stand-in for the maker's collator (not available): hands on to ICU's locale-sensitive collator.
package com.norbevia.i18n;

import java.util.Locale;

public class Collator
{
    private final com.ibm.icu.text.Collator collator;

    public Collator(Locale locale)
    {
        collator = com.ibm.icu.text.Collator.getInstance(locale);
    }

    public CollationKey getCollationKey(String text)
    {
        return new CollationKey(collator.getCollationKey(text));
    }
}
