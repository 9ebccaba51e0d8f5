// Stand-in for the maker's small-footprint map (not available): a hash map that starts small.
package com.norbevia.cps.common.utils;

import java.util.HashMap;

public class SmallMap extends HashMap
{
    public SmallMap()
    {
        super(4);
    }
}
