package com.norbevia.portal.xml.stream;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

/**
 * The Streamr reader wrapper that can seek a path here a path statement is in a linux file system like a xpath representation.
 * Like "/rootElement/childElement/a/b/c..suchLike"
 * <p>
 * The current path is with value with respective to current element start and end statements. i.e at the end of getElement method,
 * it will be on the position before start element.
 * </p>
 * 
 */
public class PathIterator extends StreamReaderDelegate {
    
    private static String[] EMPTY_PATH_ARRAY = new String[] {};
    
    private String[] pathArray;
    /**
     * Slash-joined local names of the open elements, for example "/a/b" inside <a><b>. Namespaces
     * and prefixes are ignored.
     */
    private StringBuffer currentPath;
    
    /**
     * Instantiates a new path iterator.
     * 
     * @see PathIterator#PathIterator(XMLStreamReader, String[])
     */
    public PathIterator(XMLStreamReader reader) {
        this(reader, EMPTY_PATH_ARRAY);
    }

    /**
     * Instantiates a new path iterator.
     * 
     * @param reader
     *      the stax xml reader event iterator.
     * @param pathArray
     *      the paths to seek for.
     */
    public PathIterator(XMLStreamReader reader, String[] pathArray) {
        super(reader);
        this.pathArray = pathArray;
        currentPath = new StringBuffer();
        // If the reader is already on a start element, it is added to the path now, since next()
        // will not report it again.
        if (reader.getEventType() == XMLStreamConstants.START_ELEMENT){
            handleEvent(XMLStreamConstants.START_ELEMENT);
        }
    }
    
    /**
     * @param pathArray the pathArray to set
     */
    public void setPathArray(String[] pathArray) {
        this.pathArray = pathArray;
    }
    
    /**
     * Move to next path.
     * @return
     *      The index of the path array.
     * @throws XMLStreamException
     */
    public int moveToNextPath() throws XMLStreamException {
        return moveToNextPath(pathArray);
    }

    /**
     * Move to next path.
     * 
     * @param pathArray
     *      overridden path array.
     * @return
     *      The index of the pathArray. If no alternative path found it will return -1
     * @throws XMLStreamException
     */
    public int moveToNextPath(String[] pathArray) throws XMLStreamException {
        while(hasNext()){
            int event = next();
            switch(event){
                case XMLStreamConstants.START_ELEMENT:
                    for(int i = 0; i < pathArray.length;i++){
                        // Exact match only, on the first START_ELEMENT whose path equals an entry.
                        // The earlier entry wins when entries repeat, and the reader stays on that
                        // start element.
                        if(pathArray[i].contentEquals(currentPath)){
                            return i;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // -1 means the stream ended without a match, and the reader is then exhausted.
        return -1;
    }
    /**
     * 
     * 
     * @param alternatePath
     * 		the alternate in a Xpath like format
     * @return
     * 		Returns true if the iterator has more events to iterate and a path corresponding to "alternatePath" appended to
     * 		"basePath" or else false
     * 		if there are no other paths left.
     * @throws XMLStreamException
     */
    public boolean moveToNextPath(String alternatePath) throws XMLStreamException {
    	// alternatePath is relative to the current path. For example, "/a" plus "/b/c" seeks
    	// "/a/b/c", so it needs a leading '/'.
    	String absolutePath = currentPath.toString()+alternatePath;
    
        while(hasNext()){
            int event = next();
            switch(event){
                case XMLStreamConstants.START_ELEMENT:
                    if(absolutePath.contentEquals(currentPath)){
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }
    
    /* (non-Javadoc)
     * @see javax.xml.stream.util.StreamReaderDelegate#next()
     */
    @Override
    public int next() throws XMLStreamException {
        return handleEvent(super.next());
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.util.StreamReaderDelegate#getElementText()
     */
    @Override
    public String getElementText() throws XMLStreamException {
        String text = super.getElementText();
        // The wrapped getElementText ends on END_ELEMENT without going through next(), so the
        // segment for the element just closed is removed here.
        currentPath.setLength(currentPath.length() - getLocalName().length() - 1);
        return text;
    }
    
    /* (non-Javadoc)
     * @see javax.xml.stream.util.StreamReaderDelegate#nextTag()
     */
    @Override
    public int nextTag() throws XMLStreamException {
        return handleEvent(super.nextTag());
    }
    
    private int handleEvent(int event) {
        switch (event){
            case XMLStreamConstants.START_ELEMENT :
                currentPath.append('/');
                currentPath.append(getLocalName());
                break;
            case XMLStreamConstants.END_ELEMENT : 
                // Removes '/' and the name. For example, "/a/b" becomes "/a" at </b>, which keeps
                // the path in step when a start element is skipped.
                currentPath.setLength(Math.max(0, currentPath.length() - getLocalName().length() - 1));
                break;
            default:
                break;
        }
        return event;
    }    
}
