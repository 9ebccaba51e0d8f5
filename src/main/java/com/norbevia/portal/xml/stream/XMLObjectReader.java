/*
 * Collects the contents of elements found at a set of paths into a map keyed by path, parsing the
 * whole stream once on the first getObject or getObjects call. Paths with a handler from
 * setXMLTypeForPath are read by that handler over an IsolatedXMLStreamReader, others yield their
 * element text, so handlers must be registered before the first lookup.
 */
package com.norbevia.portal.xml.stream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XMLObjectReader {
    
    /**
     * Marks lists built here for repeated matches, keeping them apart from List values a handler
     * may return.
     */
    private static class InternalList extends ArrayList{
		private static final long serialVersionUID = 1L;}
    
    public interface XMLType{
        public Object read(XMLStreamReader xsr) throws XMLStreamException;
    }
    
    public static class MapObject implements XMLType{
        String nameTag, valueTag;
        
        public MapObject(){
            this("name", "value");
        }
        public MapObject(String nameTag, String valueTag){
            this.nameTag = nameTag;
            this.valueTag = valueTag;
        }
        /**
         * Builds a map from name/value pairs two levels below the first start tag: for
         * <entries><entry><name>a</name><value>1</value></entry></entries>, entries and entry
         * raise level to 2, both texts are read, and the end of entry brings level back to 1 and
         * stores a to 1. A missing name or value is stored as null.
         */
        @Override
        public Object read(XMLStreamReader xsr) throws XMLStreamException{
            Map m = new HashMap();
            String name = null;
            String value = null;
           
            int level = 0;
            while(xsr.hasNext()){
                xsr.next();
                if (xsr.isStartElement()){
                    if (level > 1){
                        String localName = xsr.getLocalName();
                        if (nameTag.equals(localName)){
                            // getElementText leaves the reader on this element's end tag, which
                            // the next loop step skips, so these ends never change level.
                            name = xsr.getElementText();
                        } else if (valueTag.equals(localName)){
                            value = xsr.getElementText();
                        }
                    }else{
                        level++;
                    }
                } else if (xsr.isEndElement()){
                    if (--level == 1){
                        m.put(name, value);
                        name = value = null;
                    }
                }
            }
            
            return m;
        }
    }
    
    public static XMLType MAP_TYPE = new MapObject();
    
    
    PathIterator pathIterator;
    String[] pathArray;
    Map values;
    Map xmlTypes; 
    
    boolean isParsed;
    
    public XMLObjectReader(XMLStreamReader xsr, String[] pathArray){
        this.pathArray = pathArray;
        this.pathIterator = new PathIterator(xsr, pathArray);
        this.values = new HashMap();
        
    }
    
    /**
     * Adds a handler for parsing the defined path.
     * @param path
     * @param xmlTypeHandler
     */
    public void setXMLTypeForPath(String path, XMLType xmlTypeHandler ){
        if (xmlTypes == null)
            xmlTypes = new HashMap();
        
        xmlTypes.put(path, xmlTypeHandler);
    }
    
    /**
     * Returns the first value when the path matched several times, and null when it never matched.
     */
    public Object getObject(String path) throws XMLStreamException{
        if (!isParsed){
            parse();
        }
        Object value =  values.get(path);  
        if (value instanceof InternalList){
            return ((List)value).get(0);
        } else {
            return value;
        }
    }

    /**
     * A single value, or null for an unmatched path, is wrapped in a one-element list stored back,
     * so later calls return the same list.
     */
    public List getObjects(String path) throws XMLStreamException{
        if (!isParsed){
            parse();
        }
        Object value =  values.get(path);  
        if (value instanceof InternalList){
            return (List)value;
        } else {
            return addAsList(value, path); 
        }
    }
    
    private List addAsList(Object object, String path){
        List list = new InternalList();
        list.add(object);
        values.put(path, list);
        return list;
    }
    
    private void parse() throws XMLStreamException{
        // Set first, so an exception mid-parse leaves partial values that later calls return
        // without retrying.
        this.isParsed = true;
        int index;
        while ((index = pathIterator.moveToNextPath()) != -1){
            String path = pathArray[index];
            XMLType handler = getHandler(path);
            Object value;
            if (handler != null){
                XMLStreamReader xsr = new IsolatedXMLStreamReader(pathIterator);   
                value = handler.read(xsr);
                
                //drain whatever the handler left unread
                while(xsr.hasNext())
                    xsr.next();
            }else{
                value = pathIterator.getElementText();
            }
            
            // The first match stores the bare value; the second turns it into an InternalList
            // holding both, and later ones append.
            Object previousValue = values.get(path);

            if (previousValue == null){
                values.put(path, value);
            }else if (previousValue instanceof InternalList){
                ((InternalList)previousValue).add(value);
            }else {
                addAsList(previousValue, path).add(value);
            }
        }
    }
    
    private XMLType getHandler(String path){
        if (xmlTypes != null){
            return (XMLType)xmlTypes.get(path);
        }
        return null;
    }

}
