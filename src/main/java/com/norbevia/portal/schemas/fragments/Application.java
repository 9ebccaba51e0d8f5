package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.SerializableList;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Maps an element with optional info, styles, libraries and default children. Read starts on the
 * element's start tag and ends on its end tag, while write emits the "application" element itself.
 */
public class Application implements IXMLSerializable {

	/**
	 * Non-static inner class, so an instance needs an enclosing Application, for example app.new
	 * Styles().
	 */
	public class Styles implements IXMLSerializable {

		// field _css
		private SerializableList _css;

		/**
		 * Default Constructor.
		 */
		public Styles() {
			init();
		}

		/**
		 * Retrieve a value of the _css field.
		 * 
		 * @return Css
		 */
		@SuppressWarnings({ "cast" })
		public Css getCss(int index) {
			return (Css)_css.get(index);
		}

		/**
		 * Set a value of the _css field.
		 * 
		 * @param newValue
		 *            value to set _css to.
		 */
		public void setCss(int index, Css newValue) {
			_css.set(index, newValue);
		}
		
		/**
		 * Returns the backing list itself, so changes made through it change this object.
		 */
		public IXMLSerializable getSerializableCss() {
			return _css;
		}

		/**
		 * Add a value to the _css field.
		 * 
		 * @param newValue
		 *            value to add to _css.
		 */
		public void addCss(Css newValue) {
			_css.add(newValue);
		}

		/**
		 * Retrieve the number of values of the _css field.
		 * 
		 * @return count of values in _css.
		 */
		public int getCssCount() {
			return _css.size();
		}

		/**
		 * Clear all values of the _css field.
		 */
		public void clearCss() {
			_css.clear();
		}

		/**
		 * Init all fields.
		 */
		public void init() {
			// Replacing the list drops any entries added before init is called.
			_css = new SerializableList("css");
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
			// Relies on each child read leaving the reader on that child's end tag. The first
			// END_ELEMENT seen here is then this element's own.
			while (xsr.hasNext()) {
				int eventType = xsr.next();
				switch (eventType) {
				case XMLStreamConstants.START_ELEMENT:
					if ("css".equals(xsr.getLocalName())) {
						Css value = new Css();
						value.read(xsr);
						// Entries are appended in document order. Repeated css elements all end up
						// in the list.
						_css.add(value);
					} else {
						System.out.println("The element '" + xsr.getName() + "' is unexpected here.");
						// TODO: log warning? unknown element.
						System.out.println("TODO: unknown element: " + xsr.getName());
						// Skips the unexpected element's whole subtree so that its end tag does
						// not end this loop.
						StaxUtils.moveToNextSibling(xsr);
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					return;
				default:
					break;
				}
			}
			// Move to end of stream
			xsr.nextTag();
		}

		/**
		 * Write all fields.
		 * 
		 * @param xsw
		 *            The writer that will receive our content.
		 * 
		 * @throws XMLStreamException
		 *             "If an I/O exception occurs on the outputstream when writing the generated XML".
		 */
		@Override
		public void write(XMLStreamWriter xsw) throws XMLStreamException {
			// Writes only the list entries. The enclosing "styles" element is written by
			// Application.write.
			if (_css != null) {
				_css.write(xsw);
			}
		}

	}

	/**
	 * Same shape as Styles, holding Library entries that are read from "library" children.
	 */
	public class Libraries implements IXMLSerializable {

		// field _library
		private SerializableList _library;

		/**
		 * Default Constructor.
		 */
		public Libraries() {
			init();
		}

		/**
		 * Retrieve a value of the _library field.
		 * 
		 * @return Library
		 */
		@SuppressWarnings({ "cast" })
		public Library getLibrary(int index) {
			return (Library)_library.get(index);
		}

		/**
		 * Set a value of the _library field.
		 * 
		 * @param newValue
		 *            value to set _library to.
		 */
		public void setLibrary(int index, Library newValue) {
			_library.set(index, newValue);
		}
		
		public IXMLSerializable getSerializableLibrary() {
			return _library;
		}

		/**
		 * Add a value to the _library field.
		 * 
		 * @param newValue
		 *            value to add to _library.
		 */
		public void addLibrary(Library newValue) {
			_library.add(newValue);
		}

		/**
		 * Retrieve the number of values of the _library field.
		 * 
		 * @return count of values in _library.
		 */
		public int getLibraryCount() {
			return _library.size();
		}

		/**
		 * Clear all values of the _library field.
		 */
		public void clearLibrary() {
			_library.clear();
		}

		/**
		 * Init all fields.
		 */
		public void init() {
			_library = new SerializableList("library");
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
			while (xsr.hasNext()) {
				int eventType = xsr.next();
				switch (eventType) {
				case XMLStreamConstants.START_ELEMENT:
					if ("library".equals(xsr.getLocalName())) {
						Library value = new Library();
						value.read(xsr);
						_library.add(value);
					} else {
						System.out.println("The element '" + xsr.getName() + "' is unexpected here.");
						// TODO: log warning? unknown element.
						System.out.println("TODO: unknown element: " + xsr.getName());
						StaxUtils.moveToNextSibling(xsr);
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					return;
				default:
					break;
				}
			}
			// Move to end of stream
			xsr.nextTag();
		}

		/**
		 * Write all fields.
		 * 
		 * @param xsw
		 *            The writer that will receive our content.
		 * 
		 * @throws XMLStreamException
		 *             "If an I/O exception occurs on the outputstream when writing the generated XML".
		 */
		@Override
		public void write(XMLStreamWriter xsw) throws XMLStreamException {
			// Writes only the list entries. The enclosing "libraries" element is written by
			// Application.write.
			if (_library != null) {
				_library.write(xsw);
			}
		}

	}

	// field _info
	private Info _info;

	// field _styles
	private Styles _styles;

	// field _libraries
	private Libraries _libraries;

	// field _default
	private FragmentInstance _default;

	/**
	 * Default Constructor.
	 */
	public Application() {
		init();
	}

	/**
	 * Retrieve the value for the _info field.
	 * 
	 * @return Info
	 */
	public Info getInfo() {
		return _info;
	}

	/**
	 * Set the value for the _info field.
	 * 
	 * @param newValue
	 *            value to set _info to.
	 */
	public void setInfo(Info newValue) {
		_info = newValue;
	}

	/**
	 * Retrieve the value for the _styles field.
	 * 
	 * @return Styles
	 */
	public Styles getStyles() {
		return _styles;
	}

	/**
	 * Set the value for the _styles field.
	 * 
	 * @param newValue
	 *            value to set _styles to.
	 */
	public void setStyles(Styles newValue) {
		_styles = newValue;
	}

	/**
	 * Retrieve the value for the _libraries field.
	 * 
	 * @return Libraries
	 */
	public Libraries getLibraries() {
		return _libraries;
	}

	/**
	 * Set the value for the _libraries field.
	 * 
	 * @param newValue
	 *            value to set _libraries to.
	 */
	public void setLibraries(Libraries newValue) {
		_libraries = newValue;
	}

	/**
	 * Retrieve the value for the _default field.
	 * 
	 * @return FragmentInstance
	 */
	public FragmentInstance getDefault() {
		return _default;
	}

	/**
	 * Set the value for the _default field.
	 * 
	 * @param newValue
	 *            value to set _default to.
	 */
	public void setDefault(FragmentInstance newValue) {
		_default = newValue;
	}

	/**
	 * Init all fields.
	 */
	public void init() {
		// All children start as null, so write omits each one until it is set or read.
		_info = null;
		_styles = null;
		_libraries = null;
		_default = null;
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
		while (xsr.hasNext()) {
			int eventType = xsr.next();
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				if ("info".equals(xsr.getLocalName())) {
					// If a child name repeats, the later element replaces the earlier one.
					_info = new Info();
					_info.read(xsr);
				} else if ("styles".equals(xsr.getLocalName())) {
					// Creating the inner class here binds this Application as its enclosing
					// instance.
					_styles = new Styles();
					_styles.read(xsr);
				} else if ("libraries".equals(xsr.getLocalName())) {
					_libraries = new Libraries();
					_libraries.read(xsr);
				} else if ("default".equals(xsr.getLocalName())) {
					_default = new FragmentInstance();
					_default.read(xsr);
				} else {
					System.out.println("The element '" + xsr.getName() + "' is unexpected here.");
					// TODO: log warning? unknown element.
					System.out.println("TODO: unknown element: " + xsr.getName());
					// Skips the unknown child's subtree so the loop resumes at its next sibling.
					StaxUtils.moveToNextSibling(xsr);
				}
				break;
			case XMLStreamConstants.END_ELEMENT:
				// Only reached on this element's end tag, because child reads and skips consume
				// their own end tags.
				return;
			default:
				break;
			}
		}
		// Move to end of stream
		xsr.nextTag();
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
		// Children are always written in the order info, styles, libraries, default, whatever
		// order they were read in.
		xsw.writeStartElement("application");
		if (_info != null) {
			// The wrapper tags are written here because the child write methods emit only their
			// content.
			xsw.writeStartElement("info");
			_info.write(xsw);
			xsw.writeEndElement();
		}
		if (_styles != null) {
			xsw.writeStartElement("styles");
			_styles.write(xsw);
			xsw.writeEndElement();
		}
		if (_libraries != null) {
			xsw.writeStartElement("libraries");
			_libraries.write(xsw);
			xsw.writeEndElement();
		}
		if (_default != null) {
			xsw.writeStartElement("default");
			_default.write(xsw);
			xsw.writeEndElement();
		}
		xsw.writeEndElement();
	}

}
