package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.xml.stream.IXMLSerializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A wrapper whose whole content is one LocalizedString.
 */
public class ControlLabel implements IXMLSerializable {

	// field _value
	private LocalizedString _value;

	/**
	 * Default Constructor.
	 */
	public ControlLabel() {
		init();
	}

	/**
	 * Retrieve the value for the _value field.
	 * 
	 * @return LocalizedString
	 */
	public LocalizedString getValue() {
		return _value;
	}

	/**
	 * Set the value for the _value field.
	 * 
	 * @param newValue
	 *            value to set _value to.
	 */
	public void setValue(LocalizedString newValue) {
		_value = newValue;
	}

	/**
	 * Init all fields.
	 */
	public void init() {
		_value = null;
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
		// Each read makes a new LocalizedString, so a value from an earlier read is replaced, not
		// merged.
		_value = new LocalizedString();
		_value.read(xsr);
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
		// A null value writes nothing, leaving the caller's label element empty.
		if (_value != null) {
			_value.write(xsw);
		}
	}

}
