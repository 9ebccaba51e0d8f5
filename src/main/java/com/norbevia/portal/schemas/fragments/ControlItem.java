package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.AnyAttributes;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * An item with an id, other attributes, an optional label and an optional value child.
 */
public class ControlItem implements IXMLSerializable {

	// field _label
	private ControlLabel _label;

	// field _value
	/** "Value of the item." */
	private java.lang.String _value;

	// field _id
	private java.lang.String _id;

	// field _anyAttribs
	private AnyAttributes _anyAttribs;

	/**
	 * Default Constructor.
	 */
	public ControlItem() {
		init();
	}

	/**
	 * Retrieve the value for the _label field.
	 * 
	 * @return ControlLabel
	 */
	public ControlLabel getLabel() {
		return _label;
	}

	/**
	 * Set the value for the _label field.
	 * 
	 * @param newValue
	 *            value to set _label to.
	 */
	public void setLabel(ControlLabel newValue) {
		_label = newValue;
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
	 * Init all fields.
	 */
	public void init() {
		_label = null;
		_value = null;
		_id = null;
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
		_id = xsr.getAttributeValue("", "id");
		_anyAttribs.read(xsr, "http://developer.norbevia.com/fragments/1/", false, true);

		while (xsr.hasNext()) {
			int eventType = xsr.next();
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				if ("label".equals(xsr.getLocalName())) {
					_label = new ControlLabel();
					// A repeated label or value replaces the earlier one.
					_label.read(xsr);
				} else if ("value".equals(xsr.getLocalName())) {
					// getElementText consumes the value element through its end tag. It throws if
					// value contains child elements.
					_value = xsr.getElementText();
				} else {
					System.out.println("The element '" + xsr.getName() + "' is unexpected here.");

					// TODO: log warning? unknown element.
					System.out.println("TODO: unknown element: " + xsr.getName());
					// Skips the unknown child's subtree so the loop resumes at its next sibling.
					StaxUtils.moveToNextSibling(xsr);
				}
				break;
			case XMLStreamConstants.END_ELEMENT:
				// Reached on this element's end tag, because child reads consume their own end
				// tags.
				return;
			default:
				break;
			}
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
		if (_id != null) {
			xsw.writeAttribute("id", _id);
		}
		if (_anyAttribs != null) {
			_anyAttribs.write(xsw);
		}
		// Label is written before value, while read accepts the two in either order.
		if (_label != null) {
			xsw.writeStartElement("label");
			_label.write(xsw);
			xsw.writeEndElement();
		}
		if (_value != null) {
			StaxUtils.writeTextElement(xsw, "value", _value);
		}
	}

}
