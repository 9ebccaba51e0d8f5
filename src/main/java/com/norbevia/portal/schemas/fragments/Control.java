package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * An element with optional attributes and at most one form-control child.
 */
public class Control implements IXMLSerializable {

	// field _formControls
	private FormControls _formControls;

	// field _group
	private java.lang.String _group;

	// field _order
	private java.lang.Integer _order;

	// field _appearance
	private java.lang.String _appearance;

	// field _relatesTo
	private java.lang.String _relatesTo;

	// field _resetsTo
	private java.lang.String _resetsTo;

	/**
	 * Default Constructor.
	 */
	public Control() {
		init();
	}

	/**
	 * Retrieve the value for the _formControls field.
	 * 
	 * @return FormControls
	 */
	public FormControls getFormControls() {
		return _formControls;
	}

	/**
	 * Set the value for the _formControls field.
	 * 
	 * @param newValue
	 *            value to set _formControls to.
	 */
	public void setFormControls(FormControls newValue) {
		_formControls = newValue;
	}

	/**
	 * Retrieve the value for the _group field.
	 * 
	 * @return java.lang.String
	 */
	public java.lang.String getGroup() {
		return _group;
	}

	/**
	 * Set the value for the _group field.
	 * 
	 * @param newValue
	 *            value to set _group to.
	 */
	public void setGroup(java.lang.String newValue) {
		_group = newValue;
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
	 * Retrieve the value for the _appearance field.
	 * 
	 * @return java.lang.String
	 */
	public java.lang.String getAppearance() {
		return _appearance;
	}

	/**
	 * Set the value for the _appearance field.
	 * 
	 * @param newValue
	 *            value to set _appearance to.
	 */
	public void setAppearance(java.lang.String newValue) {
		_appearance = newValue;
	}

	/**
	 * Retrieve the value for the _relatesTo field.
	 * 
	 * @return java.lang.String
	 */
	public java.lang.String getRelatesTo() {
		return _relatesTo;
	}

	/**
	 * Set the value for the _relatesTo field.
	 * 
	 * @param newValue
	 *            value to set _relatesTo to.
	 */
	public void setRelatesTo(java.lang.String newValue) {
		_relatesTo = newValue;
	}

	/**
	 * Retrieve the value for the _resetsTo field.
	 * 
	 * @return java.lang.String
	 */
	public java.lang.String getResetsTo() {
		return _resetsTo;
	}

	/**
	 * Set the value for the _resetsTo field.
	 * 
	 * @param newValue
	 *            value to set _resetsTo to.
	 */
	public void setResetsTo(java.lang.String newValue) {
		_resetsTo = newValue;
	}

	/**
	 * Init all fields.
	 */
	public void init() {
		_formControls = null;
		_group = null;
		_order = null;
		_appearance = null;
		_relatesTo = null;
		_resetsTo = null;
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
		// Attributes are read while the reader is still on the start tag. The nextTag call below
		// moves it off.
		_group = xsr.getAttributeValue("", "group");
		String sorder = xsr.getAttributeValue("", "order");
		// A missing attribute gives null. Integer.valueOf accepts "10" but throws
		// NumberFormatException for "1.5" or "2147483648".
		_order = sorder != null ? Integer.valueOf(sorder) : null;
		_appearance = xsr.getAttributeValue("", "appearance");
		_relatesTo = xsr.getAttributeValue("", "relatesTo");
		_resetsTo = xsr.getAttributeValue("", "resetsTo");
		// nextTag skips whitespace and comments and throws on other text. On an empty element it
		// returns END_ELEMENT and no child is read.
		if (XMLStreamReader.START_ELEMENT == xsr.nextTag()) {
			// All seven control element names are read by the same FormControls type, and the
			// element name itself is not kept here.
			if ("input".equals(xsr.getLocalName())) {
				_formControls = new FormControls();
				_formControls.read(xsr);
			} else if ("secret".equals(xsr.getLocalName())) {
				_formControls = new FormControls();
				_formControls.read(xsr);
			} else if ("textarea".equals(xsr.getLocalName())) {
				_formControls = new FormControls();
				_formControls.read(xsr);
			} else if ("range".equals(xsr.getLocalName())) {
				_formControls = new FormControls();
				_formControls.read(xsr);
			} else if ("select".equals(xsr.getLocalName())) {
				_formControls = new FormControls();
				_formControls.read(xsr);
			} else if ("select1".equals(xsr.getLocalName())) {
				_formControls = new FormControls();
				_formControls.read(xsr);
			} else if ("extension".equals(xsr.getLocalName())) {
				_formControls = new FormControls();
				_formControls.read(xsr);
			} else {
				System.out.println("The element '" + xsr.getName() + "' is unexpected here.");
				// TODO: log warning? unknown element.
				StaxUtils.moveToNextSibling(xsr);
			}
			// Move to end of instance
			xsr.nextTag();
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
		// Writes attributes and content only. The caller opens and closes the element and must not
		// have written content yet.
		if (_group != null) {
			xsw.writeAttribute("group", _group);
		}
		if (_order != null) {
			xsw.writeAttribute("order", _order.toString());
		}
		if (_appearance != null) {
			xsw.writeAttribute("appearance", _appearance);
		}
		if (_relatesTo != null) {
			xsw.writeAttribute("relatesTo", _relatesTo);
		}
		if (_resetsTo != null) {
			xsw.writeAttribute("resetsTo", _resetsTo);
		}
		// The child control is written last because attributes must come before any child content.
		if (_formControls != null) {
			_formControls.write(xsw);
		}
	}

}
