// Stand-in for the jd.xml XSLT processor (not available): no restrictions beyond the JAXP defaults.
package jd.xml.xslt;

public class XsltSecurityManager
{
    private static final XsltSecurityManager GLOBAL = new XsltSecurityManager();

    public static XsltSecurityManager getGlobalInstance()
    {
        return GLOBAL;
    }
}
