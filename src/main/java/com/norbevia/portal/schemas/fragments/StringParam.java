package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.xml.stream.IXMLSerializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * An element whose whole content is text, with an optional name attribute. read throws if the
 * element holds child elements.
 */
public class StringParam implements IXMLSerializable {
  /**
   * The StringParam data members
   */
  private String _value;
  private String _name;
  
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
   * @return the name attribute value
   */
  public String getName() {
    return _name;
  }
  
  /**
   * @param name the name value to set
   */
  public void setName(String name) {
    _name = name;
  }
  
  /**
   * Constructor for an empty StringParam value
   */
  public StringParam() {
    init();
  }
  
  /**
   * Initialize this element to be empty
   */
  public void init() {
    _value = null;
    _name = null;
  }
  
  /**
   * @see com.norbevia.portal.xml.stream.IXMLSerializable#read(XMLStreamReader)
   */
  public void read(XMLStreamReader xsr) throws XMLStreamException {
    // read the attributes
     _name = xsr.getAttributeValue("", "name");

     // read the contents of the element
     _value = xsr.getElementText();

  }
  
  /**
   * @see com.norbevia.portal.xml.stream.IXMLSerializable#write(XMLStreamWriter)
   */
  public void write(XMLStreamWriter x) throws XMLStreamException {

    // write the attributes
      if (_name != null) {
        // Must come before the text, while the start tag the caller opened is still open.
        x.writeAttribute("name", _name);
      }

    // write the contents of the element
      if (_value != null) {
        // The text goes straight into the element the caller opened. A null value gives an empty
        // element, and reading that back yields "" rather than null.
        x.writeCharacters(_value);
      }
      
  }
  
}
