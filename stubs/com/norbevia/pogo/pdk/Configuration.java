// Stand-in for the maker's handler Configuration (not available): the handler's named attributes, filled by the
// host (e.g. from its init parameters), and the server configuration.
package com.norbevia.pogo.pdk;

import com.norbevia.cclcfgapi.ICCLConfiguration;

import java.util.HashMap;
import java.util.Map;

public class Configuration
{
    private final Map<String, String> attributes = new HashMap<String, String>();
    private final ICCLConfiguration cclConfiguration;

    public Configuration(ICCLConfiguration cclConfiguration)
    {
        this.cclConfiguration = cclConfiguration;
    }

    public void setAttribute(String name, String value)
    {
        attributes.put(name, value);
    }

    public String getAttribute(String name)
    {
        return attributes.get(name);
    }

    public ICCLConfiguration getICCLConfiguration()
    {
        return cclConfiguration;
    }
}
