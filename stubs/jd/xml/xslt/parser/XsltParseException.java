// Stand-in for the jd.xml XSLT processor (not available): a stylesheet that JAXP cannot compile.
package jd.xml.xslt.parser;

import jd.xml.xslt.XsltException;

public class XsltParseException extends XsltException
{
    public XsltParseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
