// Stand-in for the jd.xml XSLT processor (not available): the namespace bindings in scope, as a linked list.
package jd.xml.xpath.model;

public interface NamespaceContext
{
    String getPrefix();

    String getUri();

    NamespaceContext next();
}
