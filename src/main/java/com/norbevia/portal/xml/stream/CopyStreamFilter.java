/*
 * Mirrors each event a filtered StAX reader reaches onto an XMLStreamWriter and lets every event
 * through, so a filtered reader doubles as a copier. Element names, namespace declarations,
 * attributes, text, CDATA and document boundaries are written; other event types, such as
 * comments, are accepted but not written. A write failure does not stop reading: it only sets the
 * error flag, which callers must check through isError once reading ends.
 */
package com.norbevia.portal.xml.stream;

import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Stream filter that copies every event it sees to the given writer and accepts all events.
 */
public class CopyStreamFilter implements StreamFilter {
	
	private XMLStreamWriter writer;
	/**
	 * Becomes true on the first failed write and is never cleared, so one failure marks the whole
	 * copy.
	 */
	boolean isError;
	
	public CopyStreamFilter(XMLStreamWriter writer){
		this.writer = writer;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.StreamFilter#accept(javax.xml.stream.XMLStreamReader)
	 */
	@Override
	public boolean accept(XMLStreamReader reader) {
        int event;
		try {
			event = reader.getEventType();
		
	        switch(event){
	        case XMLStreamReader.START_ELEMENT:{
	            String prefix = reader.getPrefix();
	            String namespace = reader.getNamespaceURI();
	            writer.writeStartElement(prefix, reader.getLocalName(), namespace);
	
	            //ns
	            int namspaceCount = reader.getNamespaceCount();
	            for(int i = 0; i < namspaceCount; i++){
	            	String nsPrefix = reader.getNamespacePrefix(i);
	            	String nsURI = reader.getNamespaceURI(i);
	            	// A declaration with a null prefix is still written but is not bound in the
	            	// writer's namespace context.
	            	if(nsPrefix != null)
	            		writer.setPrefix(nsPrefix, nsURI);
	            	writer.writeNamespace(nsPrefix, nsURI);
	            }
	            // If the element's own prefix is not yet bound in the writer, it is bound and
	            // declared here so the start tag's prefix has a declaration; the same check is
	            // repeated for each attribute prefix below.
	            if(prefix != null && namespace != null && writer.getNamespaceContext().getNamespaceURI(prefix) == null){
	            	writer.setPrefix(prefix, namespace);
	            	writer.writeNamespace(prefix, namespace);
	            }
	            
	            //att
	            int attrCount = reader.getAttributeCount();
	            for(int i = 0; i < attrCount; i++){
	            	String attPrefix  = reader.getAttributePrefix(i);
	            	String attNamespace = reader.getAttributeNamespace(i);
	            	if(attPrefix != null && writer.getNamespaceContext().getNamespaceURI(attPrefix) == null){
	            		writer.setPrefix(attPrefix, attNamespace);
		            	writer.writeNamespace(attPrefix, attNamespace);
	            	}
	            	writer.writeAttribute(attPrefix, attNamespace, reader.getAttributeLocalName(i), reader.getAttributeValue(i));
	            }
	            break;
	        }case XMLStreamReader.END_ELEMENT:{
	            writer.writeEndElement();
	            break;
	        }case XMLStreamReader.CHARACTERS: {
	            writer.writeCharacters(reader.getText());
	            break;
	        }case XMLStreamReader.START_DOCUMENT: {
	            writer.writeStartDocument();
	            break;
	        }case XMLStreamReader.END_DOCUMENT: {
	            writer.writeEndDocument();
	            // Flushing at document end pushes any buffered output once the whole copy has been
	            // written.
	            writer.flush();
	            break;
	        }case XMLStreamReader.CDATA:{
	            writer.writeCData(reader.getText());
	            break;
	        }
	        default:
	            break;
	        }
        } catch (XMLStreamException e) {
        	isError=true;
        }
        return true;
    }

	/**
	 * @return the isError
	 */
	public boolean isError() {
		return isError;
	}

}
