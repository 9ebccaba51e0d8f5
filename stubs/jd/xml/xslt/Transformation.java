// Stand-in for the jd.xml XSLT processor (not available): something that transforms a source into a result.
package jd.xml.xslt;

import java.io.IOException;

import jd.xml.util.XmlSource;
import jd.xml.xslt.format.OutputFormat;

import org.xml.sax.SAXException;

public interface Transformation
{
    void transform(XmlSource source, XsltResult result) throws IOException, SAXException;

    OutputFormat getOutputFormat();
}
