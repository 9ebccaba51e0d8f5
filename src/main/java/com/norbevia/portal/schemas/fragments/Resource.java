package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.SerializableList;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

/**
 * A named resource whose repeating values and extensions children are kept in separate lists.
 */
public class Resource implements IXMLSerializable {
  /**
   * The resource data members
   */
  private SerializableList _values;
  private SerializableList _extensions;
  private String _name;
  
  /**
   * @return the value at the given index
   */
  public ResourceValue getValues(int index) {
    // This class only ever stores ResourceValue objects in this list, so the cast holds.
    return (ResourceValue)_values.get(index);
  }
  
  /**
   * sets the _values element for the given index
   */
  public void setValues(int index, ResourceValue values) {
    _values.set(index, values);
  }
  
  /**
   * @return the list of all _values elements
   */
  public IXMLSerializable getSerializableValues() {
    return _values;
  }
  
  /**
   * @param values the value to add to the list
   */
  public void addValues(ResourceValue values) {
    _values.add(values);
  }
  
  /**
   * @return the count of _values elements
   */
  public int getValuesCount() {
    return _values.size();
  }
  
  /**
   * clears all _values elements
   */
  public void clearValues() {
    _values.clear();
  }
  
  /**
   * @return the extension at the given index
   */
  public Extension getExtensions(int index) {
    return (Extension)_extensions.get(index);
  }
  
  /**
   * sets the _extensions element for the given index
   */
  public void setExtensions(int index, Extension extensions) {
    _extensions.set(index, extensions);
  }
  
  /**
   * @return the list of all _extensions elements
   */
  public IXMLSerializable getSerializableExtensions() {
    return _extensions;
  }
  
  /**
   * @param extensions the extension(optional) value to add to the list
   */
  public void addExtensions(Extension extensions) {
    _extensions.add(extensions);
  }
  
  /**
   * @return the count of _extensions elements
   */
  public int getExtensionsCount() {
    return _extensions.size();
  }
  
  /**
   * clears all _extensions elements
   */
  public void clearExtensions() {
    _extensions.clear();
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
   * Constructor for an empty Resource value
   */
  public Resource() {
    init();
  }
  
  /**
   * Initialize this element to be empty
   */
  public void init() {
    // The list names match the element names read looks for. New lists are made here, so a list
    // obtained earlier through getSerializableValues or getSerializableExtensions is no longer
    // this instance's list after init.
    _values = new SerializableList("values");
    _extensions = new SerializableList("extensions");
    _name = null;
  }
  
  /**
   * @see com.norbevia.portal.xml.stream.IXMLSerializable#read(XMLStreamReader)
   */
  public void read(XMLStreamReader xsr) throws XMLStreamException {
        
      // read the attributes
      _name = xsr.getAttributeValue("", "name");

      // read the contents of the element
      while (xsr.hasNext())
      {
          // read appends to the lists and never clears them. Call init before reusing an instance,
          // or earlier entries stay and are written again.
          int event = xsr.next();
          switch (event){
            case XMLEvent.START_ELEMENT:
              // Values and extensions may interleave in the input. Each list keeps the order of
              // its own elements, but write puts all values before all extensions.
              if ("values".equals(xsr.getLocalName())) {
                ResourceValue resourceValue = new ResourceValue();
                resourceValue.read(xsr);
                _values.add(resourceValue);
              } 
              else if ("extensions".equals(xsr.getLocalName())) {
                Extension extension = new Extension();
                extension.read(xsr);
                _extensions.add(extension);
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
            // Each child read stops on its own end tag, so the first END_ELEMENT here is the
            // resource's own.
            return;
          }
      }

  }
  
  /**
   * @see com.norbevia.portal.xml.stream.IXMLSerializable#write(XMLStreamWriter)
   */
  public void write(XMLStreamWriter x) throws XMLStreamException {

  	// write the attributes
      if (_name != null) {
          // Written before the lists, since an attribute is only accepted while the start tag is
          // still open.
          x.writeAttribute("name", _name);
      	}
        
    // write the contents of the element
      if (_values != null)
        _values.write(x);
      if (_extensions != null)
        _extensions.write(x);
      
  }
  
}
