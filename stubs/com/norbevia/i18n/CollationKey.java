// Stand-in for the maker's collation key (not available): wraps ICU's key, ordered as the collator sorts.
package com.norbevia.i18n;

public class CollationKey implements Comparable
{
    private final com.ibm.icu.text.CollationKey key;

    CollationKey(com.ibm.icu.text.CollationKey key)
    {
        this.key = key;
    }

    public int compareTo(Object other)
    {
        return key.compareTo(((CollationKey)other).key);
    }
}
