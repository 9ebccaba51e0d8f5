// Stand-in for the jd.xml XSLT processor (not available): an unchecked XSLT error.
package jd.xml.xslt;

public class XsltException extends RuntimeException
{
    public XsltException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
