// Stand-in for the maker's PogoEngineContext (not available): the web application's files, read through the
// servlet context of the host.
package com.norbevia.pogo.pdk;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import javax.servlet.ServletContext;

public class PogoEngineContext
{
    private final ServletContext servletContext;

    public PogoEngineContext(ServletContext servletContext)
    {
        this.servletContext = servletContext;
    }

    /** Null if missing. */
    public InputStream getResourceAsStream(String path)
    {
        return servletContext.getResourceAsStream(path);
    }

    /** Null if missing. */
    public URL getResource(String path) throws MalformedURLException
    {
        return servletContext.getResource(path);
    }

    /** Full paths of the folder's children, folders ending in "/"; null if there is no such folder. */
    public Set<String> getResourcePaths(String path) throws NoSuchMethodException
    {
        return servletContext.getResourcePaths(path);
    }
}
