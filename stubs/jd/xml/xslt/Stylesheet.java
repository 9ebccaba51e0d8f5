// Stand-in for the jd.xml XSLT processor (not available), handing on to JAXP: runs a compiled stylesheet with parameters.
package jd.xml.xslt;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;

import jd.xml.util.UriResolver;
import jd.xml.util.UriResolverAdapter;
import jd.xml.util.XmlSource;
import jd.xml.xslt.format.OutputFormat;
import jd.xml.xslt.parser.StylesheetData;

import org.xml.sax.SAXException;

public class Stylesheet implements Transformation
{
    private Templates templates;
    private UriResolverAdapter uriResolver;
    private Map<String, Object> parameters = new LinkedHashMap<String, Object>();

    public void setup(StylesheetData data)
    {
        templates = data;
    }

    /**
     * Resolves the documents that document() asks for while transforming.
     */
    public void setUriResolver(UriResolver resolver)
    {
        uriResolver = resolver != null ? new UriResolverAdapter(resolver) : null;
    }

    /**
     * A null value removes the parameter, so the stylesheet's default applies.
     */
    public void setParameter(String name, Object value)
    {
        if (value != null)
            parameters.put(name, value);
        else
            parameters.remove(name);
    }

    /**
     * A failed transformation is raised as the IOException or SAXException behind it, or else as a
     * SAXException whose message carries the xsl:message texts and warnings that came before it.
     */
    public void transform(XmlSource source, XsltResult result) throws IOException, SAXException
    {
        final StringBuilder messages = new StringBuilder();
        try {
            Transformer transformer = templates.newTransformer();
            transformer.setErrorListener(new ErrorListener() {
                public void warning(TransformerException e)
                {
                    messages.append(e.getMessage()).append("; ");
                }

                public void error(TransformerException e) throws TransformerException
                {
                    throw e;
                }

                public void fatalError(TransformerException e) throws TransformerException
                {
                    throw e;
                }
            });
            for (Map.Entry<String, Object> e : parameters.entrySet())
                transformer.setParameter(e.getKey(), e.getValue());
            if (uriResolver != null)
                transformer.setURIResolver(uriResolver);
            transformer.transform(source, result);
        } catch (TransformerException e) {
            Throwable cause = e;
            for (Throwable c = e; c != null; c = c instanceof TransformerException ? ((TransformerException) c).getException() : c.getCause()) {
                if (c instanceof IOException)
                    throw (IOException) c;
                if (c instanceof SAXException)
                    throw (SAXException) c;
                cause = c;
            }
            throw new SAXException(messages + cause.getMessage(), e);
        } finally {
            result.done();
        }
    }

    public OutputFormat getOutputFormat()
    {
        Properties p = templates.getOutputProperties();
        return new OutputFormat(p.getProperty(OutputKeys.METHOD), p.getProperty(OutputKeys.DOCTYPE_PUBLIC));
    }
}
