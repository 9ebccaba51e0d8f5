/*
 * Helpers that advance an XMLStreamReader to elements chosen by local name, nesting depth or path,
 * copy or serialize an element subtree into an XMLStreamWriter, and convert between QNames and
 * their prefixed text form. Every method is static and works from the reader's current position,
 * so callers chain them: a search moves the reader, then copyCurrentElement or copyChildren
 * consumes from where the search stopped. Both QName helpers fall back to patchLostNamespace when
 * a prefix has no bound namespace.
 */
package com.norbevia.portal.xml.stream;

import java.io.StringWriter;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A set of utilities for XMLStreamReader
 */
public class StaxUtils {

	/**
	 * Advances at least one event before testing, so the element the reader is already on never
	 * matches; returns false at END_DOCUMENT, leaving the reader there.
	 */
	public static boolean moveToElement(String tagName, XMLStreamReader xsr) throws XMLStreamException{

		boolean isSuccessful = false;
		int event = xsr.next();
		while (event != XMLStreamConstants.END_DOCUMENT){
			switch(event){
			case XMLStreamConstants.START_ELEMENT:
				if (xsr.getLocalName().equals(tagName)) {
					return true;
				}
				break;
			}
			event = xsr.next();
		}
		return isSuccessful;    	
	}

	/**
	 * Same scan as moveToElement but against several names; the first array entry equal to the
	 * local name wins, so with {"a","b"} an element b returns 1, and -1 means the document ended.
	 */
	public static int moveToAnyElement(String tagName[], XMLStreamReader xsr) throws XMLStreamException{
		int event = xsr.next();
		while (event != XMLStreamConstants.END_DOCUMENT){
			switch(event){
			
			case XMLStreamConstants.START_ELEMENT:
				for(int i=0; i < tagName.length; i++){
					if (xsr.getLocalName().equals(tagName[i])) {
						return i;
					}              		
				}
				break;
			}
			event = xsr.next();
		}
		return -1;   	
	}

	/**
	 * Searches only inside the element the reader is in: level counts elements opened since the
	 * call, and an end tag driving it below zero is the enclosing element's end, giving false.
	 * Matches at any depth: from <a> containing <b><c/></b>, looking for c, b raises level to 1
	 * and c returns true.
	 */
	public static boolean moveToChildElement(String tagName, XMLStreamReader xsr) throws XMLStreamException {
		int level = 0;
		while (xsr.hasNext()){
			switch(xsr.next()){
			case XMLStreamConstants.START_ELEMENT:
				if (xsr.getLocalName().equals(tagName)) {    			
					return true;
				}
				level++;
				break;
			case XMLStreamConstants.END_ELEMENT:
				level--;
				if (level < 0) return false;
				break;
			}
		}
		return false;
	}

	public static boolean moveToEndElement(String level0, XMLStreamReader xsr) throws XMLStreamException{
		while(xsr.hasNext()){
			// Compares only the local name, so the end tag of a nested element with the same name
			// stops the scan first.
			if (XMLStreamConstants.END_ELEMENT == xsr.next() && level0.equals(xsr.getLocalName()))
				return true;
		}
		return false;
	}

	/**
	 * Moves the reader forward past the end of the current element
	 * @param	xsr
	 * @return	true once the end tag closing the current element has been reached.
	 * @throws	XMLStreamException
	 */
	public static boolean moveToNextSibling(XMLStreamReader xsr) throws XMLStreamException {
		// Starts at 1 for the element the reader is on, so it expects a START_ELEMENT; it returns
		// with the reader on that element's end tag.
		int nested = 1;
		while(true){
			int next = xsr.next();
			if (next == XMLStreamConstants.START_ELEMENT) {
				nested++;
			} else if (next == XMLStreamConstants.END_ELEMENT) {
				if (--nested == 0)
					return true;
			}
		}
	}

	public static void writeTextElement(XMLStreamWriter writer, String tag, String value) throws XMLStreamException{
		// A null value yields an empty element, while an empty string yields a start and end tag
		// with no text.
		if (value != null){    		
			writer.writeStartElement(tag);
			writer.writeCharacters(value);
			writer.writeEndElement();
		} else {
			writer.writeEmptyElement(tag);
		}
	}
	
	public static void writeTextElement(XMLStreamWriter writer, String namespaceURI, String tag, String value) throws XMLStreamException{
		if (value != null){    		
			writer.writeStartElement(namespaceURI, tag);
			writer.writeCharacters(value);
			writer.writeEndElement();
		} else {
			writer.writeEmptyElement(namespaceURI, tag);
		}
	}
    
	
	/**
	 * Expects the reader on a START_ELEMENT and writes that element with its namespaces,
	 * attributes, text and CDATA; comments, processing instructions and other events are not
	 * copied. Returns after flushing, with the reader on the matching end tag or at the end of
	 * input.
	 */
	public static void copyCurrentElement(XMLStreamReader xsr, XMLStreamWriter writer) throws XMLStreamException {

		// Elements opened and not yet closed; reaching zero on an end tag means the starting
		// element is complete.
		int branchLevel = 0;
		int token = xsr.getEventType();
		while (true){    		

			switch (token) {
			case XMLStreamConstants.START_ELEMENT:
				String tagPrefix = xsr.getPrefix();
				String tagUri = xsr.getNamespaceURI();
				writer.writeStartElement(tagPrefix, xsr.getLocalName(), tagUri);
					
				int namespaceCount = xsr.getNamespaceCount();
				for (int i=0; i < namespaceCount; i++){
					String prefix = xsr.getNamespacePrefix(i);
					String uri = xsr.getNamespaceURI(i);

					// setPrefix binds the prefix in the writer's namespace context so the lookups
					// below see it; a null prefix here is a default namespace declaration.
					if (prefix != null)
						writer.setPrefix(prefix, uri);
					writer.writeNamespace(prefix, uri);
				}

				// Declares the element's own prefix only when neither the copied declarations nor
				// an ancestor already bound it.
				if (tagPrefix != null && tagUri != null){
					if (writer.getNamespaceContext().getNamespaceURI(tagPrefix) == null){
						writer.setPrefix(tagPrefix, tagUri);
						writer.writeNamespace(tagPrefix, tagUri); 
					}
				}

				int attributeCount = xsr.getAttributeCount();
				for(int i=0; i < attributeCount; i++){
					String attributePrefix = xsr.getAttributePrefix(i);
					String attributeUri = xsr.getAttributeNamespace(i);

					if (attributePrefix != null){
						//Declare attribute prefixes unknown to the writer, except the reserved "xml" prefix
						if (writer.getNamespaceContext().getNamespaceURI(attributePrefix) == null &&
							!"xml".equals(attributePrefix) ){
							writer.setPrefix(attributePrefix, attributeUri);
							writer.writeNamespace(attributePrefix, attributeUri); 
						}
					}					

					writer.writeAttribute(attributePrefix, attributeUri, xsr.getAttributeLocalName(i), xsr.getAttributeValue(i));
				}
				branchLevel += 1;
				break;
			case XMLStreamConstants.END_ELEMENT:    				
				writer.writeEndElement();
				if ((branchLevel -= 1) == 0) {
					writer.flush();
					return;
				}
				break;
			case XMLStreamConstants.CHARACTERS:
				writer.writeCharacters(xsr.getText());
				break;
			case XMLStreamConstants.CDATA:
				writer.writeCData(xsr.getText());
				break;
			}

			if (xsr.hasNext()) {
				token = xsr.next();
			} else {
				writer.flush();
				return;
			}
		}
	}

	/**
	 * Called with the reader on a parent start tag; each child element is copied whole, text
	 * directly inside the parent is not copied, and the method returns on the parent's end tag.
	 */
	public static void copyChildren(XMLStreamReader xsr, XMLStreamWriter writer) throws XMLStreamException{
		while (xsr.hasNext()) {
			switch (xsr.next()) {
			case XMLStreamConstants.START_ELEMENT: 
				copyCurrentElement(xsr, writer);
				break;
			case XMLStreamConstants.END_ELEMENT: //end of the parent element
				return;	
			}
		}
	}
	

	/**
	 * Returns true on the next start tag at any depth, including a descendant of the current
	 * element, and false when input runs out.
	 */
	public static boolean moveToNextElement(XMLStreamReader xsr) throws XMLStreamException{
		boolean isSuccess = false;
		while (xsr.hasNext()) {
			switch(xsr.next()){
			case XMLStreamConstants.START_ELEMENT: 
				return true;
			}
		}
		return isSuccess;
	}
	
	/**
	 * Finds the first occurrence of path
	 * @param tagPath
	 * @param xsr
	 * @return	true if at start of path else xsr is at last seached start tag location 
	 * @throws XMLStreamException
	 */
	public static boolean moveToElementWithPath(String tagPath, XMLStreamReader xsr) throws XMLStreamException{
		
		PathIterator iterator = new PathIterator(xsr, new String[]{tagPath});
		return iterator.moveToNextPath() != -1;
	}
	
	/**
	 * Finds one of the first occurrence of the paths in tagPaths array
	 * @param tagPaths
	 * @param xsr
	 * @return	on success returns index of TagPaths found error returns -1 and leaves xsr at last seached location 
	 * @throws XMLStreamException
	 */
	public static int moveToElementWithPath(String[] tagPaths, XMLStreamReader xsr) throws XMLStreamException{
		
		PathIterator iterator = new PathIterator(xsr, tagPaths);
		return iterator.moveToNextPath();
	}

	/**
	 * Serializes the current element subtree through a new writer over a StringWriter; the reader
	 * is left on that element's end tag.
	 */
	public static void toString(XMLStreamReader xsr, StringBuffer buffer) throws XMLStreamException{
		StringWriter writer = new StringWriter();
		XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter(writer);

		copyCurrentElement(xsr, xsw);
		buffer.append(writer.getBuffer());
	}
	
	/**
	 * Writes a namespace declaration and then the text, so the writer's start tag must still be
	 * open. For prefix xs, an empty URI and local part string, the URI is patched to the XML
	 * Schema namespace, xmlns:xs is written and the text is xs:string.
	 */
	public static void writeQNameText (XMLStreamWriter writer, QName value) throws XMLStreamException{

		String text;
		String prefix = value.getPrefix();
		if (null != prefix && !"".equals(prefix)) {
			String namespaceURI = value.getNamespaceURI();
			namespaceURI = patchLostNamespace(namespaceURI, prefix); //if not known will be ""
			writer.writeNamespace(prefix, namespaceURI);
			text = prefix + ":" + value.getLocalPart();
		}else{
			text = value.getLocalPart();
		}
		writer.writeCharacters(text);
	}
	
	/**
	 * Splits at the first colon and resolves the prefix through the context. An unresolvable
	 * prefix is dropped: p:x with p unbound gives a QName with local part x and no namespace. Text
	 * without a colon takes the context's default namespace, if any.
	 */
	public static QName toQName(String text, NamespaceContext namespaceContext){
		if (null == text) return null;
		
		int indexOfSeperator = text.indexOf(':');
		String prefix = indexOfSeperator == -1 ? "" : text.substring(0, indexOfSeperator);
		String localPart = indexOfSeperator == -1 ? text : text.substring(indexOfSeperator + 1);
		String namespaceURI = namespaceContext.getNamespaceURI(prefix);
		
		namespaceURI = patchLostNamespace(namespaceURI, prefix); //if not known will be ""
		if (namespaceURI == null || "".equals(namespaceURI)) 
			return new QName(localPart);
		else
			return new QName(namespaceURI, localPart, prefix);
	}
	
	/**
	 * Fills in a URI only when a prefix is present and the URI is null or empty: xsd and xs get
	 * the XML Schema namespace, fragext and cmobj fixed URIs, any other prefix an empty string.
	 * With an empty prefix the input, even null, is returned unchanged.
	 */
	private static String patchLostNamespace(String namespaceURI, String prefix){
		String ns = namespaceURI;
		if (!"".equals(prefix) && (null == ns || "".equals(ns))){
			if ("xsd".equals(prefix) || "xs".equals(prefix)){
				ns = "http://www.w3.org/2001/XMLSchema";
			} else if ("fragext".equals(prefix)){
				ns = "http://developer.norbevia.com/fragments/extensions/1/";
			}else if ("cmobj".equals(prefix)){
				ns = "http://developer.norbevia.com/fragments/extensions/cm/1/";
			}else{
				ns = "";
			}
		}
		return ns;
	}
}
