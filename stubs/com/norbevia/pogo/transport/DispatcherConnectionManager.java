// Stand-in for the maker's DispatcherConnectionManager (not available): connections to the dispatcher and the
// content manager. A host plugs in an in-process server with setEndpoint("dispatcher" | "cm", ...); without one,
// the connection goes over HTTP to the configured URL (configuration "internalDispatcher" / "contentManager").
package com.norbevia.pogo.transport;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.pogo.http.ServerConnection;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DispatcherConnectionManager
{
    private static final Map<String, ServerConnection.Endpoint> endpoints = new ConcurrentHashMap<String, ServerConnection.Endpoint>();

    /** Plugs in (null: removes) the in-process server for bus://dispatcher or bus://cm. */
    public static void setEndpoint(String busName, ServerConnection.Endpoint endpoint)
    {
        if (endpoint == null)
            endpoints.remove(busName);
        else
            endpoints.put(busName, endpoint);
    }

    public static ServerConnection getLocalDispatcherConnection() throws IOException
    {
        return connect("dispatcher", "internalDispatcher");
    }

    public static ServerConnection getContentManagerConnection() throws IOException
    {
        return connect("cm", "contentManager");
    }

    private static ServerConnection connect(String busName, String urlKey) throws IOException
    {
        ServerConnection.Endpoint endpoint = endpoints.get(busName);
        if (endpoint != null)
            return new ServerConnection(endpoint, null);
        try
        {
            String url = CCLConfigurationFactory.getInstance().getValue(urlKey, true);
            if (url == null)
                throw new IOException("no server for bus://" + busName + ": \"" + urlKey + "\" is not configured");
            return new ServerConnection(null, new URL(url));
        }
        catch (CCLConfigurationException e)
        {
            throw new IOException("no server for bus://" + busName, e);
        }
    }
}
