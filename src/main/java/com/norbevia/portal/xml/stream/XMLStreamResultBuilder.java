/*
 * Receives XSLT result callbacks (ResultBuilder) and writes them as XML through a StAX writer from
 * XMLStreamFactory over the given PrintStream. Each callback becomes the matching writer call, and
 * every XMLStreamException is rethrown as an XsltException. A linked stack of Declaration nodes
 * remembers which prefix/URI pairs are already in scope, so an inherited pair is not written
 * again. startElement pushes a frame, endElement pops it, and startDocument empties the stack. The
 * cdata flag from the latest startElement decides whether addText writes CDATA or escaped
 * characters.
 */
package com.norbevia.portal.xml.stream;

import java.io.PrintStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import jd.xml.xpath.model.NamespaceContext;
import jd.xml.xslt.XsltException;
import jd.xml.xslt.format.OutputFormat;
import jd.xml.xslt.result.ResultBuilder;

public class XMLStreamResultBuilder
  extends ResultBuilder
{
  /**
   * Inner class to accumulate namespace declarations.
   */
  private static class Declaration
  {
    /**
     * The first node of each element's frame carries parent. Any further declarations for that
     * element are prepended to it through next, with parent left null.
     */
    String prefix;
    String uri;
    Declaration next;
    Declaration parent;
    
    Declaration(Declaration parent)
    {
      this.parent = parent;
    }
    
    Declaration(String prefix, String uri, Declaration next)
    {
      this.prefix = prefix;
      this.uri = uri;
      this.next = next;
    }
  }
  
  private XMLStreamWriter xmlsw;
  private boolean cdata;
  private Declaration namespaces;
  
  public XMLStreamResultBuilder(String baseUri, PrintStream out)
    throws XMLStreamException, FactoryConfigurationError
  {
    super(baseUri);
    xmlsw = XMLStreamFactory.createXMLStreamWriter(out);
  }
  
  public void startDocument(OutputFormat xformat)
    throws XsltException
  {
    try {
      // Clears any declarations left over from a previous document before writing starts.
      namespaces = null;
      xmlsw.writeStartDocument();
    } catch (XMLStreamException e) {
      throw new XsltException(e.getMessage(), e);
    }
  }

  public void endDocument()
    throws XsltException
  {
    try {
      xmlsw.writeEndDocument();
      xmlsw.flush();
    } catch (XMLStreamException e) {
      throw new XsltException(e.getMessage(), e);
    }
  }
  
  public void startElement(String namespaceUri,
                           String localName,
                           NamespaceContext nsc,
                           boolean cdata)
    throws XsltException
  {
    try {
      if (namespaceUri != null) {
        int i = localName.indexOf(':');
        // The variable names are reversed, but the call takes (prefix, localName, uri), so
        // "ns:item" is written with prefix ns and local name item.
        if (i > 0) {
          String prefix = localName.substring(i + 1);
          localName = localName.substring(0, i);
          xmlsw.writeStartElement(localName, prefix, namespaceUri);
        } else {
          xmlsw.writeStartElement(namespaceUri, localName);
        }
      } else {
        xmlsw.writeStartElement(localName);
      }
      // Each element gets a fresh frame node whose parent is the enclosing element's chain.
      namespaces = new Declaration(namespaces);
      while (nsc != null) {
        Declaration decl = namespaces;
        // The search walks this element's next chain down to its frame node, then moves to the
        // parent and repeats, covering every ancestor's declarations. A match needs both the
        // prefix and the URI to be equal.
        while (decl != null) {
          if (nsc.getPrefix().equals(decl.prefix) && nsc.getUri().equals(decl.uri))
            break;
          else if (decl.next != null)
            decl = decl.next;
          else
            decl = decl.parent;
        }
        if (decl == null) {
          // The first new binding fills the empty frame node; later bindings are prepended, so the
          // head keeps the newest declaration.
          if (namespaces.uri == null) {
            namespaces.prefix = nsc.getPrefix();
            namespaces.uri = nsc.getUri();
          } else {
            namespaces = new Declaration(nsc.getPrefix(), nsc.getUri(), namespaces);
          }
          // Only pairs not found on this element or any ancestor are written.
          xmlsw.writeNamespace(nsc.getPrefix(), nsc.getUri());
        }
        nsc = nsc.next();
      }
      // The flag stays in force until the next startElement, including for text that follows a
      // child's end tag.
      this.cdata = cdata;
    } catch (XMLStreamException e) {
      throw new XsltException(e.getMessage(), e);
    }
  }
  
  public void endElement()
    throws XsltException
  {
    try {
      xmlsw.writeEndElement();
      Declaration decl = namespaces;
      // Walks next from the head to the frame node, the first one with parent set, and resets the
      // stack to that parent.
      while (decl != null) {
        if (decl.parent != null) {
          namespaces = decl.parent;
          break;
        }
        decl = decl.next;
      }
    } catch (XMLStreamException e) {
      throw new XsltException(e.getMessage(), e);
    }
  }
  
  public void addNamespace(String prefix, String namespaceUri, boolean output)
    throws XsltException
  {
    try {
      // The declaration is written directly and is not recorded in the declaration stack.
      xmlsw.writeNamespace(prefix, namespaceUri);
    } catch (XMLStreamException e) {
      throw new XsltException(e.getMessage(), e);
    }
  }
  
  public String getNamespacePrefix(String namespaceUri)
  {
    try {
      // The answer comes from the writer's own namespace context, not from the Declaration stack.
      return xmlsw.getPrefix(namespaceUri);
    } catch (XMLStreamException e) {
      throw new XsltException(e.getMessage(), e);
    }
  }

  public void addAttribute(String attrName,
                           String prefix,
                           String namespaceUri,
                           String value)
    throws XsltException
  {
    try {
      int i = attrName.indexOf(':');
      // Anything before the colon in attrName is discarded; the prefix argument decides the
      // prefix. For example, "xlink:href" gives local name href.
      String localName = (i > 0) ? attrName.substring(i + 1) : attrName;
      // A null value is written as an empty attribute.
      value = (value != null) ? value : "";
      if (prefix == null || "".equals(prefix)) {
        if (namespaceUri != null)
            xmlsw.writeAttribute(namespaceUri, localName, value);
        else
            xmlsw.writeAttribute(localName, value);
      } else {
        xmlsw.writeAttribute(prefix, namespaceUri, localName, value);
      }
    } catch (XMLStreamException e) {
      throw new XsltException(e.getMessage(), e);
    }
  }
  
  public void addText(String text)
    throws XsltException
  {
    try {
      if (cdata)
        xmlsw.writeCData(text);
      else
        xmlsw.writeCharacters(text);
    } catch (XMLStreamException e) {
      throw new XsltException(e.getMessage(), e);
    }
  }
  
  public void addTextUnescaped(String text)
    throws XsltException
  {
    try {
      // Unescaped text is emitted as a CDATA section instead of raw markup.
      xmlsw.writeCData(text);
    } catch (XMLStreamException e) {
      throw new XsltException(e.getMessage(), e);
    }
  }
  
  public void addComment(String text)
    throws XsltException
  {
    try {
      xmlsw.writeComment(text);
    } catch (XMLStreamException e) {
      throw new XsltException(e.getMessage(), e);
    }
  }
  
  public void addProcessingInstruction(String target, String data)
    throws XsltException
  {
    try {
      xmlsw.writeProcessingInstruction(target, data);
    } catch (XMLStreamException e) {
      throw new XsltException(e.getMessage(), e);
    }
  }
  
}
