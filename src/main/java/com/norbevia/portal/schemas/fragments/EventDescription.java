package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.QName;
import com.norbevia.portal.schemas.SerializableList;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Describes an event: a qualified name and type, an optional schemaLocation, localized
 * description, label and hint, a schemaType model, and lists of alias names and extensions.
 */
public class EventDescription implements IXMLSerializable {
	// aliases element
	private SerializableList _aliases;

	/**
	* Gets the value of the aliases property.
	* 
	* @return
	*     possible object is
	*     {@link QName }
	*     
	*/
	public QName getAliases(int index) {
		return (QName) _aliases.get(index);
	}

	/**
	* Sets the value of the aliases property.
	* 
	* @param value
	*     allowed object is
	*     {@link QName }
	*     
	*/
	public void setAliases(int index, QName value) {
		_aliases.set(index, value);
	}
	/**
	* Gets the aliases list as a serializable object.
	* 
	* @return the list of {@link QName } values
	*/
	public IXMLSerializable getSerializableAliases() {
		return _aliases;
	}
	/**
	* Adds a value to the aliases property.
	* 
	* @param value
	*     allowed object is
	*     {@link QName }
	*     
	*/
	public void addAliases(QName value) {
		_aliases.add(value);
	}
	public int getAliasesCount() {
		return _aliases.size();
	}
	public void clearAliases() {
		_aliases.clear();
	}
	

	// description element
	private LocalizedString _description;

	/**
	* Gets the value of the description property.
	* 
	* @return
	*     possible object is
	*     {@link LocalizedString }
	*     
	*/
	public LocalizedString getDescription() {
		return _description;
	}

	/**
	* Sets the value of the description property.
	* 
	* @param value
	*     allowed object is
	*     {@link LocalizedString }
	*     
	*/
	public void setDescription(LocalizedString value) {
		_description = value;
	}

	// label element
	private LocalizedString _label;

	/**
	* Gets the value of the label property.
	* 
	* @return
	*     possible object is
	*     {@link LocalizedString }
	*     
	*/
	public LocalizedString getLabel() {
		return _label;
	}

	/**
	* Sets the value of the label property.
	* 
	* @param value
	*     allowed object is
	*     {@link LocalizedString }
	*     
	*/
	public void setLabel(LocalizedString value) {
		_label = value;
	}

	// hint element
	private LocalizedString _hint;

	/**
	* Gets the value of the hint property.
	* 
	* @return
	*     possible object is
	*     {@link LocalizedString }
	*     
	*/
	public LocalizedString getHint() {
		return _hint;
	}

	/**
	* Sets the value of the hint property.
	* 
	* @param value
	*     allowed object is
	*     {@link LocalizedString }
	*     
	*/
	public void setHint(LocalizedString value) {
		_hint = value;
	}

	// schemaType element
	private Model _schemaType;

	/**
	* Gets the value of the schemaType property.
	* 
	* @return
	*     possible object is
	*     {@link Model }
	*     
	*/
	public Model getSchemaType() {
		return _schemaType;
	}

	/**
	* Sets the value of the schemaType property.
	* 
	* @param value
	*     allowed object is
	*     {@link Model }
	*     
	*/
	public void setSchemaType(Model value) {
		_schemaType = value;
	}

	// extensions element
	private SerializableList _extensions;

	/**
	* Gets the value of the extensions property.
	* 
	* @return
	*     possible object is
	*     {@link Extension }
	*     
	*/
	public Extension getExtensions(int index) {
		return (Extension) _extensions.get(index);
	}

	/**
	* Sets the value of the extensions property.
	* 
	* @param value
	*     allowed object is
	*     {@link Extension }
	*     
	*/
	public void setExtensions(int index, Extension value) {
		_extensions.set(index, value);
	}
	/**
	* Gets the extensions list as a serializable object.
	* 
	* @return the list of {@link Extension } values
	*/
	public IXMLSerializable getSerializableExtensions() {
		return _extensions;
	}
	/**
	* Adds a value to the extensions property.
	* 
	* @param value
	*     allowed object is
	*     {@link Extension }
	*     
	*/
	public void addExtensions(Extension value) {
		_extensions.add(value);
	}
	public int getExtensionsCount() {
		return _extensions.size();
	}
	public void clearExtensions() {
		_extensions.clear();
	}
	

	// name attribute
	private QName _name;

	/**
	* Gets the value of the name property.
	* 
	* @return
	*     possible object is
	*     {@link QName }
	*     
	*/
	public QName getName() {
		return _name;
	}

	/**
	* Sets the value of the name property.
	* 
	* @param value
	*     allowed object is
	*     {@link QName }
	*     
	*/
	public void setName(QName value) {
		_name = value;
	}

	// type attribute
	private QName _type;

	/**
	* Gets the value of the type property.
	* 
	* @return
	*     possible object is
	*     {@link QName }
	*     
	*/
	public QName getType() {
		return _type;
	}

	/**
	* Sets the value of the type property.
	* 
	* @param value
	*     allowed object is
	*     {@link QName }
	*     
	*/
	public void setType(QName value) {
		_type = value;
	}

	// schemaLocation attribute
	private String _schemaLocation;

	/**
	* Gets the value of the schemaLocation property.
	* 
	* @return
	*     possible object is
	*     {@link String }
	*     
	*/
	public String getSchemaLocation() {
		return _schemaLocation;
	}

	/**
	* Sets the value of the schemaLocation property.
	* 
	* @param value
	*     allowed object is
	*     {@link String }
	*     
	*/
	public void setSchemaLocation(String value) {
		_schemaLocation = value;
	}


	public EventDescription() {
		init();
	}
	
	/**
	 * Both lists are recreated, so init discards aliases and extensions added before it.
	 */
	public void init() {
		_aliases = new SerializableList("aliases");
		_description = null;
		_label = null;
		_hint = null;
		_schemaType = null;
		_extensions = new SerializableList("extensions");
		_name = null;
		_type = null;
		_schemaLocation = null;
	}

	@Override
	public void read(XMLStreamReader xsr) throws XMLStreamException {
		// As in Event, name and type get new QName objects even when the attribute is absent.
		// Neither is null after read, and both are passed to writeAsAttribute on write.
		_name = new QName();
		_name.readAsAttribute("name", xsr);
		_type = new QName();
		_type.readAsAttribute("type", xsr);
		// schemaLocation is kept as a plain string; nothing here loads or checks it.
		_schemaLocation = xsr.getAttributeValue(XMLConstants.DEFAULT_NS_PREFIX, "schemaLocation");

		// Returns at the first END_ELEMENT the loop meets. Every nested read must therefore leave
		// the reader on its own child's end tag, or parsing stops early.
		while (xsr.hasNext()) {
			switch (xsr.next()) {
				case XMLStreamConstants.START_ELEMENT: // 1
					// Each aliases element becomes one QName entry, kept in document order. read
					// appends without clearing, so reading twice into one instance without init
					// doubles both lists.
					if ("aliases".equals(xsr.getLocalName())) {
						QName elem = new QName();
						elem.read(xsr);
						_aliases.add(elem);
					} else if ("description".equals(xsr.getLocalName())) {
						_description = new LocalizedString();
						_description.read(xsr);
					} else if ("label".equals(xsr.getLocalName())) {
						_label = new LocalizedString();
						_label.read(xsr);
					} else if ("hint".equals(xsr.getLocalName())) {
						_hint = new LocalizedString();
						_hint.read(xsr);
					} else if ("schemaType".equals(xsr.getLocalName())) {
						_schemaType = new Model();
						_schemaType.read(xsr);
					} else if ("extensions".equals(xsr.getLocalName())) {
						Extension elem = new Extension();
						elem.read(xsr);
						_extensions.add(elem);
					} else {
						System.out.println("The element '" + xsr.getName() + "' is unexpected here.");
						
						System.out.println("TODO: unknown element: " + xsr.getName());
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
		// All attributes must go out before the first child element, because StAX adds attributes
		// only to an open start tag with no content yet.
		if (_name != null)
			_name.writeAsAttribute("name", xsw);
		
		if (_type != null)
			_type.writeAsAttribute("type", xsw);
		
		if (_schemaLocation != null)
			xsw.writeAttribute("schemaLocation", _schemaLocation);
		
		// Output order is fixed: aliases, description, label, hint, schemaType, then extensions,
		// whatever the input order.
		if (_aliases != null)
			_aliases.write(xsw);
		
		// The shown write methods emit no enclosing tag of their own. Following that pattern, each
		// single child's tag is opened and closed here around its write.
		if (_description != null) {
			xsw.writeStartElement("description");
			_description.write(xsw);
			xsw.writeEndElement();
		}
		
		if (_label != null) {
			xsw.writeStartElement("label");
			_label.write(xsw);
			xsw.writeEndElement();
		}
		
		if (_hint != null) {
			xsw.writeStartElement("hint");
			_hint.write(xsw);
			xsw.writeEndElement();
		}
		
		if (_schemaType != null) {
			xsw.writeStartElement("schemaType");
			_schemaType.write(xsw);
			xsw.writeEndElement();
		}
		
		if (_extensions != null)
			_extensions.write(xsw);
	}
	
	
}
