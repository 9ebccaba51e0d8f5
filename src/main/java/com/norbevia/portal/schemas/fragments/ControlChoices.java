package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.AnyAttributes;
import com.norbevia.portal.schemas.SerializableList;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A choices element with an optional label and a list of nested items or choices.
 */
public class ControlChoices implements IXMLSerializable {

	// field _label
	private ControlLabel _label;

	// field _listGroup
	private SerializableList _listGroup;

	// field _id
	private java.lang.String _id;

	// field _anyAttribs
	private AnyAttributes _anyAttribs;

	/**
	 * Default Constructor.
	 */
	public ControlChoices() {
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
	 * Retrieve a value of the _listGroup field.
	 * 
	 * @return ListGroup
	 */
	@SuppressWarnings({ "cast" })
	public ListGroup getListGroup(int index) {
		return (ListGroup) _listGroup.get(index);
	}

	/**
	 * Set a value of the _listGroup field.
	 * 
	 * @param newValue
	 *            value to set _listGroup to.
	 */
	public void setListGroup(int index, ListGroup newValue) {
		_listGroup.set(index, newValue);
	}

	public IXMLSerializable getSerializableListGroup() {
		return _listGroup;
	}

	/**
	 * Add a value to the _listGroup field.
	 * 
	 * @param newValue
	 *            value to add to _listGroup.
	 */
	public void addListGroup(ListGroup newValue) {
		_listGroup.add(newValue);
	}

	/**
	 * Retrieve the number of values of the _listGroup field.
	 * 
	 * @return count of values in _listGroup.
	 */
	public int getListGroupCount() {
		return _listGroup.size();
	}

	/**
	 * Clear all values of the _listGroup field.
	 */
	public void clearListGroup() {
		_listGroup.clear();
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
		_listGroup = new SerializableList("");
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
		// Collects the remaining attributes. This must run while the reader is on the start tag,
		// before the loop advances.
		_anyAttribs.read(xsr, "http://developer.norbevia.com/fragments/1/", false, true);

		while (xsr.hasNext()) {
			int eventType = xsr.next();
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				if ("label".equals(xsr.getLocalName())) {
					// A repeated label replaces the earlier one.
					_label = new ControlLabel();
					_label.read(xsr);
				} else if ("item".equals(xsr.getLocalName())) {
					// Both item and choices children go into one list in document order, so how
					// the two kinds were interleaved is kept.
					ListGroup value = new ListGroup();
					value.read(xsr);
					_listGroup.add(value);
				} else if ("choices".equals(xsr.getLocalName())) {
					ListGroup value = new ListGroup();
					value.read(xsr);
					_listGroup.add(value);
				} else {
					System.out.println("The element '" + xsr.getName() + "' is unexpected here.");
					// TODO: log warning? unknown element.
					StaxUtils.moveToNextSibling(xsr);
				}
				break;
			case XMLStreamConstants.END_ELEMENT:
				// Returns on the first end tag seen at this level.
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
		// id and the other attributes are written before the label and the list, since attributes
		// must precede content.
		if (_id != null) {
			xsw.writeAttribute("id", _id);
		}
		if (_anyAttribs != null) {
			_anyAttribs.write(xsw);
		}
		if (_label != null) {
			xsw.writeStartElement("label");
			_label.write(xsw);
			xsw.writeEndElement();
		}
		if (_listGroup != null) {
			_listGroup.write(xsw);
		}
	}

}
