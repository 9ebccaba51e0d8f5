/*
 * Holds one fragment's data and moves it to and from XML with StAX. Single children (id, info,
 * meta, error, state and others) sit in plain fields, and repeated children (css, library, markup,
 * subfragment, transientUpdate, event) sit in SerializableList instances that init creates. read
 * walks the child elements of the current element in any order, picks a handler by local name, and
 * lets each nested type read its own content. write opens a "fragment" element and emits the
 * children in a fixed order. The inner classes TransientUpdate and Validator follow the same
 * read/write pattern, and both are non-static, so each instance is bound to an enclosing Fragment.
 */
package com.norbevia.portal.fragment.service.schema;

import com.norbevia.portal.schemas.QName;
import com.norbevia.portal.schemas.SerializableList;
import com.norbevia.portal.schemas.fragments.Binary;
import com.norbevia.portal.schemas.fragments.Css;
import com.norbevia.portal.schemas.fragments.Delay;
import com.norbevia.portal.schemas.fragments.Error;
import com.norbevia.portal.schemas.fragments.Event;
import com.norbevia.portal.schemas.fragments.FragmentInstance;
import com.norbevia.portal.schemas.fragments.Info;
import com.norbevia.portal.schemas.fragments.Library;
import com.norbevia.portal.schemas.fragments.Markup;
import com.norbevia.portal.schemas.fragments.Meta;
import com.norbevia.portal.schemas.fragments.Param;
import com.norbevia.portal.schemas.fragments.Params;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Fragment implements IXMLSerializable {

	/**
	 * A Param extended with optional scope and channel attributes. Because the class is not
	 * static, code outside Fragment must create one as fragment.new TransientUpdate().
	 */
	public class TransientUpdate extends Param implements IXMLSerializable {
		
		private String _scope;
		private String _channel;
		
		public TransientUpdate(){
			init();
		}
		
		/**
		 * Calls super.init() first so the inherited Param state is reset along with the two
		 * attributes; both constructors depend on this reset.
		 */
		public void init() {
			super.init();
			_scope = null;
			_channel = null;
		}
		
		public String getScope() {
			return _scope;
		}
		
		public void setScope(String scope) {
			this._scope = scope;
		}
		
		public String getChannel() {
			return _channel;
		}
		
		public void setChannel(String channel) {
			this._channel = channel;
		}
		
		/**
		 * Attributes are read before super.read because StAX only allows getAttributeValue while
		 * the reader is on the start tag, and super.read moves the reader on. An absent attribute
		 * comes back as null, which write then skips.
		 */
		public void read(final XMLStreamReader xsr) throws XMLStreamException {
			this._scope = xsr.getAttributeValue("", "scope");
			this._channel = xsr.getAttributeValue("", "channel");			
			super.read(xsr);
		}
		
		/**
		 * writeAttribute is only valid straight after a start tag, so both attributes must go out
		 * before super.write emits any content. The caller opens and closes the element around
		 * this call.
		 */
		public void write(final XMLStreamWriter xsw) throws XMLStreamException {
			if(_scope!=null){ xsw.writeAttribute("scope", _scope); }
			if(_channel!=null){ xsw.writeAttribute("channel", _channel); }
			super.write(xsw);
		}
	}
	
	/**
	 * Optional pair made of a binary "remote" child and a text "client" child.
	 */
	public class Validator implements IXMLSerializable {
		
		private Binary _remote;
		private String _client;
		
		public Validator(){
			init();
		}
		
		public void init() {
			_remote = null;
			_client = null;
		}
		
		public Binary getRemote() {
			return _remote;
		}
		
		public void setRemote(Binary remote) {
			this._remote = remote;
		}
		
		public String getClient() {
			return _client;
		}
		
		public void setClient(String client) {
			this._client = client;
		}
		
		/**
		 * Expects the reader on the validator start tag. Each child handler consumes its child up
		 * to and including that child's end tag, so the first END_ELEMENT this loop sees is the
		 * validator's own, and the method returns with the reader left there.
		 */
		public void read(final XMLStreamReader xsr) throws XMLStreamException {
			while (xsr.hasNext()) {
				switch(xsr.next()) {
				case XMLStreamConstants.START_ELEMENT: {
					if ("remote".equals(xsr.getLocalName())) {
						_remote = new Binary();
						_remote.read(xsr);
					} else
					if ("client".equals(xsr.getLocalName())) {
						// getElementText requires text-only content and leaves the reader on the
						// client end tag.
						_client = xsr.getElementText();
					} else
					{
						System.out.println("The element '" + xsr.getName() + "' is unexpected here.");
						// Unknown element: skip
						System.out.println("TODO: unknown element: " + xsr.getName());
						// Skips the unknown element so that its end tag is not mistaken for the
						// validator's end tag.
						StaxUtils.moveToNextSibling(xsr);
					}
					break;
				}
				case XMLStreamConstants.END_ELEMENT: {
					return;
				}
				}
			}
			// Reached only if the stream runs out before any end tag is seen.
			xsr.nextTag();
		}
		
		/**
		 * Emits only child elements; Fragment.write wraps them in the validator element. A null
		 * child is left out, so an empty Validator writes nothing between those tags.
		 */
		public void write(final XMLStreamWriter xsw) throws XMLStreamException {
			if(null!=_remote) {
				xsw.writeStartElement("remote");
					_remote.write(xsw);
				xsw.writeEndElement();
			}
			if(null!=_client) { StaxUtils.writeTextElement(xsw, "client", _client); }
			
		}
	}
	
	
	
	
	// Fields
	private String _id;
	private Info _info;
	private Meta _meta;
	/**
	 * Repeated children are stored as untyped SerializableList instances, each created in init
	 * with its element name. No setter replaces these lists, so after construction they are not
	 * null.
	 */
	private SerializableList _css;
	private SerializableList _library;
	private SerializableList _markup;
	private SerializableList _subfragment;
	private Error _error;
	private SerializableList _transientUpdate;
	private Params _customUpdate;
	private SerializableList _event;
	private String _preferredTitle;
	private String _redirectURL;
	private Binary _custom;
	private String _state;
	private Delay _delay;
	private Validator _validator;
	private QName _newMode;
	private QName _newWindowState;
	private String _newView;
	
	// Constructors
	public Fragment() {
		init();
	}	
	
	// Methods
	public String getId() {
		return _id;
	}
	
	public void setId(String id) {
		this._id = id;
	}
	
	public Info getInfo() {
		return _info;
	}
	
	public void setInfo(Info info) {
		this._info = info;
	}
	
	public Meta getMeta() {
		return _meta;
	}
	
	public void setMeta(Meta meta) {
		this._meta = meta;
	}
	
	/**
	 * The list is untyped, so the item is cast back; addCss, setCss and read only ever store Css
	 * objects here.
	 */
	public Css getCss(int index) {
		// get array item at index.
		return (Css) _css.get(index);
	}
	
	public void setCss(int index, Css css) {
		// set array item at index.
		_css.set(index, css);
	}

	/**
	 * Returns the list field itself, not a copy, so changes made through it show up in this
	 * fragment.
	 */
	public IXMLSerializable getSerializableCss() {
		return _css;
	}

	public void addCss(Css css) {
		_css.add(css);
	}
	
	public int getCssCount() {
		return _css.size();
	}
	
	/**
	 * Empties the existing list object rather than replacing it, so references from
	 * getSerializableCss stay attached to this fragment.
	 */
	public void clearCss() {
		_css.clear();
	}

	public Library getLibrary(int index) {
		// get array item at index.
		return (Library) _library.get(index);
	}
	
	public void setLibrary(int index, Library library ) {
		// set array item at index.
		_library.set(index, library);
	}

	public IXMLSerializable getSerializableLibrary() {
		return _library;
	}

	public void addLibrary(Library library) {
		_library.add(library);
	}
	
	public int getLibraryCount() {
		return _library.size();
	}
	
	public void clearLibrary() {
		_library.clear();
	}

	public Markup getMarkup(int index) {
		// get array item at index.
		return (Markup) _markup.get(index);
	}
	
	public void setMarkup(int index, Markup markup ) {
		// set array item at index.
		_markup.set(index, markup);
	}

	public IXMLSerializable getSerializableMarkup() {
		return _markup;
	}

	public void addMarkup(Markup markup) {
		_markup.add(markup);
	}
	
	public int getMarkupCount() {
		return _markup.size();
	}
	
	public void clearMarkup() {
		_markup.clear();
	}

	public FragmentInstance getSubfragment(int index) {
		// get array item at index.
		return (FragmentInstance) _subfragment.get(index);
	}
	
	public void setSubfragment(int index, FragmentInstance subfragment) {
		// set array item at index.
		_subfragment.set(index, subfragment);
	}

	public IXMLSerializable getSerializableSubfragment() {
		return _subfragment;
	}

	public void addSubfragment(FragmentInstance subfragment) {
		_subfragment.add(subfragment);
	}
	
	public int getSubfragmentCount() {
		return _subfragment.size();
	}
	
	public void clearSubfragment() {
		_subfragment.clear();
	}
	
	public Error getError() {
		return _error;
	}
	
	public void setError(Error error) {
		this._error = error;
	}
	
	public TransientUpdate getTransientUpdate(int index) {
		// get array item at index.
		return (TransientUpdate) _transientUpdate.get(index);
	}
	
	public void setTransientUpdate(int index, TransientUpdate transientUpdate ) {
		// set array item at index.
		_transientUpdate.set(index, transientUpdate);
	}

	public IXMLSerializable getSerializableTransientUpdate() {
		return _transientUpdate;
	}

	public void addTransientUpdate(TransientUpdate transientUpdate) {
		_transientUpdate.add(transientUpdate);
	}
	
	public int getTransientUpdateCount() {
		return _transientUpdate.size();
	}
	
	public void clearTransientUpdate() {
		_transientUpdate.clear();
	}
		
	public Params getCustomUpdate() {
		return _customUpdate;
	}
	
	public void setCustomUpdate(Params customUpdate) {
		this._customUpdate = customUpdate;
	}
	
	public Event getEvent(int index) {
		// get array item at index.
		return (Event) _event.get(index);
	}
	
	public void setEvent(int index, Event event ) {
		// set array item at index.
		_event.set(index, event);
	}

	public IXMLSerializable getSerializableEvent() {
		return _event;
	}

	public void addEvent(Event event) {
		_event.add(event);
	}
	
	public int getEventCount() {
		return _event.size();
	}
	
	public void clearEvent() {
		_event.clear();
	}
	
	public String getPreferredTitle() {
		return _preferredTitle;
	}
	
	public void setPreferredTitle(String preferredTitle) {
		this._preferredTitle = preferredTitle;
	}
	
	public String getRedirectURL() {
		return _redirectURL;
	}
	
	public void setRedirectURL(String redirectURL) {
		this._redirectURL = redirectURL;
	}
	
	public Binary getCustom() {
		return _custom;
	}
	
	public void setCustom(Binary custom) {
		this._custom = custom;
	}
	
	public String getState() {
		return _state;
	}
	
	public void setState(String state) {
		this._state = state;
	}
	
	public Delay getDelay() {
		return _delay;
	}
	
	public void setDelay(Delay delay) {
		this._delay = delay;
	}
	
	public Validator getValidator() {
		return _validator;
	}
	
	public void setValidator(Validator validator) {
		this._validator = validator;
	}
	
	public QName getNewMode() {
		return _newMode;
	}
	
	public void setNewMode(QName newMode) {
		this._newMode = newMode;
	}
	
	public QName getNewWindowState() {
		return _newWindowState;
	}
	
	public void setNewWindowState(QName newWindowState) {
		this._newWindowState = newWindowState;
	}
	
	public String getNewView() {
		return _newView;
	}
	
	public void setNewView(String newView) {
		this._newView = newView;
	}
	
	/**
	 * Called by the constructor. Calling it again on a populated fragment replaces every list with
	 * a new empty one, so any list reference obtained earlier from a getSerializable method is cut
	 * off from this fragment.
	 */
	public void init() {
		_id = null;
		_info = null;
		_meta = null;
		_css = new SerializableList("css");
		_library = new SerializableList("library");
		_markup = new SerializableList("markup");
		_subfragment = new SerializableList("subfragment");
		_error = null;
		_transientUpdate = new SerializableList("transientUpdate");
		_customUpdate = null;
		_event = new SerializableList("event");
		_preferredTitle = null;
		_redirectURL = null;
		_custom = null;
		_state = null;
		_delay = null;
		_validator = null;
		_newMode = null;
		_newWindowState = null;
		_newView = null;
	}
	
	/**
	 * Expects the reader on the fragment's start tag. Lists are not cleared first, so reading into
	 * a fragment that already holds two css items and meeting three more leaves five. A single
	 * field that occurs twice keeps the last value read.
	 */
	public void read(final XMLStreamReader xsr) throws XMLStreamException {
		// Iterate over the child elements.
		// Document order is not strictly checked.
		while (xsr.hasNext()) {
			switch(xsr.next()) {
			case XMLStreamConstants.START_ELEMENT: {
				if ("id".equals(xsr.getLocalName())) {
					// getElementText leaves the reader on the id end tag, so the next loop pass
					// reaches the following sibling.
					_id = xsr.getElementText();
				} else
				if ("info".equals(xsr.getLocalName())) {
					_info = new Info();
					_info.read(xsr);
				} else
				if ("meta".equals(xsr.getLocalName())) {
					_meta = new Meta();
					_meta.read(xsr);
				} else
				if ("css".equals(xsr.getLocalName())) {
					Css elem = new Css();
					elem.read(xsr);
					// The item is read fully before it is appended, so an exception during
					// elem.read leaves the list without a half-read item.
					_css.add(elem);
				} else
				if ("library".equals(xsr.getLocalName())) {
					Library elem = new Library();
					elem.read(xsr);
					_library.add(elem);
				} else
				if ("markup".equals(xsr.getLocalName())) {
					Markup elem = new Markup();
					elem.read(xsr);
					_markup.add(elem);
				} else
				if ("subfragment".equals(xsr.getLocalName())) {
					FragmentInstance elem = new FragmentInstance();
					elem.read(xsr);
					_subfragment.add(elem);
				} else 
				if ("error".equals(xsr.getLocalName())) {
					_error =  new Error();
					_error.read(xsr);
				} else
				if ("transientUpdate".equals(xsr.getLocalName())) {
					// Created through the implicit enclosing instance, so each read
					// TransientUpdate is bound to this fragment.
					TransientUpdate elem = new TransientUpdate();
					elem.read(xsr);
					_transientUpdate.add(elem);
				} else
				if ("customUpdate".equals(xsr.getLocalName())) {
					_customUpdate =  new Params();
					_customUpdate.read(xsr);
				} else
				if ("event".equals(xsr.getLocalName())) {
					Event elem = new Event();
					elem.read(xsr);
					_event.add(elem);
				} else
				if ("preferredTitle".equals(xsr.getLocalName())) {
					_preferredTitle = xsr.getElementText();
				} else
				if ("redirectURL".equals(xsr.getLocalName())) {
					_redirectURL = xsr.getElementText();
				} else
				if ("custom".equals(xsr.getLocalName())) {
					_custom = new Binary();
					_custom.read(xsr);
				} 
					else
					if ("state".equals(xsr.getLocalName())) {
						_state = xsr.getElementText();
					} else
				if ("delay".equals(xsr.getLocalName())) {
					_delay = new Delay();
					_delay.read(xsr);
				} else
				if ("validator".equals(xsr.getLocalName())) {
					// The new Validator is bound to this fragment as its enclosing instance, in
					// the same way as TransientUpdate.
					_validator = new Validator();
					_validator.read(xsr);
				} else
				if ("newMode".equals(xsr.getLocalName())) {
					// newMode and newWindowState are read as QName objects, not as text, so their
					// content format is up to QName.read.
					_newMode = new QName();
					_newMode.read(xsr);
				} else
				if ("newWindowState".equals(xsr.getLocalName())) {
					_newWindowState = new QName();
					_newWindowState.read(xsr);
				} else
				if ("newView".equals(xsr.getLocalName())) {
					_newView = xsr.getElementText();
				} else 
				{
					System.out.println("The element '" + xsr.getName() + "' is unexpected here.");
					// Unknown element: skip
					System.out.println("TODO: unknown element: " + xsr.getName());
					// Unknown children are reported on standard output and skipped, so they are
					// lost when the fragment is written back.
					StaxUtils.moveToNextSibling(xsr);
				}
				break;
			}
			// Each handler above consumes through its child's end tag, so this END_ELEMENT is the
			// fragment's own. The reader is left on it, ready for the caller's next step.
			case XMLStreamConstants.END_ELEMENT: {
				return;
			}
			}
		}
		// Reached only if the stream ends without a closing tag for the fragment.
		xsr.nextTag();
    }

	/**
	 * Unlike read, which expects the caller to be on the start tag already, write opens and closes
	 * the fragment element itself. Children come out in the order id, info, meta, css, library,
	 * markup, subfragment, error, transientUpdate, customUpdate, event, preferredTitle,
	 * redirectURL, custom, state, delay, validator, newMode, newWindowState, newView. Since read
	 * accepts any order, a read followed by a write puts the children into this order.
	 */
	public void write(final XMLStreamWriter xsw) throws XMLStreamException {
		xsw.writeStartElement("fragment");
			if(_id!=null){ StaxUtils.writeTextElement(xsw, "id", _id); }
			
			if(_info!=null){ 
				xsw.writeStartElement("info");
					_info.write(xsw);
				xsw.writeEndElement();
			}
			
			if(_meta!=null){ 
				xsw.writeStartElement("meta");
					_meta.write(xsw);
				xsw.writeEndElement();
			}
			
			// The list fields are non-null after init, so these checks pass; each list decides for
			// itself how its items, or an empty list, are written.
			if(_css!=null) { _css.write(xsw); }
			if(_library!=null) { _library.write(xsw); }
			if(_markup!=null) { _markup.write(xsw); }
			if(_subfragment!=null) { _subfragment.write(xsw); }
			// Error, Params, Binary, Delay, Validator and QName only write their content, so this
			// method writes their wrapper elements around them.
			if(null != _error) { 
				xsw.writeStartElement("error");
					_error.write(xsw); 
				xsw.writeEndElement();
			}			
			if(_transientUpdate!=null) { _transientUpdate.write(xsw); }	
			if(_customUpdate!=null) {
				xsw.writeStartElement("customUpdate");
					_customUpdate.write(xsw); 
				xsw.writeEndElement();
			}
			if(_event!=null) { _event.write(xsw); }
			if(_preferredTitle!=null) { StaxUtils.writeTextElement(xsw, "preferredTitle", _preferredTitle); }

			if(_redirectURL!=null) { StaxUtils.writeTextElement(xsw, "redirectURL", _redirectURL); }

			if(_custom!=null) {
				xsw.writeStartElement("custom");
					_custom.write(xsw); 
				xsw.writeEndElement();
			}

			if(_state!=null) { StaxUtils.writeTextElement(xsw, "state", _state); }
			if(_delay!=null) {
				xsw.writeStartElement("delay");
					_delay.write(xsw);
				xsw.writeEndElement();
			}
			if(_validator!=null) { 
				xsw.writeStartElement("validator");
					_validator.write(xsw);
				xsw.writeEndElement();
			}
			
			if(_newMode!=null) {
				xsw.writeStartElement("newMode");
					_newMode.write(xsw);
				xsw.writeEndElement();
			}
			if(_newWindowState!=null) {
				xsw.writeStartElement("newWindowState");
					_newWindowState.write(xsw);
				xsw.writeEndElement();
			}
			if(_newView!=null) { 
				StaxUtils.writeTextElement(xsw, "newView", _newView); 
			}
		// Closes the fragment element opened at the start of this method.
		xsw.writeEndElement();
	}
}
