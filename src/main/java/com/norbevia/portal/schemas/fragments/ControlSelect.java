package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.AnyAttributes;
import com.norbevia.portal.schemas.SerializableList;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Maps a select control: the id, selection and size attributes, extra attributes, and a list of
 * ListGroup children read from item or choices elements.
 */
public class ControlSelect implements IXMLSerializable {
	// listGroup element
	private SerializableList _listGroup;

	/**
	* Gets the value of the listGroup property.
	* 
	* @return
	*     possible object is
	*     {@link ListGroup }
	*     
	*/
	public ListGroup getListGroup(int index) {
		return (ListGroup) _listGroup.get(index);
	}

	/**
	* Sets the value of the listGroup property.
	* 
	* @param value
	*     allowed object is
	*     {@link ListGroup }
	*     
	*/
	public void setListGroup(int index, ListGroup value) {
		_listGroup.set(index, value);
	}
	/**
	* Gets the listGroup list as a serializable object.
	* 
	* @return the list of {@link ListGroup } values
	*/
	public IXMLSerializable getSerializableListGroup() {
		return _listGroup;
	}
	/**
	* Adds a value to the listGroup property.
	* 
	* @param value
	*     allowed object is
	*     {@link ListGroup }
	*     
	*/
	public void addListGroup(ListGroup value) {
		_listGroup.add(value);
	}
	public int getListGroupCount() {
		return _listGroup.size();
	}
	public void clearListGroup() {
		_listGroup.clear();
	}
	

	// id attribute
	private String _id;

	/**
	* Gets the value of the id property.
	* 
	* @return
	*     possible object is
	*     {@link String }
	*     
	*/
	public String getId() {
		return _id;
	}

	/**
	* Sets the value of the id property.
	* 
	* @param value
	*     allowed object is
	*     {@link String }
	*     
	*/
	public void setId(String value) {
		_id = value;
	}

	// anyAttribs attribute
	private AnyAttributes _anyAttribs;

	/**
	* Gets the value of the anyAttribs property.
	* 
	* @return
	*     possible object is
	*     {@link AnyAttributes }
	*     
	*/
	public AnyAttributes getAnyAttribs() {
		return _anyAttribs;
	}

	/**
	* Sets the value of the anyAttribs property.
	* 
	* @param value
	*     allowed object is
	*     {@link AnyAttributes }
	*     
	*/
	public void setAnyAttribs(AnyAttributes value) {
		_anyAttribs = value;
	}

	// selection attribute
	private String _selection;

	/**
	* Gets the value of the selection property.
	* 
	* @return
	*     possible object is
	*     {@link String }
	*     
	*/
	public String getSelection() {
		return _selection;
	}

	/**
	* Sets the value of the selection property.
	* 
	* @param value
	*     allowed object is
	*     {@link String }
	*     
	*/
	public void setSelection(String value) {
		_selection = value;
	}

	// size attribute
	private Integer _size;

	/**
	* Gets the value of the size property.
	* 
	* @return
	*     possible object is
	*     {@link Integer }
	*     
	*/
	public Integer getSize() {
		return _size;
	}

	/**
	* Sets the value of the size property.
	* 
	* @param value
	*     allowed object is
	*     {@link Integer }
	*     
	*/
	public void setSize(Integer value) {
		_size = value;
	}


	public ControlSelect() {
		init();
	}
	
	/**
	 * Replaces the list with a new empty one, so groups added before init are dropped.
	 */
	public void init() {
		_listGroup = new SerializableList("");
		_id = null;
		
		_anyAttribs = new AnyAttributes();
		_selection = null;
		_size = null;
	}

	@Override
	public void read(XMLStreamReader xsr) throws XMLStreamException {
		_id = xsr.getAttributeValue(XMLConstants.DEFAULT_NS_PREFIX, "id");
		
		_anyAttribs.read(xsr, "http://developer.norbevia.com/fragments/1/", false, true);
		_selection = xsr.getAttributeValue(XMLConstants.DEFAULT_NS_PREFIX, "selection");
		// size is parsed as a decimal Integer: "5" gives 5 and an absent attribute gives null.
		// Text such as "five" or "5 " makes Integer.valueOf throw NumberFormatException.
		String sizeString = xsr.getAttributeValue(XMLConstants.DEFAULT_NS_PREFIX, "size");
		_size = (sizeString != null ? Integer.valueOf(sizeString) : null);

		// Returns on the first END_ELEMENT this loop sees. Each ListGroup.read must therefore
		// leave the reader on its own end tag, or this loop stops early.
		while (xsr.hasNext()) {
			switch (xsr.next()) {
				case XMLStreamConstants.START_ELEMENT: // 1
					// Both item and choices become ListGroup entries, kept in one list in document
					// order. read appends without clearing, so reading twice into one instance
					// without init doubles the list.
					if ("item".equals(xsr.getLocalName())) {
						ListGroup elem = new ListGroup();
						elem.read(xsr);
						_listGroup.add(elem);
					} else if ("choices".equals(xsr.getLocalName())) {
						ListGroup elem = new ListGroup();
						elem.read(xsr);
						_listGroup.add(elem);
					} else {
						System.out.println("The element '" + xsr.getName() + "' is unexpected here.");
						StaxUtils.moveToNextSibling(xsr);
						
					}
					break;
				case XMLStreamConstants.END_ELEMENT: // 2
					return;
			}
		}
	}

	@Override
	public void write(XMLStreamWriter xsw) throws XMLStreamException {
		if (_id != null)
			xsw.writeAttribute("id", _id);
		
		if (_anyAttribs != null)
			_anyAttribs.write(xsw);
		
		if (_selection != null)
			xsw.writeAttribute("selection", _selection);
		
		// Written back as plain decimal, so an input of "+5" comes out as "5".
		if (_size != null)
			xsw.writeAttribute("size", _size.toString());
		
		// Children come last because StAX accepts attributes only before the first child element
		// is started.
		if (_listGroup != null)
			_listGroup.write(xsw);
	}
	
	
}
