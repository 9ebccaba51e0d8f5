/*
 * Replays events recorded in an EventStore as a StAX pull stream. The constructor opens a
 * sequential store reader and reads the first event. Each later read takes one numeric event code
 * and maps it to an XMLStreamReader constant, then consumes the element name, attribute pairs,
 * text offset and length, or namespace handle that follow it. Namespace declarations read before a
 * start element are buffered and attached to a new child namespace context when that element is
 * read; on an end element the name comes back from that context, which is popped on the following
 * read. push and toXML hand the same store to a SAX reader or copy the current element to a
 * writer.
 */
package com.norbevia.portal.xml.stream;

import com.norbevia.portal.eventstore.BasicNamespace;
import com.norbevia.portal.eventstore.EventStore;
import com.norbevia.portal.eventstore.NameImpl;
import com.norbevia.portal.eventstore.SAXReader;
import com.norbevia.portal.xml.pipeline.PipelineException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Implementation of the XMLStreamReader
 * wrapping an XMLRecorderStreamWriter
 *
 */
public class XMLRecorderStreamReader implements XMLStreamReader {

	// mask used by the getElementText : event types accepted as element text
	private static final int MASK_GET_ELEMENT_TEXT  = (1 << XMLStreamConstants.CHARACTERS )
													| (1 << XMLStreamConstants.CDATA )
													| (1 << XMLStreamConstants.ENTITY_REFERENCE)
													| (1 << XMLStreamConstants.SPACE);
	
	// initial number of attributes, the holder grows when needed
	private static final int DEFAULT_ATTRIBUTE_COUNT = 10;

	/**
	 * Current namespace scope: replaced by a child context on each start element and by its parent
	 * one read after the matching end element.
	 */
	NamespaceContextImpl namespaceContext;
	EventStore.StoreReader storeReader;
	EventStore es;
	
	/**
	 * Attributes of the latest start element, refilled by readStartElement; most getters answer
	 * only while the current event is START_ELEMENT.
	 */
	private AttributesHolder attributes;
	/**
	 * Namespace declarations read since the last start element, held until that element's context
	 * exists.
	 */
	private List namespaces;

	/**
	 * Name of the current start or end element; for an end element it is the name stored on the
	 * context being closed.
	 */
	private NameImpl currentName;
	
	/**
	 * -1 means nothing has been read yet; checkCurrent uses it to read the first event lazily.
	 */
	int currentEvent = -1;
	/**
	 * charlength and charOffset locate the current CHARACTERS or CDATA text inside the array
	 * returned by storeReader.getChars().
	 */
	int charlength;
	int charOffset;
	String encoding;
	String version;
	/**
	 * Set on an end element so the closing element's context stays visible until the next read,
	 * which then pops it.
	 */
	private boolean fixContext;
	
	/**
	 * Because checkCurrent runs here, a non-empty store starts positioned on its first recorded
	 * event; an empty store leaves currentEvent at -1.
	 */
	public XMLRecorderStreamReader(EventStore es, String version, String encoding) {
		super();
		this.es = es;
		storeReader = es.createReader();
		
		attributes = new AttributesHolder();
			
		namespaces = new ArrayList();
		this.version = version;
		this.encoding = encoding;
		
		namespaceContext = new NamespaceContextImpl();
		
		fixContext = false;
		checkCurrent();
	}

	
	public Object getProperty(String name) throws IllegalArgumentException {
		return null;
	}

	/**
	 * Reads only when nothing has been read yet and the store has data.
	 */
	private void checkCurrent() {
		if(currentEvent == -1 ) {
			if( storeReader.hasNext()){
				getEventFromStoreReader();
			}
		}
	}

	/**
	 * Reads the element QName, then an attribute count, then count name/value pairs; the store
	 * reader is sequential, so this order must match the recorded layout.
	 */
	private void readStartElement() {
		// create a child context with the current namespaces/currenelement
		namespaceContext = namespaceContext.createChildContext();

		// add namespaces (they can have been added before an element)
		Iterator it = namespaces.iterator();
		while (it.hasNext()) {
			BasicNamespace ns = (BasicNamespace) it.next();
			namespaceContext.addNamespace(ns);
		}
		// Clearing keeps one element's declarations out of the next element's context.
		namespaces.clear();

		attributes.clear();

		NameImpl aname;
		String avalue;

		currentName = storeReader.readQName();					

		// Storing the name on the context lets the matching end element recover it without the
		// store repeating it.
		namespaceContext.setElementName(currentName);
		
		// The attribute count is stored as an ordinary event slot directly after the element name.
		int count = storeReader.readEvent();	       

		for (int i=0;i<count;i++){

			aname = storeReader.readQName();
			avalue = storeReader.readString();

			attributes.addAttribute(aname, avalue);
		}
		
	}

	/**
	 * Maps store codes to StAX constants, e.g. store code 2 becomes START_ELEMENT (1) and code 3
	 * becomes END_ELEMENT (2); an unknown code returns 0 and leaves currentEvent unchanged.
	 */
	private int getEventFromStoreReader() {
		
		// The pop for the previous END_ELEMENT happens here, at the start of the following read.
		if( fixContext ) {
			// get rid of the current child context 
			namespaceContext = namespaceContext.getParentContext();
			fixContext = false;
		}
			
		int storeEvent = storeReader.readEvent();
		
		switch (storeEvent) {
		case 1: // end of document
			currentEvent = XMLStreamReader.END_DOCUMENT;
			break;
		case 2: // start of element
			currentEvent = XMLStreamReader.START_ELEMENT;
			readStartElement();
			break;
		case 0: // start of document
			currentEvent = XMLStreamReader.START_DOCUMENT;
			break;
			
		case 3: // end of element
			currentEvent = XMLStreamReader.END_ELEMENT;

			if (namespaceContext != null ) {
				currentName = namespaceContext.getElementName();
				fixContext = true;
			}
			break;
			
		case 4: // characters
			currentEvent = XMLStreamReader.CHARACTERS;						
			
			// The offset is taken before readChars consumes the length slot, so the pair addresses
			// this event's characters in the shared array.
			charOffset = storeReader.getCharOffset();
       		charlength = storeReader.readChars();	       
       		break;

		case 11: // namespace declaration
       		// A namespace event is followed by a handle slot that indexes the store's namespace
       		// table.
       		int index = storeReader.readEvent();
       		BasicNamespace ns = storeReader.getNamespace(index);
       		// Only buffered here; readStartElement adds it to the next element's context.
       		namespaces.add(ns);
       		currentEvent = XMLStreamReader.NAMESPACE;						
			break;

		case 5: // CDATA section
			currentEvent = XMLStreamReader.CDATA;
       		charOffset = storeReader.getCharOffset();
       		charlength = storeReader.readChars();	       
			break;

		case 6: // entity reference
			currentEvent = XMLStreamReader.ENTITY_REFERENCE;
			break;

		case 7: // whitespace
			currentEvent = XMLStreamReader.SPACE;
			break;

		case 9: // comment
			currentEvent = XMLStreamReader.COMMENT;						
			break;

		case 8: // processing instruction
			currentEvent = XMLStreamReader.PROCESSING_INSTRUCTION;						
			break;

		case 10: // notation declaration
			currentEvent = XMLStreamReader.NOTATION_DECLARATION;
			break;

		default:
			return 0;
		}
		return currentEvent;
	}

	/**
	 * Throws once the store has no more data; hasNext does not look at END_DOCUMENT.
	 */
	public int next() throws XMLStreamException {
		if(hasNext()){
			return getEventFromStoreReader();
		}	
		throw new XMLStreamException("no more events");
	}

	public void require(int type, String namespaceURI, String localName) throws XMLStreamException {
	}

	/**
	 * Reads forward to the element's end, joining text events; returns null when not on a start
	 * element or when a non-text event such as a child start element appears.
	 */
	public String getElementText() throws XMLStreamException {
		if( !isStartElement() ) {
			// should throw a XMLStreamException
			return null;
		}

		StringBuffer characters = null;
		String text = null;
		while( true ) {
			int type = next();
			if( type == XMLStreamConstants.END_ELEMENT ) {
				break;
			}
			if( type == XMLStreamConstants.COMMENT || type == XMLStreamConstants.PROCESSING_INSTRUCTION ) {
				// comments and processing instructions are skipped
				continue;
			}
			// Bit test against the mask, e.g. CHARACTERS is 4, so 1 << 4 = 16 is one of the mask's
			// bits.
			if( ((1 << type) & XMLRecorderStreamReader.MASK_GET_ELEMENT_TEXT) > 0) {
				if( text != null ) {
					// several text events : switch to a buffer
					characters = new StringBuffer(text.length() + charlength);
					characters.append(text);
					text = null;
				}
				if( characters != null ) {
					characters.append(getText());
				} else {
					text = getText();
				}
				
			}else {
				return null;
			}
		}  
        if( text != null ) {
            return text;
        }
		// An element with no text events yields the empty string.
		return characters != null ? characters.toString() : "";
	}

	/**
	 * Advances at least once and stops at the first start or end element, or when the store runs
	 * out, in which case the returned event may not be a tag.
	 */
	public int nextTag() throws XMLStreamException {
		checkCurrent();
		do {
			next();
		} while ( (!isStartElement() && ! isEndElement() ) && hasNext());
		return currentEvent;
	}

	public boolean hasNext() throws XMLStreamException {
		return storeReader.hasNext();
	}

	public void close() throws XMLStreamException {

	}

	public String getNamespaceURI(String prefix) {
		return namespaceContext.getNamespaceURI(prefix);
	}

	public boolean isStartElement() {
		return currentEvent == XMLStreamConstants.START_ELEMENT;
	}

	public boolean isEndElement() {
		return currentEvent == XMLStreamConstants.END_ELEMENT;
	}

	public boolean isCharacters() {
		return (currentEvent == XMLStreamConstants.CHARACTERS ||
				currentEvent == XMLStreamConstants.CDATA);
	}

	public boolean isWhiteSpace() {
		return (currentEvent == XMLStreamConstants.SPACE) ;
	}

	public String getAttributeValue(String NamespaceURI, String localName) {
		
		if( isStartElement() )
		return attributes.getValue(NamespaceURI, localName);
		else return null;
	}

	public int getAttributeCount() {
		return attributes.getLength();
	}
	
	public QName getAttributeName(int index) {
		if( isStartElement() ) {
			QName qName = new QName(
					getAttributeNamespace(index), 
					getAttributeLocalName(index), 
					getAttributePrefix(index));
			return qName;
		}
		else return null;
	}

	public String getAttributeNamespace(int index) {
		if( isStartElement() )
			return attributes.getURI(index);
		else 
			return null;
	}

	public String getAttributeLocalName(int index) {
		if( isStartElement() )
		return attributes.getLocalName(index);
		else 
			return null;
	}

	public String getAttributePrefix(int index) {
		if( isStartElement() )
		return attributes.getPrefix(index);
		else 
			return null;
	}

	public String getAttributeType(int index) {
		if( isStartElement() )
		return attributes.getType(index);
		else 
			return null;
	}

	public String getAttributeValue(int index) {
		if( isStartElement() )
		return attributes.getValue(index);
		else 
			return null;
	}

	/**
	 * Compares only against the holder's count, so it answers even when the current event is not a
	 * start element.
	 */
	public boolean isAttributeSpecified(int index) {
		// true for every existing attribute
		return index < attributes.getLength();
	}

	/**
	 * After END_ELEMENT this still counts the closing element's declarations, because the context
	 * pop is deferred.
	 */
	public int getNamespaceCount() {
		return namespaceContext.getLocalNamespaceCount();
	}

	public String getNamespacePrefix(int index) {
		if( isStartElement() )
		{
			// Null when getLocalNamespace finds nothing at this index.
			BasicNamespace ns = namespaceContext.getLocalNamespace(index);
			if( ns != null)
				return ns.getPrefix();
		} 
		return null;
			
	}

	public String getNamespaceURI(int index) {
		if( isStartElement() ) {
			BasicNamespace ns = namespaceContext.getLocalNamespace(index);
			if( ns != null)
				return ns.getUri();
		} 
		return null;
	}

	public NamespaceContext getNamespaceContext() {
		return namespaceContext.getReadOnlyContext();
	}

	public int getEventType() {
		// Triggers the lazy first read when nothing has been read yet.
		checkCurrent();
		return currentEvent;
	}

	public String getText() {
		if( isCharacters() ) {
			// Copies the current text range out of the shared character array.
			return new String(storeReader.getChars(), charOffset, charlength);
		}
		return null;
	}

	public char[] getTextCharacters() {
		// Returns the whole shared array, so callers must use getTextStart and getTextLength to
		// find this event's text.
		if( isCharacters() )
			return storeReader.getChars();
		else return null;
	}

	public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length) throws XMLStreamException {
		if( isCharacters() ){
			// set the textLength as the number of characters copied.
			int copied = ( length + sourceStart < getTextLength() ) ? length : getTextLength() - sourceStart;
			if( copied > 0 && sourceStart >= 0 )
				System.arraycopy(getTextCharacters(), getTextStart() + sourceStart, target, targetStart, copied);
			return copied;
			}
		else
			return 0;
	}

	public int getTextStart() {
		if( isCharacters() )
			return charOffset;
		else return -1;
	}

	public int getTextLength() {
		if( isCharacters() )
			return charlength;
		else return -1;
	}

	public String getEncoding() {
		return null;
	}

	public boolean hasText() {
		return ( currentEvent == XMLStreamConstants.CHARACTERS
				|| currentEvent == XMLStreamConstants.CDATA
				|| currentEvent == XMLStreamConstants.DTD
				|| currentEvent == XMLStreamConstants.ENTITY_REFERENCE
				|| currentEvent == XMLStreamConstants.COMMENT
				|| currentEvent == XMLStreamConstants.SPACE );
	}

	public Location getLocation() {
		return null;
	}

	public QName getName() {
		if( hasName() ) {
			// Prefix and URI come from the namespace attached to currentName.
			return new QName(getNamespaceURI(), getLocalName(), getPrefix());
		}
		return null;
	}

	public String getLocalName() {
		if( hasName() )
			return currentName.getName();
		return null;
	}

	public boolean hasName() {
		return isStartElement() || isEndElement();
	}

	public String getNamespaceURI() {
		if( hasName() )
			return currentName.getNamespace().getUri();
		return null;
	}

	public String getPrefix() {
		if( hasName() )
			return currentName.getNamespace().getPrefix();
		return null;
	}

	public String getVersion() {
		return version;
	}

	public boolean isStandalone() {
		// return always false as we don't know
		return false;
	}

	public boolean standaloneSet() {
		// there is no way to know if the "standalone" info is present
		return false;
	}

	public String getCharacterEncodingScheme() {
		return encoding;
	}

	public String getPITarget() {
		// not handled now.
		return null;
	}

	public String getPIData() {
		// not handled for now.
		return null;
	}

	/**
	 * Replays the whole store through a new SAX reader from its beginning, regardless of this
	 * reader's position; SAXException is wrapped in PipelineException.
	 */
	public void push(ContentHandler contentHandler) throws PipelineException {
		try {
			SAXReader saxReader = new SAXReader(es);
			saxReader.setContentHandler(contentHandler);
			saxReader.read();
		} catch (SAXException e) {
			throw new PipelineException("error while reading event store", e);
		}
	}

	public void toXML(XMLStreamWriter xsw) throws PipelineException {
		try {
			// Copies starting at this reader's current position.
			StaxUtils.copyCurrentElement(this, xsw);
		} catch (XMLStreamException e) {
			throw new PipelineException("error :", e);
		}
	}
	

	/**
	 * SAX Attributes view over two parallel arrays indexed together; every attribute type is
	 * reported as CDATA.
	 */
	private class AttributesHolder implements Attributes {
		private int m_attributeCount;
		private NameImpl[] m_names = new NameImpl[DEFAULT_ATTRIBUTE_COUNT];
		private String[] m_values = new String[DEFAULT_ATTRIBUTE_COUNT];

		public int getLength() {
		    return m_attributeCount;
		}

		public String getLocalName(int index) {
		    return m_names[index].getName();
		}
        
		public String getQName(int index) {
		    return m_names[index].getQName();
		}

		public String getType(int index) {
		    return "CDATA"; 
		}

		public String getURI(int index) {
			return m_names[index].getNamespace().getUri();
		}
		
		public String getPrefix(int index) {
			return m_names[index].getNamespace().getPrefix();
		}
		

		public String getValue(int index) {
		    return m_values[index];
		}

		public int getIndex(String qname) {
		    
			// Splits at the first colon, so "x:id" gives prefix "x" and local name "id"; with no
			// colon the prefix is empty.
			int split = qname.indexOf(':');
			String prefix = "";
			String lname = qname; 
			if( split >= 0 ) {
				prefix = qname.substring(0, split);
				lname = qname.substring(split+1);
			}

		    // The first attribute matching both prefix and local name wins; -1 when none does.
		    for (int i = 0; i < m_attributeCount; ++i) {
		    	NameImpl name = m_names[i];
		        
		        if ( lname.equals(name.getName()) && prefix.equals(name.getNamespace().getPrefix())) {
		            return i;
		        }
		    }

		    return -1;
		}

		public String getType(String qname) {
		    int index = getIndex(qname);

		    if (index >= 0) {
		        return "CDATA"; 
		    }
		    return null;
		}

		public String getValue(String qname) {
		    int index = getIndex(qname);

		    if (index >= 0) {
		        return m_values[index];
		    }

		    return null;
		}

		public int getIndex(String uri, String lname) {
		    // Matches on namespace URI and local name; the first match wins.
		    for (int i = 0; i < m_attributeCount; ++i) {
		    	NameImpl name = m_names[i];
		        
		        if (lname.equals(name.getName()) && uri.equals(name.getNamespace().getUri())) {
		            return i;
		        }
		    }

		    return -1;
		}

		public String getType(String uri, String lname) {
		    int index = getIndex(uri, lname);

		    if (index >= 0) {
		        return "CDATA";
		    }

		    return null;
		}

		public String getValue(String uri, String lname) {
		    int index = getIndex(uri, lname);

		    if (index >= 0) {
		        return m_values[index];
		    }

		    return null;
		}

		/**
		 * Only resets the count; old array slots are overwritten by later addAttribute calls.
		 */
		public void clear() {
		   m_attributeCount = 0;
		}
		
		public void addAttribute(NameImpl name, String value) {
		   // Both arrays double together when full, e.g. the eleventh attribute grows them from 10
		   // to 20 slots.
		   if ( m_attributeCount >= m_names.length) {
		        NameImpl[] copy = new NameImpl[m_names.length * 2];
		        System.arraycopy(m_names, 0, copy, 0, m_names.length);
		        m_names = copy;

		        String[] valuesCopy = new String[m_values.length * 2];
		        System.arraycopy(m_values, 0, valuesCopy, 0, m_values.length);
		        m_values = valuesCopy;
		    }
		    m_names[m_attributeCount] = name;
		    m_values[m_attributeCount++] = value;
		}

	}

}
