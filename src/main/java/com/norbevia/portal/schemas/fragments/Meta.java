/*
 * Holds a metadata block and moves it between StAX events and objects. read walks the children of
 * the current element. It fills single-valued fields, where the last occurrence wins, and appends
 * repeated elements to named SerializableList holders in document order. write emits the same
 * content in one fixed order and skips null fields. Neither method handles the enclosing element:
 * Page.read calls read while the reader sits on the meta start tag, and Page.write opens and
 * closes the meta element around write.
 */
package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.AnyType;
import com.norbevia.portal.schemas.QName;
import com.norbevia.portal.schemas.SerializableList;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Meta implements IXMLSerializable
{
	/**
	 * Runs init so every list field starts as an empty SerializableList and every single-valued
	 * field starts null; the list accessors below dereference their list without a null check and
	 * rely on this.
	 */
	public Meta()
	{
		super();
		init();
	}

	public AnyType getGlobalValidator()
	{
		return _globalValidator;
	}

	public void setGlobalValidator(AnyType globalValidator)
	{
		_globalValidator = globalValidator;
	}

	/**
	 * Indexed getters cast the stored object back to its element type; the typed set and add
	 * methods here only ever store that type, so the cast matches what was put in.
	 */
	public String getMimeTypes(int index)
	{
		return (String)_mimeTypes.get(index);
	}

	public void setMimeTypes(int index, String mimeTypes)
	{
		_mimeTypes.set(index, mimeTypes);
	}

	/**
	 * Returns the same list object that read fills and write emits, not a copy.
	 */
	public IXMLSerializable getSerializableMimeTypes()
	{
		return _mimeTypes;
	}

	public void addMimeTypes(String mimeTypes)
	{
		_mimeTypes.add(mimeTypes);
	}

	public int getMimeTypesCount()
	{
		return _mimeTypes.size();
	}

	public void clearMimeTypes()
	{
		_mimeTypes.clear();
	}

	public QName getModes(int index)
	{
		return (QName)_modes.get(index);
	}

	public void setModes(int index, QName modes)
	{
		_modes.set(index, modes);
	}

	public IXMLSerializable getSerializableModes()
	{
		return _modes;
	}

	public void addModes(QName modes)
	{
		_modes.add(modes);
	}

	public int getModesCount()
	{
		return _modes.size();
	}

	public void clearModes()
	{
		_modes.clear();
	}

	public QName getWindowStates(int index)
	{
		return (QName)_windowStates.get(index);
	}

	public void setWindowStates(int index, QName windowStates)
	{
		_windowStates.set(index, windowStates);
	}

	public IXMLSerializable getSerializableWindowStates()
	{
		return _windowStates;
	}

	public void addWindowStates(QName windowStates)
	{
		_windowStates.add(windowStates);
	}

	public int getWindowStatesCount()
	{
		return _windowStates.size();
	}

	public void clearWindowStates()
	{
		_windowStates.clear();
	}

	public LocalizedString getDescription()
	{
		return _description;
	}

	public void setDescription(LocalizedString description)
	{
		_description = description;
	}

	public String getRequiredCapabilities()
	{
		return _requiredCapabilities;
	}

	public void setRequiredCapabilities(String requiredCapabilities)
	{
		_requiredCapabilities = requiredCapabilities;
	}

	/**
	 * Custom, transient and navigational properties share the Properties type but live in three
	 * separate lists, told apart only by the element name they were read from.
	 */
	public Properties getCustomProperties(int index)
	{
		return (Properties)_customProperties.get(index);
	}

	public void setCustomProperties(int index, Properties customProperties)
	{
		_customProperties.set(index, customProperties);
	}

	public IXMLSerializable getSerializableCustomProperties()
	{
		return _customProperties;
	}

	public void addCustomProperties(Properties customProperties)
	{
		_customProperties.add(customProperties);
	}

	public int getCustomPropertiesCount()
	{
		return _customProperties.size();
	}

	public void clearCustomProperties()
	{
		_customProperties.clear();
	}

	public Properties getTransientProperties(int index)
	{
		return (Properties)_transientProperties.get(index);
	}

	public void setTransientProperties(int index, Properties transientProperties)
	{
		_transientProperties.set(index, transientProperties);
	}

	public IXMLSerializable getSerializableTransientProperties()
	{
		return _transientProperties;
	}

	public void addTransientProperties(Properties transientProperties)
	{
		_transientProperties.add(transientProperties);
	}

	public int getTransientPropertiesCount()
	{
		return _transientProperties.size();
	}

	public void clearTransientProperties()
	{
		_transientProperties.clear();
	}

	public Properties getNavigationalProperties(int index)
	{
		return (Properties)_navigationalProperties.get(index);
	}

	public void setNavigationalProperties(int index, Properties navigationalProperties)
	{
		_navigationalProperties.set(index, navigationalProperties);
	}

	public IXMLSerializable getSerializableNavigationalProperties()
	{
		return _navigationalProperties;
	}

	public void addNavigationalProperties(Properties navigationalProperties)
	{
		_navigationalProperties.add(navigationalProperties);
	}

	public int getNavigationalPropertiesCount()
	{
		return _navigationalProperties.size();
	}

	public void clearNavigationalProperties()
	{
		_navigationalProperties.clear();
	}

	/**
	 * Published and handled events are kept as the whole text of their elements, taken by
	 * getElementText, so child markup inside such an element makes the reader throw rather than
	 * being kept.
	 */
	public String getPublishedEvents(int index)
	{
		return (String)_publishedEvents.get(index);
	}

	public void setPublishedEvents(int index, String publishedEvents)
	{
		_publishedEvents.set(index, publishedEvents);
	}

	public IXMLSerializable getSerializablePublishedEvents()
	{
		return _publishedEvents;
	}

	public void addPublishedEvents(String publishedEvents)
	{
		_publishedEvents.add(publishedEvents);
	}

	public int getPublishedEventsCount()
	{
		return _publishedEvents.size();
	}

	public void clearPublishedEvents()
	{
		_publishedEvents.clear();
	}

	public String getHandledEvents(int index)
	{
		return (String)_handledEvents.get(index);
	}

	public void setHandledEvents(int index, String handledEvents)
	{
		_handledEvents.set(index, handledEvents);
	}

	public IXMLSerializable getSerializableHandledEvents()
	{
		return _handledEvents;
	}

	public void addHandledEvents(String handledEvents)
	{
		_handledEvents.add(handledEvents);
	}

	public int getHandledEventsCount()
	{
		return _handledEvents.size();
	}

	public void clearHandledEvents()
	{
		_handledEvents.clear();
	}

	public EventDescription getEventDescriptions(int index)
	{
		return (EventDescription)_eventDescriptions.get(index);
	}

	public void setEventDescriptions(int index, EventDescription eventDescriptions)
	{
		_eventDescriptions.set(index, eventDescriptions);
	}

	public IXMLSerializable getSerializableEventDescriptions()
	{
		return _eventDescriptions;
	}

	public void addEventDescriptions(EventDescription eventDescriptions)
	{
		_eventDescriptions.add(eventDescriptions);
	}

	public int getEventDescriptionsCount()
	{
		return _eventDescriptions.size();
	}

	public void clearEventDescriptions()
	{
		_eventDescriptions.clear();
	}

	public ControlGroup getControlGroups(int index)
	{
		return (ControlGroup)_controlGroups.get(index);
	}

	public void setControlGroups(int index, ControlGroup controlGroups)
	{
		_controlGroups.set(index, controlGroups);
	}

	public IXMLSerializable getSerializableControlGroups()
	{
		return _controlGroups;
	}

	public void addControlGroups(ControlGroup controlGroups)
	{
		_controlGroups.add(controlGroups);
	}

	public int getControlGroupsCount()
	{
		return _controlGroups.size();
	}

	public void clearControlGroups()
	{
		_controlGroups.clear();
	}

	public ResourceList getResourceList()
	{
		return _resourceList;
	}

	public void setResourceList(ResourceList resourceList)
	{
		_resourceList = resourceList;
	}

	/**
	 * Replaces every list with a fresh empty one and nulls the single-valued fields, so calling it
	 * on a populated object discards all content; read does not call it, so reading into a used
	 * object adds to the lists already there.
	 */
	public void init()
	{
		_globalValidator = null;
		_mimeTypes = new SerializableList("mimeTypes");
		_modes = new SerializableList("modes");
		_windowStates = new SerializableList("windowStates");
		_description = null;
		_requiredCapabilities = null;
		_customProperties = new SerializableList("customProperties");
		_transientProperties = new SerializableList("transientProperties");
		_navigationalProperties = new SerializableList("navigationalProperties");
		_publishedEvents = new SerializableList("publishedEvents");
		_handledEvents = new SerializableList("handledEvents");
		_eventDescriptions = new SerializableList("eventDescriptions");
		_controlGroups = new SerializableList("controlGroups");
		_resourceList = null;
	}

	/**
	 * Expects the reader on the start tag of the enclosing element. Each START_ELEMENT is matched
	 * on its local name only, so namespaces are ignored, and the first END_ELEMENT seen ends the
	 * method. That END_ELEMENT is the enclosing closing tag only because each branch leaves the
	 * reader on the closing tag of the child it consumed: getElementText stops there, and the
	 * nested read methods are relied on to do the same, or the method would return early.
	 */
	public void read(XMLStreamReader xsr) throws XMLStreamException
    {
		while (xsr.hasNext())
        {
			switch (xsr.next()) {
          		case XMLStreamConstants.START_ELEMENT: {
					// A repeated globalValidator replaces the earlier one, as do description,
					// requiredCapabilities and resourceList; the list branches append instead, so
					// three mimeTypes elements give a list of size three in document order.
					if ("globalValidator".equals(xsr.getLocalName())) {
						_globalValidator = new AnyType();
						_globalValidator.read(xsr);
					} else if ("mimeTypes".equals(xsr.getLocalName())) {
						String elem = xsr.getElementText();
						_mimeTypes.add(elem);
					} else if ("modes".equals(xsr.getLocalName())) {
						QName elem = new QName();
						elem.read(xsr);
						_modes.add(elem);
					} else if ("windowStates".equals(xsr.getLocalName())) {
						QName elem = new QName();
						elem.read(xsr);
						_windowStates.add(elem);
					} else if ("description".equals(xsr.getLocalName())) {
						_description = new LocalizedString();
						_description.read(xsr);
					} else if ("requiredCapabilities".equals(xsr.getLocalName())) {
						_requiredCapabilities = xsr.getElementText();
					} else if ("customProperties".equals(xsr.getLocalName())) {
						Properties elem = new Properties();
						elem.read(xsr);
						_customProperties.add(elem);
					} else if ("transientProperties".equals(xsr.getLocalName())) {
						Properties elem = new Properties();
						elem.read(xsr);
						_transientProperties.add(elem);
					} else if ("navigationalProperties".equals(xsr.getLocalName())) {
						Properties elem = new Properties();
						elem.read(xsr);
						_navigationalProperties.add(elem);
					} else if ("publishedEvents".equals(xsr.getLocalName())) {
						String elem = xsr.getElementText();
						_publishedEvents.add(elem);
					} else if ("handledEvents".equals(xsr.getLocalName())) {
						String elem = xsr.getElementText();
						_handledEvents.add(elem);
					} else if ("eventDescriptions".equals(xsr.getLocalName())) {
						EventDescription elem = new EventDescription();
						elem.read(xsr);
						_eventDescriptions.add(elem);
					} else if ("controlGroups".equals(xsr.getLocalName())) {
						ControlGroup elem = new ControlGroup();
						elem.read(xsr);
						_controlGroups.add(elem);
					} else if ("resourceList".equals(xsr.getLocalName())) {
						_resourceList = new ResourceList();
						_resourceList.read(xsr);
					} else {
						// Any other child is printed as two lines on standard output, then passed
						// to StaxUtils.moveToNextSibling before the loop takes the next event.
						System.out.println("The element '" + xsr.getName() + "' is unexpected here.");
						System.out.println("TODO: unknown element: " + xsr.getName());
						StaxUtils.moveToNextSibling(xsr);
					}
					break;
				}
				// Reached at the enclosing closing tag once every child is consumed; an empty meta
				// element ends here on the very first event, leaving all fields as init set them.
				case XMLStreamConstants.END_ELEMENT: {
					return;
				}
			}
		}
	}

	/**
	 * Writes children in a fixed order whatever order they were read in: a document with modes
	 * before mimeTypes comes back with mimeTypes first. Single-valued objects are wrapped here in
	 * start and end tags named after the field, with their write called in between, while each
	 * list writes itself through SerializableList, which was given its element name in init.
	 */
	public void write(XMLStreamWriter xsw) throws XMLStreamException
    {
		if (_globalValidator != null) {
			xsw.writeStartElement("globalValidator");
			_globalValidator.write(xsw);
			xsw.writeEndElement();
		}
		// init always creates the lists, so these checks pass on any constructed object and even
		// an empty list is handed to its own write.
		if (_mimeTypes != null) {
			_mimeTypes.write(xsw);
		}
		if (_modes != null) {
			_modes.write(xsw);
		}
		if (_windowStates != null) {
			_windowStates.write(xsw);
		}
		if (_description != null) {
			xsw.writeStartElement("description");
			_description.write(xsw);
			xsw.writeEndElement();
		}
		// requiredCapabilities is plain text, so it goes out through StaxUtils.writeTextElement
		// under that element name rather than through a nested write.
		if (_requiredCapabilities != null) {
			StaxUtils.writeTextElement(xsw, "requiredCapabilities", _requiredCapabilities);
		}
		if (_customProperties != null) {
			_customProperties.write(xsw);
		}
		if (_transientProperties != null) {
			_transientProperties.write(xsw);
		}
		if (_navigationalProperties != null) {
			_navigationalProperties.write(xsw);
		}
		if (_publishedEvents != null) {
			_publishedEvents.write(xsw);
		}
		if (_handledEvents != null) {
			_handledEvents.write(xsw);
		}
		if (_eventDescriptions != null) {
			_eventDescriptions.write(xsw);
		}
		if (_controlGroups != null) {
			_controlGroups.write(xsw);
		}
		if (_resourceList != null) {
			xsw.writeStartElement("resourceList");
			_resourceList.write(xsw);
			xsw.writeEndElement();
		}
	}

	/**
	 * Single-valued fields stay null until their element is read or a setter runs; null means the
	 * element is left out on write.
	 */
	private AnyType _globalValidator;
	/**
	 * Element types per list: strings for mimeTypes, publishedEvents and handledEvents; QName for
	 * modes and windowStates; Properties for the three property lists.
	 */
	private SerializableList _mimeTypes;
	private SerializableList _modes;
	private SerializableList _windowStates;
	private LocalizedString _description;
	private String _requiredCapabilities;
	private SerializableList _customProperties;
	private SerializableList _transientProperties;
	private SerializableList _navigationalProperties;
	private SerializableList _publishedEvents;
	private SerializableList _handledEvents;
	private SerializableList _eventDescriptions;
	private SerializableList _controlGroups;
	private ResourceList _resourceList;
}
