package com.norbevia.portal.xml.stream;

import com.norbevia.portal.eventstore.BasicNamespace;
import com.norbevia.portal.eventstore.EventStore;
import com.norbevia.portal.eventstore.SAXReader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * This XMLStreamWriter allows to record XMLStreamWriter events
 * (startElement, endElement, text, ...) while and output 
 * StreamReader/SAXReader/SAXWriter on demand.
 *
 * The events are recorded in an EventStore
 * as the XMLStreamWriter API allows it, namespaces are durable only 
 * when in START_ELEMENT. To avoid multiple namespace resolution, we 
 * are flushing events in the eventStore with the correct namespaces
 * as soon as we can.
 * 
 * XMLStreamWriter itself does not check any namespace prefix/uri mapping
 * and this class implements little. 
 */
public class XMLRecorderStreamWriter implements XMLStreamWriter {
	
	private static final String EMPTY_NAMESPACE_URI = "";
	private static final String EMPTY_NAMESPACE_PREFIX = "";
	private static final String DEFAULT_ENCODING = "UTF-8";
	private static final String DEFAULT_VERSION = "1.0";


	private EventStore es;
	
	private ElementHolder currentElement;

	private NamespaceContextImpl nsContext;

	private String encoding;
	private String version;
	private String defaultNamespace;
	private boolean documentStarted;
	
	/**
	 * Holds the open start tag unwritten so that attributes and namespaces can still be added. It
	 * is written to the store only when content, a child or the end tag arrives.
	 */
	class ElementHolder {
		boolean isFlushed;
		String localName;
		BasicNamespace namespace;
		int attCount;
		int[] attHandles = new int[2];
		String[] attValues = new String[2];
		List namespaces;
		
		public void flush() {
			// The guard keeps a start tag from being written twice, since several write calls may
			// flush the same holder; a holder with no element yet has nothing to write.
			if( isFlushed || localName == null ) {
				// already flushed
				return; 
			}
			isFlushed = true;
			
			// Namespace events go before the element start, so the reader attaches them to this
			// element's context.
			if (namespaces != null) {
				Iterator it = namespaces.iterator();
				while (it.hasNext()) {
					BasicNamespace ns = (BasicNamespace) it.next();
					int handle = es.appendNs(ns);
					// namespace declaration event
					es.appendEvent((short) 11);
					es.appendEvent((short) handle);
				}
			}
			

			es.appendElementStart(namespace, localName, attCount);

			for( int i = 0; i < attCount; i++) {
				es.appendEvent((short) attHandles[i]);
				es.appendString(attValues[i]);
			}
		}
		
		public void addNamespace(BasicNamespace namespace) {
			if( namespaces == null ) {
				namespaces = new ArrayList();
			} 
			namespaces.add(namespace);
		}
		
		public void addAttribute(String prefix, String localName, 
				String namespaceURI, String value) {

			// reuse the declared namespaces for the element
			BasicNamespace n = createEventStoreNamespace(prefix, namespaceURI); 
			int handle = es.getNameImpl(n, localName).getHandle();
			// The arrays double from 2, to 4, then 8, as attributes are added.
			if( attCount >= attHandles.length ) {
			        int [] copy = new int[attHandles.length * 2];
			        System.arraycopy(attHandles, 0, copy, 0, attHandles.length);
			        attHandles = copy;

			        String [] valuesCopy = new String[attValues.length * 2];
			        System.arraycopy(attValues, 0, valuesCopy, 0, attValues.length);
			        attValues = valuesCopy;
			}
			if( attCount < attHandles.length ) {
				attHandles[attCount] = handle;
				attValues[attCount] = value;
			}

			attCount++;
		}
		
		/**
		 * The namespace list is kept and emptied so the same holder can serve the next element.
		 */
		public void clear() {
			// flushed only if needed before getting a new one.
			isFlushed = false;
			localName = null;
			namespace = null;
			attCount = 0;
			if( namespaces != null ) {
				namespaces.clear();
			}
		}
	}

	public XMLRecorderStreamWriter() {
		super();
		init();
	}

	private void init() {
		es = new EventStore();

		nsContext = new NamespaceContextImpl();
		// The root binds the empty prefix to the empty URI, so getPrefix("") resolves to "" for
		// elements and attributes without a namespace.
		nsContext.addNamespace(
				new BasicNamespace(EMPTY_NAMESPACE_PREFIX, EMPTY_NAMESPACE_URI));
		
	}

	private BasicNamespace createEventStoreNamespace(String prefix, String namespaceURI) {
		return nsContext.createBasicNamespace(prefix, namespaceURI);
	}

	private void flushStartElement() {
			
		// A single holder is shared by all elements. The first call only creates it, because
		// nothing is pending yet.
		if( currentElement != null ) {
			currentElement.flush();
		} else {
			// first time :  create the first holder
			currentElement = new ElementHolder();
		}
	}

	public void writeStartElement(String localName) throws XMLStreamException {
		writeStartElement(EMPTY_NAMESPACE_URI, localName, EMPTY_NAMESPACE_PREFIX);
	}

	public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
		if( namespaceURI == null ) {
			namespaceURI = EMPTY_NAMESPACE_URI;
		}
		String prefix = getPrefix(namespaceURI);
		// With no prefix argument, the URI must already be bound, via setPrefix or the root
		// default.
		if( prefix == null ) {
			throw new XMLStreamException("Namespace '" + namespaceURI + "' is not defined");
		}
		writeStartElement(prefix, localName, namespaceURI);
	}

	public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		if( localName == null ) {
			throw new XMLStreamException("localName should not be null");
		}
		// if the document has not been started, start it
		if( !documentStarted ) {
			// The document is started implicitly, so writing an element alone still records a
			// START_DOCUMENT event.
			writeStartDocument();
		}
		
		// there is a current element that need to be flushed
		flushStartElement();
		
		if( namespaceURI == null ) {
			namespaceURI = EMPTY_NAMESPACE_URI;
		}
		if (prefix == null) {
			prefix = getPrefix(namespaceURI);
			if( prefix == null ) {
				prefix = EMPTY_NAMESPACE_PREFIX;
			}
		}
		// add the new child context when there is a start element.
		// parent context will be restored on endElement
		nsContext = nsContext.createChildContext();

		// The previous element must be flushed before this clear, or its pending data would be
		// lost.
		currentElement.clear();
		currentElement.localName = localName;
		currentElement.namespace = createEventStoreNamespace(prefix, namespaceURI); 
	}

	public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
		writeStartElement(namespaceURI, localName);
		writeEndElement();
	}

	public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		writeStartElement(prefix, localName, namespaceURI);
		writeEndElement();
	}

	public void writeEmptyElement(String localName) throws XMLStreamException {
		writeStartElement(localName);
		writeEndElement();
	}

	public void writeEndElement() throws XMLStreamException {
		// protection to avoid to pop the root context
		if (!nsContext.isRoot()) {
			// Flushing first makes an element with no content write its start tag before its end
			// event.
			flushStartElement();
			nsContext = nsContext.getParentContext();
			// end of element event
			es.appendEvent((short) 3);
		}
	}

	public void writeEndDocument() throws XMLStreamException {
		// Reset so that a later start element opens a new document.
		documentStarted = false;
		// end of document event
		es.appendEvent((short) 1);
	}

	public void writeAttribute(String localName, String value) throws XMLStreamException {
		writeAttribute(EMPTY_NAMESPACE_PREFIX, EMPTY_NAMESPACE_URI, localName, value);
	}

	public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
		if( namespaceURI == null ) {
			namespaceURI = EMPTY_NAMESPACE_URI;
		}
		
		String prefix = namespaceURI.length() == 0 ? EMPTY_NAMESPACE_PREFIX : getPrefix(namespaceURI);
		if( prefix == null ){
			throw new XMLStreamException("The namespace '" + namespaceURI + "' is not defined");
		}
		
		writeAttribute(prefix, namespaceURI, localName, value);
	}

	public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException {
		if (currentElement == null || currentElement.isFlushed) {
			throw new XMLStreamException("Cannot add attribute at this position");
		}
		
		if( namespaceURI == null ) {
			namespaceURI = EMPTY_NAMESPACE_URI;
		}
		if( prefix == null ) {
			prefix = getPrefix(namespaceURI);
		}
		if( value == null ) {
			// empty string for null
			value = "";
		}
		
		currentElement.addAttribute(prefix, localName, namespaceURI, value);
	}

	public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
		// A null, empty or "xmlns" prefix is treated as a default namespace declaration.
		if (prefix == null	|| prefix.length()==0 || prefix.equals("xmlns") ) {
			writeDefaultNamespace(namespaceURI);
		} else {
			currentElement.addNamespace( createEventStoreNamespace(prefix, namespaceURI));
		}		
	}

	public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
		if( namespaceURI == null ) {
			namespaceURI = EMPTY_NAMESPACE_URI;
		}
		
		currentElement.addNamespace( createEventStoreNamespace(EMPTY_NAMESPACE_PREFIX, namespaceURI));
	}

	public void writeComment(String comment) throws XMLStreamException {
		flushStartElement();
		// comment event
		es.appendEvent((short) 9);
		es.appendEvent((short) comment.length());
		es.appendChars(comment.toCharArray(), 0, comment.length());
	}

	public void writeProcessingInstruction(String target) throws XMLStreamException {
		writeProcessingInstruction(target, null);
	}

	public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
		flushStartElement();
		// processing instruction event
		es.appendEvent((short) 8);
		es.appendString(target);
		es.appendString(data);
	}

	public void writeCData(String text) throws XMLStreamException {
		flushStartElement();
		// as text nodes can be too long to be handled by only one event 
		// with the shortsize storage, break them when needed.
		addTextEvent((short) 5, text.toCharArray(), 0, text.length());
	}

	public void writeDTD(String dtd) throws XMLStreamException {

	}

	public void writeEntityRef(String name) throws XMLStreamException {

	}

	public void writeStartDocument() throws XMLStreamException {
		writeStartDocument(DEFAULT_ENCODING);
	}

	public void writeStartDocument(String encoding) throws XMLStreamException {
		writeStartDocument(DEFAULT_VERSION, encoding);
	}

	public void writeStartDocument(String version, String encoding) throws XMLStreamException {
		documentStarted = true;
		this.version = version;
		this.encoding = encoding;
		// start of document event
		es.appendEvent((short) 0);
	}

	public void writeCharacters(String text) throws XMLStreamException {
		writeCharacters(text.toCharArray(), 0, text.length());
	}

	public void writeCharacters(char[] text, int start, int length) throws XMLStreamException {
		flushStartElement();		
		// as text nodes can be too long to be handled by only one event 
		// with the shortsize storage, break them when needed.
		addTextEvent((short) 4, text, start, length);
	}

	/**
	 * The length is stored as a short, so long text is recorded as several events of at most
	 * Short.MAX_VALUE chars, followed by all chars in one block. For 70000 chars this gives
	 * lengths 32767, 32767 and 4466, and the reader sees three text events. Zero-length text
	 * writes no event.
	 */
	private void addTextEvent (short event, char[] ch, int start, int length) {
		int tmpLength = length;
		while( tmpLength > 0 ) {
			es.appendEvent(event);
			if (Short.MAX_VALUE > tmpLength) {
				es.appendEvent((short) tmpLength);
				tmpLength = 0;
			} else {
				es.appendEvent(Short.MAX_VALUE);					
				tmpLength -= Short.MAX_VALUE;
			}
		}
		es.appendChars(ch, start, length);		
		
	}
	
	public String getPrefix(String uri) throws XMLStreamException {
		return nsContext.getPrefix(uri);
	}

	public void setPrefix(String prefix, String uri) throws XMLStreamException {
		nsContext.addNamespace(createEventStoreNamespace(prefix, uri));
	}

	public void setDefaultNamespace(String uri) throws XMLStreamException {
		defaultNamespace = uri;
		nsContext.addNamespace(createEventStoreNamespace(EMPTY_NAMESPACE_PREFIX, uri));
	}

	public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
		// not supported
	}

	public NamespaceContext getNamespaceContext() {
		return nsContext.getReadOnlyContext();
	}
	
	public void close() throws XMLStreamException {
		flush();
		// Closes every open element before ending the document.
		while( !nsContext.isRoot() ) {
			writeEndElement();
		}
		if( documentStarted ) {
			writeEndDocument();
		}
	}

	public void flush() throws XMLStreamException {
		// events are copied from serializing data to an other structure 
		// all the time, so ignoring this flush.
	}

	public Object getProperty(String name) throws IllegalArgumentException {
		return null;
	}
	
	/**
	 * The reader works on the same store, not a copy, and takes version and encoding as they are
	 * now.
	 */
	public XMLStreamReader toXMLStreamReader() {
		return new XMLRecorderStreamReader(es, version, encoding);
	}

    public SAXReader toSAXReader() {
        return new SAXReader(es);
    }
	
}
