/*
 * Wraps a StAX reader and copies the first element whose local name equals recordedElement,
 * together with its whole subtree, into a string while the caller pulls events. The copy is made
 * through next, nextTag or getElementText. Events are rewritten through a writer from
 * XMLStreamFactory into a StringWriter. The level counter tracks depth inside the copied element;
 * when it drops back to zero, recording stops and the writer is flushed. isInit is never reset, so
 * no later match starts a second recording. getRecordedString returns the captured XML, or an
 * empty string if no match was seen.
 */
package com.norbevia.portal.xml.stream;

import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.util.StreamReaderDelegate;

/**
 * XMLStreamReader event recorder.
 */
public class XMLStreamReaderRecorder extends StreamReaderDelegate {

    /**
     * This is only the StringWriter's starting capacity; the buffer grows as needed.
     */
    private static final int HEADER_SIZE = 16384;    
    private XMLStreamWriter writer;
    private StringWriter recordStream;    
    /**
     * isStartRecording is true from the matching start tag to its end tag. isInit stays true after
     * the first match and blocks any later match.
     */
    private boolean isStartRecording = false;
    private boolean isInit = false;
    
    /**
     * These are scratch fields, overwritten for each recorded START_ELEMENT and attribute.
     */
    private String _prefix;
    private String _namespace;
    private String _nsPrefix;
    private String _nsURI;
    private String _attPrefix;
    private String _attNamespace;
    private int _attrCount;    
    
    
    /**
     * Depth inside the recorded element. For <a><b/></a> it goes 1, 2, 1, 0, and recording stops
     * at 0.
     */
    private int level = 0;
    private String  recordedElement;
    
    public XMLStreamReaderRecorder(String recordedElement, XMLStreamReader reader) {
        super(reader);    
        this.recordedElement = recordedElement;        
    }
        
    public int next()  throws XMLStreamException 
    {
    	// save runs after super.next, so the getters it calls already describe the new event.
    	int event = super.next();
        save(event);
        return event;   
    }
       
    public int nextTag() throws XMLStreamException {
    	// The delegate's nextTag skips whitespace and comments itself, so those skipped events
    	// never reach save; only the returned tag is recorded.
    	int event = super.nextTag();
        save(event);
        return event;    	
    }    
    
    private void save(int event) 
    throws XMLStreamException {
        
        if(isStartRecording) {
            switch(event) {
                case XMLStreamReader.START_ELEMENT:
                    _prefix = getPrefix();
                    _namespace = getNamespaceURI();
                    writer.writeStartElement(_prefix, getLocalName(), _namespace);
                    int namspaceCount = getNamespaceCount();
                    // The element's own declarations are copied first. A prefixed binding is also
                    // set on the writer so later context lookups find it. A null (default) prefix
                    // is written but not bound.
                    for(int i=0; i< namspaceCount; i++) {
                        _nsPrefix = getNamespacePrefix(i);
                        _nsURI = getNamespaceURI(i);
                        if( _nsPrefix != null)
                            writer.setPrefix(_nsPrefix, _nsURI);
                        writer.writeNamespace(_nsPrefix, _nsURI);
                    }
                    // This check comes after the loop above, so a prefix this element declares
                    // itself is already known and is not declared twice.
                    if(_prefix != null && _namespace != null) {      
                        // Declare the element prefix if the writer does not know it yet.
                        if(writer.getNamespaceContext().getNamespaceURI(_prefix) == null) {                                                
                            writer.setPrefix(_prefix, _namespace);
                            writer.writeNamespace(_prefix, _namespace);
                        }
                    }      
                    _attrCount = getAttributeCount();
                    for(int i=0; i<_attrCount ; i++) {
                        _attPrefix = getAttributePrefix(i);
                        _attNamespace = getAttributeNamespace(i);
                        // Likewise declare unknown attribute prefixes.
                        if( _attPrefix != null && writer.getNamespaceContext().getNamespaceURI(_attPrefix) == null) {                            
                            writer.setPrefix(_attPrefix, _attNamespace);      
                            writer.writeNamespace(_attPrefix, _attNamespace);
                        }
                        // The attribute is written only after any declaration it needs has been
                        // emitted.
                        writer.writeAttribute(_attPrefix, _attNamespace, getAttributeLocalName(i), getAttributeValue(i));
                    }				
                    level++;
                    break;
                case XMLStreamReader.END_ELEMENT:
                    writer.writeEndElement();
                    level--;
                    // Level 0 means the matched element itself has closed. The flush makes the
                    // full subtree visible to getRecordedString.
                    if(level == 0) {
                        stopRecording();
                        writer.flush();
                        return;
                    }
                    break;
                case XMLStreamReader.CDATA:
                    writer.writeCData(getText());
                    break;
                case XMLStreamReader.CHARACTERS:
                    writer.writeCharacters(getText());
                    break;    
                // Comments, processing instructions, whitespace-only SPACE events and other event
                // types are not copied.
                default:
                	break;
            }
        }
        else {
            if(event == XMLStreamReader.START_ELEMENT) {
                // The match uses the local name only, so an element with that name in any
                // namespace starts recording.
                if(!isInit
                   && recordedElement.equals(getLocalName())) 
                    startRecording();
            }
        }    	
    }   
        
    /**
     * The buffer and writer are created lazily, at the first match.
     */
    private void initialize() throws XMLStreamException {
        recordStream = new StringWriter(HEADER_SIZE);            
        writer = XMLStreamFactory.createXMLStreamWriter(recordStream);    
    	isInit = true;
    }
    
    private void startRecording()
    throws XMLStreamException {
    	if(!isInit) 
            initialize();
        isStartRecording = true;    	
        // Replays the current START_ELEMENT now that recording is on. This writes the matched
        // start tag and sets level to 1.
        save(getEventType());
    }
    
    private void stopRecording() { isStartRecording = false; }
    
    
    /**
     * The delegate reads the text and the END_ELEMENT internally without going through next, so
     * this override writes the text and the end tag itself to keep level in step. Text that was
     * CDATA in the input is written as plain characters.
     */
    public String getElementText() throws XMLStreamException {
    
        String text = super.getElementText();
        
        if(isStartRecording) {
            writer.writeCharacters(text);        
            writer.writeEndElement();
            level--;
            if(level == 0) {
                stopRecording();
                writer.flush();
            }
        }
        return text;
    }
    
    public String getRecordedString() {    
        // While recording is still in progress this can return partial output; the writer is
        // flushed only when level returns to 0.
        return (recordStream != null ) ? recordStream.toString() : "";
    }

}
