package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.xml.stream.IXMLSerializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Used to represent an element of XSD.base64Binary. It provides methods to read and write it.
 * 
 * The binary data is stored as an array of byte. It is decoded from the base64Binary text on read and encoded into
 * the base64Binary format on write.
 */
public class Binary implements IXMLSerializable {

	// field _value
	private byte[] _value;

	/**
	 * Default Constructor.
	 */
	public Binary() {
		init();
	}

	/**
	 * Retrieve the value for the _value field.
	 * 
	 * @return byte[]
	 */
	public byte[] getValue() {
		return _value;
	}

	/**
	 * Set the value for the _value field.
	 * 
	 * @param newValue
	 *            value to set _value to.
	 */
	public void setValue(byte[] newValue) {
		// Stores the array reference, so later changes to the caller's array show up on write.
		_value = newValue;
	}

	/**
	 * Init all fields.
	 */
	public void init() {
		_value = null;
	}

	/**
	 * Read data.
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
		// getElementText leaves the reader on this element's end tag. It throws if a child element
		// appears inside the text.
		_value = EncodingUtils.base64decode(xsr.getElementText(), false);
	}

	/**
	 * Write data.
	 * 
	 * @param xsw
	 *            The writer to that will receive our content.
	 * 
	 * @throws XMLStreamException
	 *             "If an I/O exception occurs on the outputstream when writing the generated XML".
	 */
	@Override
	public void write(XMLStreamWriter xsw) throws XMLStreamException {
		// A null value writes no characters, so the element the caller opened stays empty.
		if (_value != null) {
			xsw.writeCharacters(EncodingUtils.base64encode(_value, false));
		}
	}

}
