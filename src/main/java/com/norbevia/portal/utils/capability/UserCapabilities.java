package com.norbevia.portal.utils.capability;

import java.util.HashSet;
import java.util.Iterator;

import org.dom4j.Element;

/**
 * The capabilities of the requesting user, taken from the userCapabilitiesCache of the bus
 * header:
 * <pre>
 * &lt;userCapabilitiesCache&gt;
 *   &lt;passportID&gt;passport the cache was made for&lt;/passportID&gt;
 *   &lt;item&gt;canUseReportStudio&lt;/item&gt; ...
 * &lt;/userCapabilitiesCache&gt;
 * </pre>
 * A cache made for another passport than the request's is stale and gives no capabilities.
 */
public class UserCapabilities {
    private final HashSet capabilities = new HashSet();

    public void processUserCapabilityCache(Element cache, String passportID) {
        capabilities.clear();
        if (cache == null) {
            return;
        }
        String owner = cache.elementTextTrim("passportID");
        if (owner != null && !owner.equals(passportID)) {
            return;
        }
        for (Iterator it = cache.elementIterator("item"); it.hasNext();) {
            String name = ((Element) it.next()).getTextTrim();
            if (name.length() > 0) {
                capabilities.add(name);
            }
        }
    }

    public HashSet getUserCapabilities() {
        return capabilities;
    }
}
