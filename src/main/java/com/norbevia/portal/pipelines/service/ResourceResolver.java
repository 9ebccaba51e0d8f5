package com.norbevia.portal.pipelines.service;

import com.norbevia.portal.IResourceContext;

import java.io.IOException;
import java.io.InputStream;

import jd.xml.util.UriResolver;
import jd.xml.util.XmlSource;

/**
 * ResourceResolver is a UriResolver which resolves resources through the
 * resource context, and if not found there checks the classpath.
 * 
 */
public class ResourceResolver implements UriResolver
{
    /** Resource Context for resolving resources */
    private IResourceContext _resourceContext;

    /** Utility class for localizing streams as required */
    private StreamLocalizer _localizer;

    /**
     * Creates a new resolver for resolving resources within this application.
     * 
     * @param resourceContext
     *            Resource Context to resolve resources with
     * @param localizer
     *            Utility class for localizing resources as required
     */
    public ResourceResolver(IResourceContext resourceContext,
            StreamLocalizer localizer)
    {
        _resourceContext = resourceContext;
        _localizer = localizer;
    }

    // Resolves the given resource
    public XmlSource resolveUri(String href, String baseUri) throws IOException
    {

        // Get input stream for resource
        InputStream stream = null;

        // If url is relative, based off baseUri
        int lastSlash;
        String src = href;
        if (baseUri != null)
        {
            lastSlash = baseUri.lastIndexOf('/');
            if (lastSlash != -1)
            {
                if (!src.startsWith("/"))
                {
                    // A relative href is resolved against the directory of baseUri, e.g. baseUri
                    // "xsl/page.xsl" and href "common.xsl" give "xsl/common.xsl". An href starting
                    // with "/", or a baseUri with no "/", leaves href as it is.
                    src = baseUri.substring(0, lastSlash + 1) + src;
                }
            }
        }

        // Check resource context first
        if (_resourceContext != null && stream == null)
        {
            // The resource context is asked first, so it wins over a classpath entry with the same
            // path.
            stream = _resourceContext.getResourceAsStream(src);
        }
        // If neither source finds src, the null stream is still handed to the localizer.
        if (stream == null)
        {

            // Check Class Path
            stream = ResourceResolver.class.getClassLoader()
                    .getResourceAsStream(src);
        }

        // Return data
        return _localizer.resolveStream(src, stream);
    }
}
