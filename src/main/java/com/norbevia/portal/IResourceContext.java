/*
 * Declares context lookups: resources as URLs or streams, URI string resolution and named property
 * values.
 */
package com.norbevia.portal;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public interface IResourceContext
{
    URL getResource(String baseName) throws MalformedURLException;

    InputStream getResourceAsStream(String resourcePath);

    String resolve(String uriStr);

    Object getProperty(String propertyName);
}
