// Stand-in for the jd.xml XSLT processor (not available), handing on to JAXP: a compiled stylesheet, shareable by threads.
package jd.xml.xslt.parser;

import java.util.Properties;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;

public class StylesheetData implements Templates
{
    private Templates templates;

    StylesheetData(Templates templates)
    {
        this.templates = templates;
    }

    public Transformer newTransformer() throws TransformerConfigurationException
    {
        return templates.newTransformer();
    }

    public Properties getOutputProperties()
    {
        return templates.getOutputProperties();
    }
}
