// Stand-in for the jd.xml XSLT processor (not available), handing on to JAXP: resolves includes, imports and document() hrefs.
package jd.xml.util;

import java.io.IOException;

public interface UriResolver
{
    XmlSource resolveUri(String href, String baseUri) throws IOException;
}
