package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.SerializableList;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

/**
 * A list of resources and extensions with no attributes of its own.
 */
public class ResourceList implements IXMLSerializable {
  /**
   * The ResourceList data members
   */
  private SerializableList _resources;
  private SerializableList _extensions;
  
  /**
   * @return the resource at the given index
   */
  public Resource getResources(int index) {
    return (Resource)_resources.get(index);
  }
  
  /**
   * sets the _resources element for the given index
   */
  public void setResources(int index, Resource resources) {
    _resources.set(index, resources);
  }
  
  /**
   * @return the list of all _resources elements
   */
  public IXMLSerializable getSerializableResources() {
    return _resources;
  }
  
  /**
   * @param resources the resources(optional) value to add to the list
   */
  public void addResources(Resource resources) {
    _resources.add(resources);
  }
  
  /**
   * @return the count of _resources elements
   */
  public int getResourcesCount() {
    return _resources.size();
  }
  
  /**
   * clears all _resources elements
   */
  public void clearResources() {
    _resources.clear();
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
   * @param extensions the extensions(optional) value to add to the list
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
   * Constructor for an empty ResourceList value
   */
  public ResourceList() {
    init();
  }
  
  /**
   * Initialize this element to be empty
   */
  public void init() {
    // New lists replace the old ones, so references taken earlier from getSerializableResources or
    // getSerializableExtensions are detached from this instance.
    _resources = new SerializableList("resources");
    _extensions = new SerializableList("extensions");
  }
  
  /**
   * @see com.norbevia.portal.xml.stream.IXMLSerializable#read(XMLStreamReader)
   */
  public void read(XMLStreamReader xsr) throws XMLStreamException {

      // read the contents of the element
      while (xsr.hasNext())
      {
        // There are no attributes, so reading starts at once. Entries are appended to whatever the
        // lists already hold.
        int event = xsr.next();
        switch (event){
          case XMLEvent.START_ELEMENT:
            if ("resources".equals(xsr.getLocalName())) {
              Resource resource = new Resource();
              // Resource.read leaves the cursor on that resource's END_ELEMENT. The next call to
              // next moves past it, so it is not mistaken for this list's end.
              resource.read(xsr);
              _resources.add(resource);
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
          // The first END_ELEMENT at this level is the list's own closing tag.
          return;
        }
      }

  }
  
  /**
   * @see com.norbevia.portal.xml.stream.IXMLSerializable#write(XMLStreamWriter)
   */
  public void write(XMLStreamWriter x) throws XMLStreamException {
    // write the contents of the element
      if (_resources != null)
        _resources.write(x);
      // Both lists are only ever assigned in init, so they are never null here. All resources are
      // written before all extensions, whatever their order in the input.
      if (_extensions != null)
        _extensions.write(x);
      
  }
  
}
