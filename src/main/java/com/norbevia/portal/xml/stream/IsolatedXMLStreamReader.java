package com.norbevia.portal.xml.stream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

/**
 * This class limits a {@link XMLStreamReader} to the current element (and it's descendants). <br/>
 * 
 * The event order of the {@link IsolatedXMLStreamReader} limits it self to the {@link StartDocument}
 * event of the start element. Then it will return event one by one for each event call. When it hits 
 * corresponding {@link EndElement} of the start element, it will return {@link EndDocument} event.<br/><br/>
 * 
 * Event Order: {@link StartDocument} -> {@link StartElement} ... {@link EndElement} -> {@link EndDocument}
 */
public class IsolatedXMLStreamReader extends StreamReaderDelegate {

    // Indicates the MODE of the IsolatedXMLStreamReader.
    // 0 => Start Document event
    // 1 to n => Inside the start element.
    // -1 => End Document event.
    private int level = 0;
    
    public IsolatedXMLStreamReader(XMLStreamReader reader) {
        super(reader);
    }
    
    @Override
    public int getEventType() {
        // Before the first next() the wrapped reader already sits on the start element, but this
        // view reports START_DOCUMENT.
        if (level == 0) return START_DOCUMENT; else return super.getEventType();
    }
    
    @Override
    public boolean hasNext() throws XMLStreamException {
        // Levels 0 and -1 still have one synthetic step left: the start element or END_DOCUMENT.
        // Below -1 nothing remains.
        if (level == 0 || level == -1) return true;
        if (level > 0) return super.hasNext(); else return false;
    }
    
    @Override
    public int next() throws XMLStreamException {
        if (level == 0) { // start document event
            level++;
            // Level is already 1, so this reads the wrapped reader's event. The wrapped reader is
            // not advanced, so the first next() returns the element it was already on.
            int event = getEventType();
            if (START_ELEMENT == event) return event;// for the first event it is XMLStreamReader.START_ELEMENT element
            throw new XMLStreamException("The initial iterator position must be at START_ELEMENT");
        } else {
            if (level == -1){ // end document; any further call finds no more events.
                level--;
                return END_DOCUMENT;
            }
            if (hasNext()) {
                int event = super.next();
                switch (event) {
                case START_ELEMENT:
                    level++;
                    break;
                case END_ELEMENT:
                    level--;
                    // Closing the isolated element switches to -1, so the next call reports
                    // END_DOCUMENT instead of reading past the element.
                    if(level == 0) level = -1;
                    break;
                default:
                    break;
                }
                return event;
            } else {
                throw new XMLStreamException("There are no more events");
            }
        }
    }
    
    /*
     * Reading the element text moves past the current element's end, so the level drops by one
     * (to -1 when that element is the isolated element).
     */
    @Override
    public String getElementText() throws XMLStreamException {
        level--;
        if(level == 0) level = -1;
        return super.getElementText();
    }
    
    @Override
    public int nextTag() throws XMLStreamException {
        // On the first call at a start element, returns that element without advancing, in the
        // same way as next().
        if (level == 0 && getParent().isStartElement()) {
            level += 1;
            return START_ELEMENT;
        } else {
	        int next = super.nextTag();
	        if(next == START_ELEMENT){
	            level ++;
	        } else if (next == END_ELEMENT){
	            level --;
	            if(level == 0) level = -1;
	        }
	        return next;
        }
    }
    
}
