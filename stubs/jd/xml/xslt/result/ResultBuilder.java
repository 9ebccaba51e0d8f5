// Stand-in for the jd.xml XSLT processor (not available): base of the tree's result builders.
package jd.xml.xslt.result;

public abstract class ResultBuilder
{
    protected ResultBuilder(String baseUri)
    {
    }
}
