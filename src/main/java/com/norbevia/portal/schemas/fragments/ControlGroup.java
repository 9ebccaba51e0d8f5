package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A group element with id and order attributes and an optional label child.
 */
public class ControlGroup implements IXMLSerializable {

	// field _label
	private LocalizedString _label;

	// field _id
	private java.lang.String _id;

	// field _order
	private java.lang.Integer _order;

	/**
	 * Default Constructor.
	 */
	public ControlGroup() {
		init();
	}

	/**
	 * Retrieve the value for the _label field.
	 * 
	 * @return LocalizedString
	 */
	public LocalizedString getLabel() {
		return _label;
	}

	/**
	 * Set the value for the _label field.
	 * 
	 * @param newValue
	 *            value to set _label to.
	 */
	public void setLabel(LocalizedString newValue) {
		_label = newValue;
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
	 * Retrieve the value for the _order field.
	 * 
	 * @return java.lang.Integer
	 */
	public java.lang.Integer getOrder() {
		return _order;
	}

	/**
	 * Set the value for the _order field.
	 * 
	 * @param newValue
	 *            value to set _order to.
	 */
	public void setOrder(java.lang.Integer newValue) {
		_order = newValue;
	}

	/**
	 * Init all fields.
	 */
	public void init() {
		_label = null;
		_id = null;
		_order = null;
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
		String sorder = xsr.getAttributeValue("", "order");
		// A missing attribute gives null. A non-numeric or out-of-int-range value throws
		// NumberFormatException.
		_order = sorder != null ? Integer.valueOf(sorder) : null;

		while (xsr.hasNext()) {
			int eventType = xsr.next();
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				if ("label".equals(xsr.getLocalName())) {
					// A repeated label replaces the earlier one.
					_label = new LocalizedString();
					_label.read(xsr);
				} else {
					System.out.println("The element '" + xsr.getName() + "' is unexpected here.");

					// TODO: log warning? unknown element.
					System.out.println("TODO: unknown element: " + xsr.getName());
					// Skips the unknown child's subtree so its end tag does not end this loop.
					StaxUtils.moveToNextSibling(xsr);
				}
				break;
			case XMLStreamConstants.END_ELEMENT:
				// Reached on this element's end tag, because child reads and skips consume their
				// own.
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
		// Attributes are written before the label element, as the writer requires.
		if (_id != null) {
			xsw.writeAttribute("id", _id);
		}
		if (_order != null) {
			xsw.writeAttribute("order", _order.toString());
		}
		if (_label != null) {
			xsw.writeStartElement("label");
			_label.write(xsw);
			xsw.writeEndElement();
		}
	}

}
