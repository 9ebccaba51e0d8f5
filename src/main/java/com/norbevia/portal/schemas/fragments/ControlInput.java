package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.AnyAttributes;
import com.norbevia.portal.xml.stream.IXMLSerializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * An element carried entirely by attributes: id, size and any others.
 */
public class ControlInput implements IXMLSerializable {

	// field _id
	private java.lang.String _id;

	// field _anyAttribs
	private AnyAttributes _anyAttribs;

	// field _size
	private java.lang.Integer _size;

	/**
	 * Default Constructor.
	 */
	public ControlInput() {
		init();
	}

	/**
	 * Retrieve the value for the _id field.
	 * 
	 * @return java.lang.String
	 */
	public java.lang.String getId() {
		return _id;
	}

	/**
	 * Set the value for the _id field.
	 * 
	 * @param newValue
	 *            value to set _id to.
	 */
	public void setId(java.lang.String newValue) {
		_id = newValue;
	}

	/**
	 * Retrieve the value for the _anyAttribs field.
	 * 
	 * @return AnyAttributes
	 */
	public AnyAttributes getAnyAttribs() {
		return _anyAttribs;
	}

	/**
	 * Set the value for the _anyAttribs field.
	 * 
	 * @param newValue
	 *            value to set _anyAttribs to.
	 */
	public void setAnyAttribs(AnyAttributes newValue) {
		_anyAttribs = newValue;
	}

	/**
	 * Retrieve the value for the _size field.
	 * 
	 * @return java.lang.Integer
	 */
	public java.lang.Integer getSize() {
		return _size;
	}

	/**
	 * Set the value for the _size field.
	 * 
	 * @param newValue
	 *            value to set _size to.
	 */
	public void setSize(java.lang.Integer newValue) {
		_size = newValue;
	}

	/**
	 * Init all fields.
	 */
	public void init() {
		_id = null;
		_anyAttribs = new AnyAttributes();
		_size = null;
	}

	/**
	 * Read all fields.
	 * 
	 * To be called after the reader has been advanced to reference the first element for this new instance.
	 * 
	 * @param xsr
	 *            The reader to read from.
	 * 
	 * @throws XMLStreamException
	 *             "If the XMLStreamReader.next() call throws and exception".
	 */
	@Override
	public void read(XMLStreamReader xsr) throws XMLStreamException {
		_id = xsr.getAttributeValue("", "id");
		// Attributes are all read while the reader is on the start tag, before the nextTag call
		// below.
		_anyAttribs.read(xsr, "http://developer.norbevia.com/fragments/1/", false, true);
		String ssize = xsr.getAttributeValue("", "size");
		// A missing size gives null. Values such as "abc" or "2147483648" throw
		// NumberFormatException.
		_size = ssize != null ? Integer.valueOf(ssize) : null;
		// Moves to the end tag of an element with no children. nextTag throws if it meets
		// non-whitespace text.
		xsr.nextTag();
	}

	/**
	 * Write all fields.
	 * 
	 * @param xsw
	 *            The writer to that will receive our content.
	 * 
	 * @throws XMLStreamException
	 *             "If an I/O exception occurs on the outputstream when writing the generated XML".
	 */
	@Override
	public void write(XMLStreamWriter xsw) throws XMLStreamException {
		if (_id != null) {
			xsw.writeAttribute("id", _id);
		}
		if (_anyAttribs != null) {
			_anyAttribs.write(xsw);
		}
		if (_size != null) {
			xsw.writeAttribute("size", _size.toString());
		}
	}

}
