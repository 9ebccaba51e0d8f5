// Stand-in for the jd.xml XSLT processor (not available), handing on to JAXP: lets JAXP resolve hrefs through a UriResolver.
package jd.xml.util;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import org.xml.sax.InputSource;

/**
 * JAXP makes relative system ids absolute before it resolves against them. Stylesheet ids are therefore
 * given a private scheme, which is taken off again here, so a UriResolver sees the ids it handed out.
 */
public class UriResolverAdapter implements URIResolver
{
    private static final String SCHEME = "jdxml:";

    private UriResolver resolver;

    public UriResolverAdapter(UriResolver resolver)
    {
        this.resolver = resolver;
    }

    public static String mark(String systemId)
    {
        return SCHEME + (systemId != null ? systemId : "");
    }

    private static String unmark(String uri)
    {
        return uri != null && uri.startsWith(SCHEME) ? uri.substring(SCHEME.length()) : uri;
    }

    public Source resolve(String href, String base) throws TransformerException
    {
        href = unmark(href);
        try {
            XmlSource source = resolver.resolveUri(href, unmark(base));
            InputSource in = source != null ? source.getInputSource() : null;
            if (in == null || (in.getByteStream() == null && in.getCharacterStream() == null && source.getXMLReader() == null))
                throw new FileNotFoundException("cannot find '" + href + "' (base '" + unmark(base) + "')");
            source.setSystemId(mark(source.getSystemId()));
            return source;
        } catch (IOException e) {
            throw new TransformerException(e.getMessage(), e);
        }
    }
}
