// Stand-in for the jd.xml XSLT processor (not available), handing on to JAXP: an XML input as a JAXP SAXSource.
package jd.xml.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

public class XmlSource extends SAXSource
{
    /**
     * The parser closes the stream when it is done; with close false it gets a view that it cannot close.
     */
    public XmlSource(String systemId, InputStream in, boolean close)
    {
        super(new InputSource(close || in == null ? in : new FilterInputStream(in) {
            public void close() {}
        }));
        setSystemId(systemId);
    }

    public XmlSource(InputSource in)
    {
        super(in);
    }

    /**
     * The parser's events are framed as one document, whether or not it reports the document's start and end itself.
     */
    public void setParser(XMLReader parser)
    {
        setXMLReader(new XMLFilterImpl(parser) {
            public void parse(InputSource input) throws IOException, SAXException
            {
                getContentHandler().startDocument();
                super.parse(input);
                getContentHandler().endDocument();
            }

            public void startDocument() {}

            public void endDocument() {}
        });
    }
}
