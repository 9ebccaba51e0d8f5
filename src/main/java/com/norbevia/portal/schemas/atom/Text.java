package com.norbevia.portal.schemas.atom;

import com.norbevia.portal.schemas.AnyAttributes;
import com.norbevia.portal.schemas.AnyElement;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

/**
 * Atom text construct. It holds either character content in _value or foreign-namespace element
 * content in _value1. Both read and write work inside an element that the caller opens and closes,
 * so neither method emits the element's own tags.
 */
public class Text implements IXMLSerializable {

	// field _value
	private java.lang.String _value;

	// field _value1
	private AnyElement _value1;

	// field _type
	private java.lang.String _type;

	// field _lang
	private java.lang.String _lang;

	// field _anyAttribs
	private AnyAttributes _anyAttribs;

	/**
	 * Default Constructor.
	 */
	public Text() {
		init();
	}

	/**
	 * Retrieve the value for the _value field.
	 * 
	 * @return java.lang.String
	 */
	public java.lang.String getValue() {
		return _value;
	}

	/**
	 * Set the value for the _value field.
	 * 
	 * @param newValue
	 *            value to set _value to.
	 */
	public void setValue(java.lang.String newValue) {
		_value = newValue;
	}

	/**
	 * Retrieve the value for the _value1 field.
	 * 
	 * @return AnyElement
	 */
	public AnyElement getValue1() {
		return _value1;
	}

	/**
	 * Set the value for the _value1 field.
	 * 
	 * @param newValue
	 *            value to set _value1 to.
	 */
	public void setValue1(AnyElement newValue) {
		_value1 = newValue;
	}

	/**
	 * Retrieve the value for the _type field.
	 * 
	 * @return java.lang.String
	 */
	public java.lang.String getType() {
		return _type;
	}

	/**
	 * Set the value for the _type field.
	 * 
	 * @param newValue
	 *            value to set _type to.
	 */
	public void setType(java.lang.String newValue) {
		_type = newValue;
	}

	/**
	 * Retrieve the value for the _lang field.
	 * 
	 * @return java.lang.String
	 */
	public java.lang.String getLang() {
		return _lang;
	}

	/**
	 * Set the value for the _lang field.
	 * 
	 * @param newValue
	 *            value to set _lang to.
	 */
	public void setLang(java.lang.String newValue) {
		_lang = newValue;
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
	 * Init all fields.
	 */
	public void init() {
		_value = null;
		_value1 = new AnyElement();
		_type = null;
		_lang = null;
		// Read calls _anyAttribs.read without a null check, so init must leave this non-null.
		_anyAttribs = new AnyAttributes();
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
		// All attribute lookups must run while the reader is still on the start tag, before the
		// first next() below moves it off.
		_type = xsr.getAttributeValue("", "type");
		// xml:lang is looked up in the fixed XML namespace, not with an empty namespace like
		// "type".
		_lang = xsr.getAttributeValue("http://www.w3.org/XML/1998/namespace", "lang");
		_anyAttribs.read(xsr, "http://www.w3.org/XML/1998/namespace", false, true);

		// Note we are using next here and not nextTag since we can have mixed content
		int eventType = xsr.next();
		// Skips leading whitespace, comments and processing instructions, so indentation before a
		// child element is not taken as the text value.
		while (xsr.isWhiteSpace() || XMLEvent.COMMENT == eventType || XMLEvent.PROCESSING_INSTRUCTION == eventType) {
			eventType = xsr.next();
		}

		// Check for text or CDATA
		if (XMLEvent.CHARACTERS == eventType || XMLEvent.CDATA == eventType) {
			// One or more contiguous text events
			_value = xsr.getText();
			// A parser may split one text run into several CHARACTERS and CDATA events. They are
			// joined here, for example "a" followed by CDATA "b" gives "ab". Comments and processing
			// instructions are passed over. The loop stops on the first other event, normally this
			// element's end tag.
			eventType = xsr.next();
			while (XMLEvent.CHARACTERS == eventType || XMLEvent.CDATA == eventType
					|| XMLEvent.COMMENT == eventType || XMLEvent.PROCESSING_INSTRUCTION == eventType) {
				if (XMLEvent.CHARACTERS == eventType || XMLEvent.CDATA == eventType) {
					_value += xsr.getText();
				}
				// Continue buffering text events if available
				eventType = xsr.next();
			}
			return;
		}
		// Otherwise fallback to element-based parsing
		while (xsr.hasNext()) {
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				// Children with no namespace or in the Atom namespace are skipped with their
				// subtree. Only elements from other namespaces are read into _value1.
				if (xsr.getNamespaceURI() == null || "http://www.w3.org/2005/Atom".equals(xsr.getNamespaceURI())) {
					// TODO: log warning? unknown element.
					StaxUtils.moveToNextSibling(xsr);
				} else {
					_value1.read(xsr);
				}
				break;
			case XMLStreamConstants.CHARACTERS:
				break;
			case XMLStreamConstants.END_ELEMENT:
				// Returns with the reader on an end tag.
				return;
			}
			eventType = xsr.next();
		}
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
		// Attributes must be written before any character or element content, so all of them come
		// first.
		if (_type != null) {
			xsw.writeAttribute("type", _type);
		}
		if (this._lang != null) {
			xsw.writeAttribute("xml", "http://www.w3.org/XML/1998/namespace", "lang", this._lang);
		}
		if (_anyAttribs != null) {
			_anyAttribs.write(xsw);
		}
		// _value takes precedence. _value1 is written only when _value is null.
		if (_value != null) {
			xsw.writeCharacters(_value);
		} else if (_value1 != null) {
			_value1.write(xsw);
		}
	}
}
