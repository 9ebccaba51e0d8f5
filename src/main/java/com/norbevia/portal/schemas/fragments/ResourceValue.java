package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.SerializableList;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

/**
 * One value string with an optional xml:lang attribute and any number of extension children.
 */
public class ResourceValue implements IXMLSerializable {
  /**
   * The resourceValue data members
   */
  private String _value;
  private SerializableList _extension;
  private String _lang;
  
  /**
   * @return the value of value
   */
  public String getValue() {
    return _value;
  }
  
  /**
   * @param value the value value to set
   */
  public void setValue(String value) {
    _value = value;
  }
  
  /**
   * @return the extension at the given index
   */
  public Extension getExtension(int index) {
    return (Extension)_extension.get(index);
  }
  
  /**
   * sets the _extension element for the given index
   */
  public void setExtension(int index, Extension extension) {
    _extension.set(index, extension);
  }
  
  /**
   * @return the list of all _extension elements
   */
  public IXMLSerializable getSerializableExtension() {
    return _extension;
  }
  
  /**
   * @param extension the extension(optional) value to add to the list
   */
  public void addExtension(Extension extension) {
    _extension.add(extension);
  }
  
  /**
   * @return the count of _extension elements
   */
  public int getExtensionCount() {
    return _extension.size();
  }
  
  /**
   * clears all _extension elements
   */
  public void clearExtension() {
    _extension.clear();
  }
  
  /**
   * @return the lang(optional) property or null
   */
  public String getLang() {
    return _lang;
  }
  
  /**
   * @param lang the lang value to set
   */
  public void setLang(String lang) {
    _lang = lang;
  }
  
  /**
   * Constructor for an empty ResourceValue value
   */
  public ResourceValue() {
    init();
  }
  
  /**
   * Initialize this element to be empty
   */
  public void init() {
    _value = null;
    _extension = new SerializableList("extension");
    _lang = null;
  }
  
  /**
   * @see com.norbevia.portal.xml.stream.IXMLSerializable#read(XMLStreamReader)
   */
  public void read(XMLStreamReader xsr) throws XMLStreamException {

      // read the attributes
      _lang = xsr.getAttributeValue(XMLConstants.XML_NS_URI, "lang");
      
      // read the contents of the element
      while (xsr.hasNext())
      {
        int event = xsr.next();
        switch (event){
          case XMLEvent.START_ELEMENT:
            if ("value".equals(xsr.getLocalName())) {
              // getElementText leaves the cursor on the value's END_ELEMENT, which the next call
              // to next skips, so it is not taken for this element's end. It throws if value holds
              // child elements. A second value replaces the first.
              _value = xsr.getElementText();
            }
            else if ("extension".equals(xsr.getLocalName())) {
              Extension extension = new Extension();
              extension.read(xsr);
              // Extensions accumulate in input order and are not cleared by read.
              _extension.add(extension);
              } 
            else {
                  // an unexpected element is reported and skipped
                  System.out.println("The element '" + xsr.getName() +
                      "' is unexpected here.");
                  System.out.println("TODO: unknown element: " + xsr.getName());
                  StaxUtils.moveToNextSibling(xsr);
              }
        break;
          case XMLEvent.END_ELEMENT:
            return;
          }
      }

  }
  
  /**
   * @see com.norbevia.portal.xml.stream.IXMLSerializable#write(XMLStreamWriter)
   */
  public void write(XMLStreamWriter x) throws XMLStreamException {

  	// write the attributes
      if (_lang != null) {
          // The xml prefix is bound to the XML namespace by definition, so no namespace
          // declaration is needed. read finds the attribute by that same namespace URI; a plain
          // unprefixed lang attribute is not picked up.
          x.writeAttribute("xml", XMLConstants.XML_NS_URI, "lang", _lang);
      	}
        
    // write the contents of the element
      	if (_value != null)
      	  StaxUtils.writeTextElement(x, "value", _value);
      // The value always goes out before the extensions, whatever their order in the input.
      if (_extension != null)
        _extension.write(x);
      
  }
  
}
