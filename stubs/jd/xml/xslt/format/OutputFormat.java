// Stand-in for the jd.xml XSLT processor (not available), handing on to JAXP: the xsl:output settings of a stylesheet.
package jd.xml.xslt.format;

public class OutputFormat
{
    private String method;
    private String docTypePublic;

    public OutputFormat(String method, String docTypePublic)
    {
        this.method = method;
        this.docTypePublic = docTypePublic;
    }

    public String getMethod()
    {
        return method;
    }

    public String getDocTypePublic()
    {
        return docTypePublic;
    }
}
