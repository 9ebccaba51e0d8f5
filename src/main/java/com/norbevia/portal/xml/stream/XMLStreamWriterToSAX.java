/*
 * Implements XMLStreamWriter by turning each write call into SAX ContentHandler events. Each open
 * element is a Context on a stack linked through parentContext. A start tag is held back until the
 * next child, text or end tag, so attributes and namespaces written after writeStartElement can be
 * collected first. flushStartElement then reports the prefix mappings and startElement in one go;
 * endElement reports the end and its prefix mappings and pops the stack. The bottom Context is a
 * sentinel with no element. Comments, processing instructions, CDATA, DTDs and entity references
 * are dropped, and the namespace context answers null to every lookup.
 */
package com.norbevia.portal.xml.stream;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XMLStreamWriterToSAX implements XMLStreamWriter {

	private ContentHandler contentHandler;
	/**
	 * This is the innermost open element. The sentinel made by the constructor stays at the bottom
	 * of the stack.
	 */
	Context currentContext;       
	class Context {
		String localName;
		String prefix;
		String nameSpaceURI;
		AttributesImpl attributes = new AttributesImpl();
		Context parentContext;
		/**
		 * Holds String[2] pairs of {prefix, uri} in the order they were written.
		 */
		ArrayList namespaces;
		/**
		 * False from writeStartElement until startElement has been sent. Attributes are accepted
		 * only while it is false.
		 */
		boolean startEventFlushed;
		
		public Context(Context parent){
			this.parentContext = parent;
			namespaces = new ArrayList();	
		}
		public void addNamespace(String prefix, String namespace){
			namespaces.add(new String[] {prefix,namespace});
		}
	}
	
	private void flushStartElement() throws XMLStreamException{
		// Ensures each start event is sent exactly once, however many later calls trigger the
		// flush.
		if (!currentContext.startEventFlushed){
			startElement();
			currentContext.startEventFlushed = true;
		}
	}

	private void startElement() throws XMLStreamException{
		if (currentContext != null){
			try {
				Iterator it = currentContext.namespaces.iterator();
				while (it.hasNext()){
					String [] a = (String[]) (it.next());				
					// Prefix mappings are reported before their element's startElement, as SAX
					// orders them.
					contentHandler.startPrefixMapping(a[0],a[1]);
				}
				// The qualified name is prefix:local when a prefix is set; for example, prefix a
				// and local b give "a:b". Otherwise it is just the local name.
				String qName = currentContext.localName;
				if (currentContext.prefix != null)
					qName = currentContext.prefix + ":" + currentContext.localName;
				contentHandler.startElement(currentContext.nameSpaceURI,currentContext.localName, qName,
						currentContext.attributes);
			} catch (SAXException e) {
				throw new XMLStreamException(e);
			}
		} 
	}
	private void endElement() throws XMLStreamException{
		if (currentContext != null){
			try {
				String qName = currentContext.localName;
				if (currentContext.prefix != null)
					qName = currentContext.prefix + ":" + currentContext.localName;
				contentHandler.endElement(currentContext.nameSpaceURI,currentContext.localName,qName);
				Iterator it = currentContext.namespaces.iterator();
				while (it.hasNext()){
					String [] a = (String[]) (it.next());				
					// Mappings end after the element's endElement, in the same order they were
					// started.
					contentHandler.endPrefixMapping(a[0]);
				}
				// Pops the element, so later writes go to the parent.
				currentContext = currentContext.parentContext;
			} catch (SAXException e) {
				throw new XMLStreamException(e);
			}
		} 
	}
	
	public XMLStreamWriterToSAX(ContentHandler contentHandler){
		this.contentHandler = contentHandler;
		currentContext = new Context(null);
		// The sentinel is marked flushed, so the first start element emits nothing for it and an
		// attribute written at document level is rejected.
		currentContext.startEventFlushed = true;
	}
	
	/**
	 * Every lookup answers null, so this context never reports a prefix or URI as bound.
	 */
	NamespaceContext namespaceContext = new NamespaceContext(){

		public String getNamespaceURI(String prefix) {
			return null;
		}

		public String getPrefix(String namespaceURI) {
			return null;
		}

		public Iterator getPrefixes(String namespaceURI) {
			return null;
		}};	
	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeStartElement(java.lang.String)
	 */
	public void writeStartElement(String localName) throws XMLStreamException {
			// A bare local name gives an element with no prefix and a null namespace URI.
			writeStartElement(null,localName,null);

	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeStartElement(java.lang.String, java.lang.String)
	 */
	public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
		writeStartElement(null,localName,namespaceURI);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeStartElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		// The parent's pending start must be sent before the child is pushed, so SAX sees the
		// parent's start first.
		flushStartElement();
		currentContext = new Context(currentContext);
		currentContext.prefix = prefix;
		currentContext.localName = localName;
		currentContext.nameSpaceURI = namespaceURI;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeEmptyElement(java.lang.String)
	 */
	public void writeEmptyElement(String localName) throws XMLStreamException {
		writeEmptyElement(null,localName,null);		
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeEmptyElement(java.lang.String, java.lang.String)
	 */
	public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
		writeEmptyElement(null,localName,namespaceURI);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeEmptyElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		// Start and end are sent at once and the stack is back at the parent, whose start is
		// already flushed. An attribute written next is therefore rejected.
		flushStartElement();
		currentContext = new Context(currentContext);
		currentContext.prefix = prefix;
		currentContext.localName = localName;
		currentContext.nameSpaceURI = namespaceURI;
		startElement();
		endElement();
	
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeEndElement()
	 */
	public void writeEndElement() throws XMLStreamException {
		// Flushing first makes an element with no content still report startElement before
		// endElement.
		flushStartElement();
		endElement();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeEndDocument()
	 */
	public void writeEndDocument() throws XMLStreamException {
		try {
			// Open elements are not ended here. flush or close must be called first to emit their
			// end events.
			contentHandler.endDocument();
		} catch (SAXException e) {
			throw new XMLStreamException(e);
		}
	
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#close()
	 */
	public void close() throws XMLStreamException {
		// Closing ends every open element but does not send endDocument.
		flush();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#flush()
	 */
	public void flush() throws XMLStreamException {
		// Ends elements until only the sentinel is left. With two open elements, writeEndElement
		// runs twice.
		while (currentContext.parentContext != null)
			writeEndElement();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeAttribute(java.lang.String, java.lang.String)
	 */
	public void writeAttribute(String localName, String value) throws XMLStreamException {
		writeAttribute(null,null,localName,value);

	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeAttribute(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
		writeAttribute(null,namespaceURI,localName,value);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeAttribute(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException {
		// Attributes are allowed only between writeStartElement and the first child, text or end
		// that flushes the start.
		if (currentContext.startEventFlushed)
			throw new XMLStreamException("attribute cannot be added at this point");
		String attQName = localName;
		if (prefix != null)
			attQName = prefix +":" +localName;
		// Every attribute is typed "CDATA", and its namespace URI is passed through even when
		// null.
		currentContext.attributes.addAttribute(namespaceURI,localName,attQName,"CDATA",value);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeNamespace(java.lang.String, java.lang.String)
	 */
	public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
		// A null prefix is stored as "", the SAX name for the default namespace.
		// startPrefixMapping reports only declarations added before the start is flushed.
		currentContext.addNamespace(prefix == null ? "" : prefix, namespaceURI);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeDefaultNamespace(java.lang.String)
	 */
	public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
		writeNamespace("",namespaceURI);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeComment(java.lang.String)
	 */
	public void writeComment(String data) throws XMLStreamException {
		// not supported, ignored
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeProcessingInstruction(java.lang.String)
	 */
	public void writeProcessingInstruction(String target) throws XMLStreamException {
		// not supported, ignored

	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeProcessingInstruction(java.lang.String, java.lang.String)
	 */
	public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
		// not supported, ignored

	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeCData(java.lang.String)
	 */
	public void writeCData(String data) throws XMLStreamException {
		// not supported, ignored

	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeDTD(java.lang.String)
	 */
	public void writeDTD(String dtd) throws XMLStreamException {
		// not supported, ignored

	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeEntityRef(java.lang.String)
	 */
	public void writeEntityRef(String name) throws XMLStreamException {
		// not supported, ignored

	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeStartDocument()
	 */
	public void writeStartDocument() throws XMLStreamException {
		// The version and encoding are not passed on; SAX only receives startDocument.
		writeStartDocument(null, null);

	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeStartDocument(java.lang.String)
	 */
	public void writeStartDocument(String encoding) throws XMLStreamException {
		writeStartDocument(null, encoding);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeStartDocument(java.lang.String, java.lang.String)
	 */
	public void writeStartDocument(String version, String encoding) throws XMLStreamException {
		try {
			contentHandler.startDocument();
		} catch (SAXException e) {
			throw new XMLStreamException(e);
		}
		
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeCharacters(java.lang.String)
	 */
	public void writeCharacters(String text) throws XMLStreamException {
		// The string is converted to a char array and sent through the array overload.
		writeCharacters(text.toCharArray(),0,text.length());

	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeCharacters(char[], int, int)
	 */
	public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
		// Text ends the pending start tag, so no more attributes can be added to this element.
		flushStartElement();
		try {
			contentHandler.characters(text, start, len);
		} catch (SAXException e) {
			throw new XMLStreamException(e);
		}
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#getPrefix(java.lang.String)
	 */
	public String getPrefix(String uri) throws XMLStreamException {
		// The uri argument is ignored; the result is the current element's own prefix.
		return currentContext.prefix;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#setPrefix(java.lang.String, java.lang.String)
	 */
	public void setPrefix(String prefix, String uri) throws XMLStreamException {
		// Overwrites the current element's own prefix and URI instead of recording a separate
		// binding. The change appears in the start event only if that start is still pending.
		currentContext.prefix = prefix;
		currentContext.nameSpaceURI = uri;

	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#setDefaultNamespace(java.lang.String)
	 */
	public void setDefaultNamespace(String uri) throws XMLStreamException {
		// Like setPrefix, this changes only the current element's namespace URI.
		currentContext.nameSpaceURI = uri;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#setNamespaceContext(javax.xml.namespace.NamespaceContext)
	 */
	public void setNamespaceContext(NamespaceContext ctx) throws XMLStreamException {
		// not supported, ignored
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#getNamespaceContext()
	 */
	public NamespaceContext getNamespaceContext() {
		return namespaceContext;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#getProperty(java.lang.String)
	 */
	public Object getProperty(String name) throws IllegalArgumentException {
		// No properties are supported, so every name returns null.
		return null;
	}
}
