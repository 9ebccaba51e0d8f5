/*
 * Keeps an ordered list of XMLParameter objects whose names may repeat, exposed as a Collection
 * and serialized to and from XML and a URL query-string form. Mutating methods set a modified flag
 * that callers reset with setNotModified; the stream constructor resets it right after reading.
 * read fills the list from a container element of param children, and write emits the same shape
 * under the stored element name, defaulting to "parameters". toString and parse convert to and
 * from name=value pairs joined by '&', with values URL-encoded as UTF-8 and XML parameters marked
 * by a ".xml" suffix.
 */
package com.norbevia.portal.fragment.producer.helpers;

import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * represents a name value pairs; Name is the name of the parameter and Value is its value.
 *
 */
@SuppressWarnings({"unchecked"})
public class XMLParameters implements Collection, IXMLSerializable {
	// Insertion order is kept and names may repeat, so lookups by name return the first match.
	private List params = new ArrayList();
    // When true, read appends to the existing parameters instead of clearing them first.
    private boolean isMerge;
    private boolean isModified;
    // Element name taken from the last read and reused as the wrapper name in write.
    private String name;
	
    public XMLParameters(XMLStreamReader xsr) throws XMLStreamException {
        read(xsr);
        // Needed because read adds parameters through add, which marks the collection modified.
        setNotModified();
    }
    
    public XMLParameters(String name) {
        this(name, false);
    }

    public XMLParameters(String name, boolean merge) {
        isMerge = merge;
        this.name = name;
    }
	
    // Replaces every parameter with this name by a single new one appended at the end; e.g. a=1,
    // b=2, a=3 after setParameter("a","9") becomes b=2, a=9.
    public XMLParameter setParameter(String name, String value) {
        Iterator it = params.iterator();
        while (it.hasNext()) {
           XMLParameter nvp = (XMLParameter) it.next();
           if (nvp.getName().equals(name)) {
               it.remove();
           }
        }
        return addParameter(name, value);
    }
    
    public XMLParameter addParameter(String name, String value) {
        setModified();
        XMLParameter p = new XMLParameter(name, value);
        params.add(p);
        return p;
    }
	
	// Removes only the first parameter with this name, and marks the collection modified even when
	// nothing matches.
	public boolean remove(String name) {
        setModified();
		XMLParameter nvp = getXMLParameter(name);
		if (nvp != null) {
			params.remove(nvp);
			return true;
		}
		return false;
	}

    public String getValue(String name) {
        XMLParameter nvp = getXMLParameter(name);
        if (nvp != null) {
            return nvp.getValue();
        }
        return null;
    }
    
    // Collects the value of each parameter with the name, in list order; an unknown name gives an
    // empty array.
    public String[] getValues(String name) {
        List values = new ArrayList();
        Iterator it = params.iterator();
        while (it.hasNext()) {
           XMLParameter nvp = (XMLParameter) it.next();
           if (nvp.getName().equals(name)) {
               values.add(nvp.getValue());
           }
        }
        return (String[])values.toArray(new String[values.size()]);
    }

    public XMLParameter getXMLParameter(String name) {
        Iterator it = params.iterator();
        while (it.hasNext()) {
           XMLParameter nvp = (XMLParameter) it.next();
           if (nvp.getName().equals(name)) {
               return nvp;
           }
        }
        return null;
    }
    
	public int size() {		
		return params.size();
	}

	public void clear() {
        setModified();
		params.clear();
	}

	public boolean isEmpty() {
		return params.isEmpty();
	}

	public Object[] toArray() {
		return params.toArray();
	}
	
	// Accepts a single XMLParameter, or flattens another XMLParameters into this list; any other
	// object is refused with false.
	public boolean add(Object o) {
        setModified();
        if (o instanceof XMLParameter) {
            return params.add(o);
        } else if (o instanceof XMLParameters) {
            return params.addAll((XMLParameters)o);
        }
		return false;
	}

	public boolean contains(Object o) {
        if (o instanceof XMLParameter) {
            return params.contains(o);
        }
		return false;
	}
	
	// Removal goes by name, so it drops the first parameter sharing the given one's name, not
	// necessarily the same instance.
	public boolean remove(Object o) {
        setModified();
        if (o instanceof XMLParameter) {
            return remove(((XMLParameter)o).getName());
        }
		return false;
	}

	public boolean addAll(Collection c) {
        setModified();
        // The whole collection is passed to add, so only an XMLParameters argument adds entries;
        // other collections return false.
        return add(c);
	}

	public boolean containsAll(Collection c) {
		return params.containsAll(c);
	}

	public boolean removeAll(Collection c) {
        setModified();
		return params.removeAll(c);
	}

	public boolean retainAll(Collection c) {
        setModified();
		return params.retainAll(c);
	}

	public Iterator iterator() {
		return params.iterator();
	}

	public Object[] toArray(Object[] a) {		
		return params.toArray(a);
	}	
	
	// Each entry is wrapped here in a param element because XMLParameter.write emits only the name
	// attribute and content; the writer is flushed after the closing tag.
	public void write(XMLStreamWriter xsw) throws XMLStreamException {
		xsw.writeStartElement((name!=null)?name:"parameters");
        Iterator it = iterator();
        while (it.hasNext()) {
            xsw.writeStartElement("param");
            ((XMLParameter)it.next()).write(xsw);
            xsw.writeEndElement();
        }
		xsw.writeEndElement();
        xsw.flush();
	}

	public void read(XMLStreamReader xsr) throws XMLStreamException {
		// If the reader is not on a start element it first advances to the next one, whose local
		// name becomes this list's name.
		if (!xsr.isStartElement()) {
			StaxUtils.moveToNextElement(xsr);
		}
        name = xsr.getLocalName();
        if (!isMerge) {
            clear();
        }
        String localName;
        // Counts open elements below the container; since each param is consumed through its end
        // tag, the container's own end tag drops level to zero or below and ends reading,
        // including an empty container, where it goes from 0 to -1.
        int level = 0;
        while (xsr.hasNext()) {
        	int event = xsr.next();
            IXMLSerializable object;
            switch (event) {
                case XMLStreamConstants.START_ELEMENT :
                    localName = xsr.getLocalName();							
                    if ("param".equals(localName)) {
                        // The XMLParameter constructor reads through the param's end tag, so those
                        // end tags never reach this loop.
                        object = new XMLParameter(xsr);
                        this.add(object);
                        if (level == 0) level = 1;
                    } else level++;
                    break;
                case XMLStreamConstants.END_ELEMENT :
		        	if(--level <=0) return;	// end of this (default) array
                    localName = xsr.getLocalName();
                    break;
            }
		}
	}
    
    public boolean isModified() {
        return isModified;
    }
    
    public void setNotModified() {
        this.isModified = false;
    }
    
    private void setModified() {
        if (!this.isModified) {
            this.isModified = true;            
        }
    }	
    
    // Output is name=value pairs joined by '&'; a null value gives just "name=", and XML
    // parameters get their ".xml" suffix back so parse restores them.
    public String toString() {
        StringBuffer sb = new StringBuffer();
        Iterator it = params.iterator();
        boolean more = false;
        while (it.hasNext()) {
            XMLParameter nvp = (XMLParameter)it.next();
            String value = nvp.getValue();
            if (more) {
                sb.append('&');
            }
            sb.append(nvp.getName());
            if (nvp.isXML()){
            	sb.append(".xml");
            }
            sb.append('=');
            if (value != null) {
                sb.append(EncodingUtils.urlencode(value, "UTF-8", true));				
            }
            more = true;
        }
        return sb.toString();
    }
    
    // Splits on each '&' in turn, so "a=1&b" gives a with decoded value "1" and b with a null
    // value; names are not URL-decoded, and the result has no element name and is marked modified.
    public static XMLParameters parse(String params) {
        XMLParameters parameters = new XMLParameters(null, false);
        for (int i = params.indexOf('&'); i >= 0; i = params.indexOf('&')) {
            String temp = params.substring(0, i);
            parseNameValue(parameters, temp);
            params = params.substring(i + 1);
        }
        parseNameValue(parameters, params);
        return parameters;
    }
    
    private static void parseNameValue(XMLParameters parameters, String namesValues) {
        int p = namesValues.indexOf('=');
        if (p >= 0) {
            // The name goes through XMLParameter.setName, so a ".xml" suffix here marks the value
            // as base64 XML again.
            parameters.addParameter(namesValues.substring(0, p), EncodingUtils.urldecode(namesValues.substring(p + 1), "UTF-8"));
        } else {
            parameters.addParameter(namesValues, (String)null);
        }
    }
}
