// Stand-in for the jd.xml XSLT processor (not available), handing on to JAXP: compiles stylesheets into Templates.
package jd.xml.xslt.parser;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import jd.xml.util.UriResolver;
import jd.xml.util.UriResolverAdapter;
import jd.xml.util.XmlSource;
import jd.xml.xslt.XsltSecurityManager;

public class StylesheetParser
{
    private UriResolver uriResolver;

    public StylesheetParser(XsltSecurityManager securityManager)
    {
    }

    public void setUriResolver(UriResolver uriResolver)
    {
        this.uriResolver = uriResolver;
    }

    /**
     * Includes and imports are read through the UriResolver. Compile errors are raised as one
     * XsltParseException that lists them all.
     */
    public StylesheetData parseStylesheet(XmlSource source)
    {
        final StringBuilder errors = new StringBuilder();
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) {}

            public void error(TransformerException e)
            {
                if (errors.indexOf(e.getMessageAndLocation()) < 0)
                    errors.append("; ").append(e.getMessageAndLocation());
            }

            public void fatalError(TransformerException e)
            {
                error(e);
            }
        });
        if (uriResolver != null)
            factory.setURIResolver(new UriResolverAdapter(uriResolver));
        String systemId = source.getSystemId();
        source.setSystemId(UriResolverAdapter.mark(systemId));
        try {
            return new StylesheetData(factory.newTemplates(source));
        } catch (TransformerConfigurationException e) {
            throw new XsltParseException("cannot compile stylesheet '" + systemId + "': "
                    + (errors.length() > 0 ? errors.substring(2) : e.getMessageAndLocation()), e);
        }
    }
}
