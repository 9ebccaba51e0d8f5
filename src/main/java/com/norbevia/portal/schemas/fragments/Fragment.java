/*
 * Models a fragment element and its many optional children, read from and written to StAX streams.
 * read starts on the fragment's start tag and walks its children by local name: single-valued
 * children overwrite their field, repeatable ones are appended to a SerializableList, and unknown
 * ones are reported and passed over. write, unlike read, opens and closes the fragment element
 * itself and emits the children in one fixed order, whatever order they were read in. The nested
 * TransientUpdate adds scope and channel attributes to Param, and Validator holds an optional
 * remote Binary and client text.
 */
package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.QName;
import com.norbevia.portal.schemas.SerializableList;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Fragment implements IXMLSerializable
{
	private String _id;
	private Info _info;
	private Meta _meta;
	/**
	 * The SerializableList fields are created in init with their element names and never set to
	 * null elsewhere, so their add, get, size and clear accessors rely on init, which the
	 * constructor runs.
	 */
	private SerializableList _css;
	private SerializableList _library;
	private SerializableList _markup;
	private SerializableList _subfragment;
	private Error _error;
	private SerializableList _transientUpdate;
	/**
	 * Refers to a Params type in this package, not the class nested in EventPayload, which would
	 * need qualifying here.
	 */
	private Params _customUpdate;
	private SerializableList _event;
	private String _preferredTitle;
	private String _redirectURL;
	private Binary _custom;
	private Binary _state;
	private Delay _delay;
	private Validator _validator;
	private QName _newMode;
	private QName _newWindowState;
	private String _newView;
	
	/**
	 * A Param that also carries optional scope and channel attributes. As a non-static inner class
	 * it is created through a Fragment instance, as read does.
	 */
	public class TransientUpdate extends Param implements IXMLSerializable
	{
		private String _scope;
		private String _channel;
		
		public TransientUpdate()
		{
			init();
		}
		
		@Override
		public void init()
		{
			super.init();		
			_scope=null;
			_channel=null;
		}
		
		public String getScope()
		{
			return _scope;
		}
		
		public void setScope(String scope)
		{
			_scope=scope;
		}
		
		public String getChannel()
		{
			return _channel;
		}
		
		public void setChannel(String channel)
		{
			_channel=channel;
		}
		
		@Override
		public void read(XMLStreamReader xsr) throws XMLStreamException
		{
			// Attributes can only be read while the reader is on the start tag, so they are
			// captured before super.read moves past it. An absent attribute gives null, which
			// write then omits.
			_scope = xsr.getAttributeValue("", "scope");
			_channel = xsr.getAttributeValue("", "channel");
			super.read(xsr);
		}
		
		@Override
		public void write(XMLStreamWriter xsw) throws XMLStreamException
		{
			// The start tag must already be open, and attributes have to come before any content,
			// so they are written ahead of super.write.
			if (_scope!=null){
				xsw.writeAttribute("scope", _scope);
			}
			
			if (_channel!=null){
				xsw.writeAttribute("channel", _channel);
			}
			super.write(xsw);
		}
	}
	
	/**
	 * Holds the validator's optional remote Binary and client text; it is also an inner class tied
	 * to its Fragment.
	 */
	public class Validator implements IXMLSerializable
	{
		private Binary _remote;
		private String _client;
		
		public Validator()
		{
			init();
		}
		
		public void init()
		{
			_remote=null;
			_client=null;
		}
		
		public Binary getRemote()
		{
			return _remote;
		}
		
		public void setRemote(Binary remote)
		{
			_remote=remote;
		}
		
		public String getClient()
		{
			return _client;
		}
		
		public void setClient(String client)
		{
			_client=client;
		}
		
		@Override
		public void read(XMLStreamReader xsr) throws XMLStreamException
		{
			// getElementText leaves the reader on the client end tag, which the next call steps
			// past. The first END_ELEMENT this loop itself reaches is taken as </validator>.
			while (xsr.hasNext()){
				switch(xsr.next()){
					case XMLStreamConstants.START_ELEMENT:
						if ("remote".equals(xsr.getLocalName())){
							_remote = new Binary();
							_remote.read(xsr);
						} else if ("client".equals(xsr.getLocalName())){
							_client = xsr.getElementText();
						} else {
							System.out.println("The element '" + xsr.getName() + "' is unexpected here.");
							System.out.println("TODO: unknown element: " + xsr.getName());						
							StaxUtils.moveToNextSibling(xsr);
						}
						break;
					case XMLStreamConstants.END_ELEMENT:
						//next tag assumed to be </validator>
						return;
				}
			}
			xsr.nextTag(); //</validator>
		}
		
		@Override
		public void write(XMLStreamWriter xsw) throws XMLStreamException
		{
			// Both parts are optional and written only when set, remote before client, each under
			// its own element name.
			if (_remote!=null){
				xsw.writeStartElement("remote");
				_remote.write(xsw);
				xsw.writeEndElement();
			}
			
			if (_client!=null){
				StaxUtils.writeTextElement(xsw, "client", _client);
			}
		}
	}
	
	public Fragment()
	{
		init();
	}
	
	public String getId()
	{
		return _id;
	}
	
	public void setId(String id)
	{
		_id=id;
	}
	
	public Info getInfo()
	{
		return _info;
	}
	
	public void setInfo(Info info)
	{
		_info=info;
	}
	
	public Meta getMeta()
	{
		return _meta;
	}
	
	public void setMeta(Meta meta)
	{
		_meta=meta;
	}
	
	/**
	 * The list getters cast to the element type. The add and set methods accept only that type, so
	 * the cast matches the entries added through this class and by read.
	 */
	public Css getCss(int index)
	{
		return (Css)_css.get(index);
	}
	
	public void setCss(int index, Css css)
	{
		_css.set(index, css);
	}
	
	public IXMLSerializable getSerializableCss()
	{
		return _css;
	}
	
	public void addCss(Css css)
	{
		_css.add(css);
	}
	
	public int getCssCount()
	{
		return _css.size();
	}
	
	public void clearCss()
	{
		_css.clear();
	}
	
	public Library getLibrary(int index)
	{
		return (Library)_library.get(index);
	}
	
	public void setLibrary(int index, Library library)
	{
		_library.set(index, library);
	}
	
	public IXMLSerializable getSerializableLibrary()
	{
		return _library;
	}
	
	public void addLibrary(Library library)
	{
		_library.add(library);
	}
	
	public int getLibraryCount()
	{
		return _library.size();
	}
	
	public void clearLibrary()
	{
		_library.clear();
	}
	
	public Markup getMarkup(int index)
	{
		return (Markup)_markup.get(index);
	}
	
	public void setMarkup(int index, Markup markup)
	{
		_markup.set(index, markup);
	}
	
	public IXMLSerializable getSerializableMarkup()
	{
		return _markup;
	}
	
	public void addMarkup(Markup markup)
	{
		_markup.add(markup);
	}
	
	public int getMarkupCount()
	{
		return _markup.size();
	}
	
	public void clearMarkup()
	{
		_markup.clear();
	}
	
	public FragmentInstance getSubfragment(int index)
	{
		return (FragmentInstance)_subfragment.get(index);
	}
	
	public void setSubfragment(int index, FragmentInstance subfragment)
	{
		_subfragment.set(index, subfragment);
	}
	
	public IXMLSerializable getSerializableSubfragment()
	{
		return _subfragment;
	}
	
	public void addSubfragment(FragmentInstance subfragment)
	{
		_subfragment.add(subfragment);
	}
	
	public int getSubfragmentCount()
	{
		return _subfragment.size();
	}
	
	public void clearSubfragment()
	{
		_subfragment.clear();
	}
	
	public Error getError()
	{
		return _error;
	}
	
	public void setError(Error error)
	{
		_error=error;
	}
	
	public TransientUpdate getTransientUpdate(int index)
	{
		return (TransientUpdate)_transientUpdate.get(index);
	}
	
	public void setTransientUpdate(int index, TransientUpdate transientUpdate)
	{
		_transientUpdate.set(index, transientUpdate);
	}
	
	public IXMLSerializable getSerializableTransientUpdate()
	{
		return _transientUpdate;
	}
	
	public void addTransientUpdate(TransientUpdate transientUpdate)
	{
		_transientUpdate.add(transientUpdate);
	}
	
	public int getTransientUpdateCount()
	{
		return _transientUpdate.size();
	}
	
	public void clearTransientUpdate()
	{
		_transientUpdate.clear();
	}
	
	public Params getCustomUpdate()
	{
		return _customUpdate;
	}
	
	public void setCustomUpdate(Params customUpdate)
	{
		_customUpdate=customUpdate;
	}
	
	public Event getEvent(int index)
	{
		return (Event)_event.get(index);
	}
	
	public void setEvent(int index, Event event)
	{
		_event.set(index, event);
	}
	
	public IXMLSerializable getSerializableEvent()
	{
		return _event;
	}
	
	public void addEvent(Event event)
	{
		_event.add(event);
	}
	
	public int getEventCount()
	{
		return _event.size();
	}
	
	public void clearEvent()
	{
		_event.clear();
	}
	
	public String getPreferredTitle()
	{
		return _preferredTitle;
	}
	
	public void setPreferredTitle(String preferredTitle)
	{
		_preferredTitle=preferredTitle;
	}
	
	public String getRedirectURL()
	{
		return _redirectURL;
	}
	
	public void setRedirectURL(String redirectURL)
	{
		_redirectURL=redirectURL;
	}
	
	public Binary getCustom()
	{
		return _custom;
	}
	
	public void setCustom(Binary custom)
	{
		_custom=custom;
	}
	
	public Binary getState()
	{
		return _state;
	}
	
	public void setState(Binary state)
	{
		_state=state;
	}
	
	public Delay getDelay()
	{
		return _delay;
	}
	
	public void setDelay(Delay delay)
	{
		_delay=delay;
	}
	
	public Validator getValidator()
	{
		return _validator;
	}
	
	public void setValidator(Validator validator)
	{
		_validator=validator;
	}
	
	public QName getNewMode()
	{
		return _newMode;
	}
	
	public void setNewMode(QName newMode)
	{
		_newMode=newMode;
	}
	
	public QName getNewWindowState()
	{
		return _newWindowState;
	}
	
	public void setNewWindowState(QName newWindowState)
	{
		_newWindowState=newWindowState;
	}
	
	public String getNewView()
	{
		return _newView;
	}
	
	public void setNewView(String newView)
	{
		_newView=newView;
	}
	
	/**
	 * Resets every field: single values become null, and each list is replaced by a new empty one,
	 * dropping earlier entries. read appends without clearing, so calling init is the way to reuse
	 * an instance for a second read.
	 */
	public void init()
	{
		_id=null;
		_info=null;
		_meta=null;
		_css = new SerializableList("css");
		_library = new SerializableList("library");
		_markup = new SerializableList("markup");
		_subfragment = new SerializableList("subfragment");
		_error=null;
		_transientUpdate = new SerializableList("transientUpdate");
		_customUpdate=null;
		_event = new SerializableList("event");
		_preferredTitle=null;
		_redirectURL=null;
		_custom=null;
		_state=null;
		_delay=null;
		_validator=null;
		_newMode=null;
		_newWindowState=null;
		_newView=null;
	}
	
	@Override
	public void read(XMLStreamReader xsr) throws XMLStreamException
	{
		// The reader starts on <fragment>. The loop relies on each child read leaving the reader
		// at or past that child's end tag, so the first END_ELEMENT this loop reaches directly
		// ends the read.
		while (xsr.hasNext()){
			switch(xsr.next()){
				case XMLStreamConstants.START_ELEMENT:
					if ("id".equals(xsr.getLocalName())){
						// Single-valued children overwrite their field, so if id appears twice the
						// last value wins.
						_id = xsr.getElementText();
					} else if ("info".equals(xsr.getLocalName())){
						_info = new Info();
						_info.read(xsr);
					} else if ("meta".equals(xsr.getLocalName())){
						_meta = new Meta();
						_meta.read(xsr);
					} else if ("css".equals(xsr.getLocalName())){
						Css elem = new Css();
						elem.read(xsr);
						// Repeatable children are appended in document order; three css elements
						// give getCssCount() == 3.
						_css.add(elem);
					} else if ("library".equals(xsr.getLocalName())){
						Library elem = new Library();
						elem.read(xsr);
						_library.add(elem);
					} else if ("markup".equals(xsr.getLocalName())){
						Markup elem = new Markup();
						elem.read(xsr);
						_markup.add(elem);
					} else if ("subfragment".equals(xsr.getLocalName())){
						FragmentInstance elem = new FragmentInstance();
						elem.read(xsr);
						_subfragment.add(elem);
					} else if ("error".equals(xsr.getLocalName())){
						_error = new Error();
						_error.read(xsr);
					} else if ("transientUpdate".equals(xsr.getLocalName())){
						// Created through this Fragment because TransientUpdate is an inner class.
						// Its read picks up scope and channel before the Param content.
						TransientUpdate elem = new TransientUpdate();
						elem.read(xsr);
						_transientUpdate.add(elem);
					} else if ("customUpdate".equals(xsr.getLocalName())){
						_customUpdate = new Params();
						_customUpdate.read(xsr);
					} else if ("event".equals(xsr.getLocalName())){
						Event elem = new Event();
						elem.read(xsr);
						_event.add(elem);
					} else if ("preferredTitle".equals(xsr.getLocalName())){
						_preferredTitle = xsr.getElementText();
					} else if ("redirectURL".equals(xsr.getLocalName())){
						_redirectURL = xsr.getElementText();
					} else if ("custom".equals(xsr.getLocalName())){
						_custom = new Binary();
						_custom.read(xsr);
					} else if ("state".equals(xsr.getLocalName())){
						_state = new Binary();
						_state.read(xsr);
					} else if ("delay".equals(xsr.getLocalName())){
						_delay = new Delay();
						_delay.read(xsr);
					} else if ("validator".equals(xsr.getLocalName())){
						_validator = new Validator();
						_validator.read(xsr);
					} else if ("newMode".equals(xsr.getLocalName())){
						_newMode = new QName();
						_newMode.read(xsr);
					} else if ("newWindowState".equals(xsr.getLocalName())){
						_newWindowState = new QName();
						_newWindowState.read(xsr);
					} else if ("newView".equals(xsr.getLocalName())){
						_newView = xsr.getElementText();
					} else {
						// Unrecognised children are printed to standard output and handed to
						// moveToNextSibling; nothing from them is kept.
						System.out.println("The element '" + xsr.getName() + "' is unexpected here.");
						System.out.println("TODO: unknown element: " + xsr.getName());						
						StaxUtils.moveToNextSibling(xsr);
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					//assume next tag is </fragment>
					return;
			}
		}
		xsr.nextTag(); //</fragment>
	}
	
	@Override
	public void write(XMLStreamWriter xsw) throws XMLStreamException
	{
		// The fragment element is opened here. Each single child is wrapped in its named element
		// before its own write is called, and list fields are written through SerializableList,
		// which was created with the element name.
		xsw.writeStartElement("fragment");
		if (_id!=null){
			StaxUtils.writeTextElement(xsw, "id", _id);
		}
		
		if (_info!=null){
			xsw.writeStartElement("info");
			_info.write(xsw);
			xsw.writeEndElement();
		}
		
		if (_meta!=null){
			xsw.writeStartElement("meta");
			_meta.write(xsw);
			xsw.writeEndElement();
		}
		
		// The lists are only ever assigned in init, so these checks pass, and empty lists are
		// still handed to write.
		if (_css!=null){
			_css.write(xsw);
		}
		
		if (_library!=null){
			_library.write(xsw);
		}
		
		if (_markup!=null){
			_markup.write(xsw);
		}
		
		if (_subfragment!=null){
			_subfragment.write(xsw);
		}
		
		if (_error!=null){
			xsw.writeStartElement("error");
			_error.write(xsw);
			xsw.writeEndElement();
		}
		
		if (_transientUpdate!=null){
			_transientUpdate.write(xsw);
		}
		
		if (_customUpdate!=null){
			xsw.writeStartElement("customUpdate");
			_customUpdate.write(xsw);
			xsw.writeEndElement();
		}
		
		if (_event!=null){
			_event.write(xsw);
		}
		
		// Plain text children go through StaxUtils.writeTextElement instead of a start and end
		// pair.
		if (_preferredTitle!=null){
			StaxUtils.writeTextElement(xsw, "preferredTitle", _preferredTitle);
		}
		
		if (_redirectURL!=null){
			StaxUtils.writeTextElement(xsw, "redirectURL", _redirectURL);
		}
		
		if (_custom!=null){
			xsw.writeStartElement("custom");
			_custom.write(xsw);
			xsw.writeEndElement();
		}
		
		if (_state!=null){
			xsw.writeStartElement("state");
			_state.write(xsw);
			xsw.writeEndElement();
		}
		
		if (_delay!=null){
			xsw.writeStartElement("delay");
			_delay.write(xsw);
			xsw.writeEndElement();
		}
		
		if (_validator!=null){
			xsw.writeStartElement("validator");
			_validator.write(xsw);
			xsw.writeEndElement();
		}
		
		// QName values are written inside newMode and newWindowState wrappers, mirroring read,
		// which hands those elements to QName.read.
		if (_newMode!=null){
			xsw.writeStartElement("newMode");
			_newMode.write(xsw);
			xsw.writeEndElement();
		}
		
		if (_newWindowState!=null){
			xsw.writeStartElement("newWindowState");
			_newWindowState.write(xsw);
			xsw.writeEndElement();
		}
		
		if (_newView!=null){
			StaxUtils.writeTextElement(xsw, "newView", _newView);
		}
		// Closes the fragment element opened at the start, so write produces one complete element.
		xsw.writeEndElement();
	}
}
