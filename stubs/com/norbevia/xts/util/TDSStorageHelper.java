// Stand-in for the maker's XTS temporary data store (not available): an in-memory store of named maps of
// values, one set of maps per passport (or seed) id, kept for the life of the process.
package com.norbevia.xts.util;

import com.norbevia.xts.XTSException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TDSStorageHelper
{
    public static TDSStorageHelper instance = new TDSStorageHelper();

    /** passport id -> map name -> (key -> value), keys in the order they were first stored */
    private final Map store = new HashMap();

    public static class NameValue
    {
        public String name;
        public String value;

        NameValue(String name, String value)
        {
            this.name = name;
            this.value = value;
        }
    }

    public synchronized void putMappedValue(String seedId, String mapName, String key, String value) throws XTSException
    {
        getMap(seedId, mapName, true).put(key, value);
    }

    /** matchMode "starts-with" finds every key beginning with key; any other mode finds key itself. */
    public synchronized List getMappedValueList(String passportId, String mapName, String key, String matchMode) throws XTSException
    {
        List result = new ArrayList();
        Map map = getMap(passportId, mapName, false);
        if (map == null)
            return result;
        boolean prefix = "starts-with".equals(matchMode);
        for (Iterator it = map.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry)it.next();
            String name = (String)entry.getKey();
            if (prefix ? name.startsWith(key) : name.equals(key))
                result.add(new NameValue(name, (String)entry.getValue()));
        }
        return result;
    }

    public synchronized void removeMappedValue(String passportId, String mapName, String key) throws XTSException
    {
        Map map = getMap(passportId, mapName, false);
        if (map != null)
            map.remove(key);
    }

    private Map getMap(String id, String mapName, boolean create)
    {
        Map maps = (Map)store.get(id);
        if (maps == null && create)
            store.put(id, maps = new HashMap());
        Map map = maps != null ? (Map)maps.get(mapName) : null;
        if (map == null && create)
            maps.put(mapName, map = new LinkedHashMap());
        return map;
    }
}
