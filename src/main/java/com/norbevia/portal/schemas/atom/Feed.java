/*
 * Holds a whole Atom feed, with its metadata, its entries and any extension elements, and converts
 * it to and from StAX streams. read walks the children of the feed element the reader is on, and
 * hands each entry child to a new Entry whose read consumes it. write, unlike Entry.write, opens
 * and closes the feed element itself and declares Atom as the default namespace. Single children
 * are nullable fields and repeatable ones are SerializableList fields that init creates, so the
 * constructor must run before use.
 */
package com.norbevia.portal.schemas.atom;

import com.norbevia.portal.schemas.AnyAttributes;
import com.norbevia.portal.schemas.AnyElement;
import com.norbevia.portal.schemas.SerializableList;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Feed implements IXMLSerializable
{
	
	private Id _id;

	private Text _title;

	private Text _subtitle;

	private Date _updated;

	private SerializableList _author;

	private SerializableList _link;

	private SerializableList _category;

	private SerializableList _contributor;

	private Text _rights;

	private Generator _generator;

	/**
	 * A single Icon read from an icon element, unlike the icon list kept by Entry.
	 */
	private Icon _icon;

	private Logo _logo;

	/**
	 * Entries in document order, each a separate Entry object that owns its own children.
	 */
	private SerializableList _entry;

	/**
	 * Extension elements from foreign namespaces; the Value14 methods all act on this list.
	 */
	private SerializableList _anyElements;

	private String _lang;

	private AnyAttributes _anyAttribs;

	public Feed()
	{
		init();
	}

	public Id getId()
	{
		return _id;
	}

	public void setId(Id id)
	{
		this._id = id;
	}

	public Text getTitle()
	{
		return _title;
	}

	public void setTitle(Text title)
	{
		this._title = title;
	}

	public Text getSubtitle()
	{
		return _subtitle;
	}

	public void setSubtitle(Text subtitle)
	{
		this._subtitle = subtitle;
	}

	public Date getUpdated()
	{
		return _updated;
	}

	public void setUpdated(Date updated)
	{
		this._updated = updated;
	}

	public Person getAuthor(int index)
	{
		return (Person) _author.get(index);
	}

	public void setAuthor(int index, Person value)
	{
		this._author.set(index, value);
	}

	public IXMLSerializable getSerializableAuthor()
	{
		return _author;
	}

	public void addAuthor(Person value)
	{
		_author.add(value);
	}

	public int getAuthorCount()
	{
		return _author.size();
	}

	public void clearAuthor()
	{
		_author.clear();
	}

	public Link getLink(int index)
	{
		return (Link) _link.get(index);
	}

	public void setLink(int index, Link value)
	{
		this._link.set(index, value);
	}

	public IXMLSerializable getSerializableLink()
	{
		return _link;
	}

	public void addLink(Link value)
	{
		_link.add(value);
	}

	public int getLinkCount()
	{
		return _link.size();
	}

	public void clearLink()
	{
		_link.clear();
	}

	public Category getCategory(int index)
	{
		return (Category) _category.get(index);
	}

	public void setCategory(int index, Category value)
	{
		this._category.set(index, value);
	}

	public IXMLSerializable getSerializableCategory()
	{
		return _category;
	}

	public void addCategory(Category value)
	{
		_category.add(value);
	}

	public int getCategoryCount()
	{
		return _category.size();
	}

	public void clearCategory()
	{
		_category.clear();
	}

	public Person getContributor(int index)
	{
		return (Person) _contributor.get(index);
	}

	public void setContributor(int index, Person value)
	{
		this._contributor.set(index, value);
	}

	public IXMLSerializable getSerializableContributor()
	{
		return _contributor;
	}

	public void addContributor(Person value)
	{
		_contributor.add(value);
	}

	public int getContributorCount()
	{
		return _contributor.size();
	}

	public void clearContributor()
	{
		_contributor.clear();
	}

	public Text getRights()
	{
		return _rights;
	}

	public void setRights(Text rights)
	{
		this._rights = rights;
	}

	public Generator getGenerator()
	{
		return _generator;
	}

	public void setGenerator(Generator generator)
	{
		this._generator = generator;
	}

	public Icon getIcon()
	{
		return _icon;
	}

	public void setIcon(Icon icon)
	{
		this._icon = icon;
	}

	public Logo getLogo()
	{
		return _logo;
	}

	public void setLogo(Logo logo)
	{
		this._logo = logo;
	}

	public Entry getEntry(int index)
	{
		return (Entry) _entry.get(index);
	}

	public void setEntry(int index, Entry value)
	{
		this._entry.set(index, value);
	}

	/**
	 * Returns the list held by this feed itself, so entries added or removed through it change
	 * what write produces.
	 */
	public IXMLSerializable getSerializableEntry()
	{
		return _entry;
	}

	public void addEntry(Entry value)
	{
		_entry.add(value);
	}

	public int getEntryCount()
	{
		return _entry.size();
	}

	public void clearEntry()
	{
		_entry.clear();
	}

	public AnyElement getValue14(int index)
	{
		return (AnyElement) _anyElements.get(index);
	}

	public void setValue14(int index, AnyElement value)
	{
		this._anyElements.set(index, value);
	}

	public IXMLSerializable getSerializableValue14()
	{
		return _anyElements;
	}

	public void addValue14(AnyElement value)
	{
		_anyElements.add(value);
	}

	public int getValue14Count()
	{
		return _anyElements.size();
	}

	public void clearValue14()
	{
		_anyElements.clear();
	}

	public String getLang()
	{
		return _lang;
	}

	public void setLang(String lang)
	{
		this._lang = lang;
	}

	public AnyAttributes getAnyAttribs()
	{
		return _anyAttribs;
	}

	public void setAnyAttribs(AnyAttributes anyAttribs)
	{
		this._anyAttribs = anyAttribs;
	}

	/**
	 * Replaces every list and the attribute holder with new empty objects and nulls the single
	 * children, detaching any list handed out earlier.
	 */
	public void init()
	{
		this._id = null;
		this._title = null;
		this._subtitle = null;
		this._updated = null;
		this._author = new SerializableList("author");
		this._link = new SerializableList("link");
		this._category = new SerializableList("category");
		this._contributor = new SerializableList("contributor");
		this._rights = null;
		this._generator = null;
		this._icon = null;
		this._logo = null;
		this._entry = new SerializableList("entry");
		this._anyElements = new SerializableList("");
		this._lang = null;
		this._anyAttribs = new AnyAttributes();
	}

	/**
	 * Does not clear earlier state, so reading twice into one Feed doubles its lists; call init
	 * first when reusing it. A repeated single child keeps only the last one.
	 */
	@Override
	public void read(XMLStreamReader xsr) throws XMLStreamException
	{
		// The reader must be on the feed's START_ELEMENT; afterwards it sits on the feed's
		// END_ELEMENT.
		_lang = xsr.getAttributeValue("http://www.w3.org/XML/1998/namespace", "lang");
		// Needs a non-null _anyAttribs; setAnyAttribs(null) before read makes this call throw
		// NullPointerException.
		this._anyAttribs.read(xsr, "http://www.w3.org/XML/1998/namespace", false, true);
		// nextTag skips whitespace and comments. An END_ELEMENT result is the feed's own end tag.
		while (XMLStreamConstants.START_ELEMENT == xsr.nextTag())
		{
			// The namespace test comes before matching by local name, so a foreign element with an
			// Atom child's name is kept as an extension.
			if (xsr.getNamespaceURI() != null && !"http://www.w3.org/2005/Atom".equals(xsr.getNamespaceURI()))
			{
				// Only a null namespace or the Atom URI reaches name matching. A namespace
				// reported as the empty string counts as foreign here, which differs from the test
				// in Entry.read.
				AnyElement elem = new AnyElement();
				elem.read(xsr);
				this._anyElements.add(elem);
			}
			else if ("id".equals(xsr.getLocalName()))
			{
				this._id = new Id();
				this._id.read(xsr);
			}
			else if ("title".equals(xsr.getLocalName()))
			{
				this._title = new Text();
				this._title.read(xsr);
			}
			else if ("subtitle".equals(xsr.getLocalName()))
			{
				this._subtitle = new Text();
				this._subtitle.read(xsr);
			}
			else if ("updated".equals(xsr.getLocalName()))
			{
				this._updated = new Date();
				this._updated.read(xsr);
			}
			else if ("author".equals(xsr.getLocalName()))
			{
				Person elem = new Person();
				elem.read(xsr);
				this._author.add(elem);
			}
			else if ("link".equals(xsr.getLocalName()))
			{
				Link elem = new Link();
				elem.read(xsr);
				this._link.add(elem);
			}
			else if ("category".equals(xsr.getLocalName()))
			{
				Category elem = new Category();
				elem.read(xsr);
				this._category.add(elem);
			}
			else if ("contributor".equals(xsr.getLocalName()))
			{
				Person elem = new Person();
				elem.read(xsr);
				this._contributor.add(elem);
			}
			else if ("rights".equals(xsr.getLocalName()))
			{
				this._rights = new Text();
				this._rights.read(xsr);
			}

			else if ("generator".equals(xsr.getLocalName()))
			{
				this._generator = new Generator();
				this._generator.read(xsr);
			}
			else if ("icon".equals(xsr.getLocalName()))
			{
				this._icon = new Icon();
				this._icon.read(xsr);
			}
			else if ("logo".equals(xsr.getLocalName()))
			{
				this._logo = new Logo();
				this._logo.read(xsr);
			}
			else if ("entry".equals(xsr.getLocalName()))
			{
				// A new Entry starts empty through its constructor, and its read consumes
				// everything up to the entry's end tag, so the loop resumes at the entry's next
				// sibling.
				Entry elem = new Entry();
				elem.read(xsr);
				this._entry.add(elem);
			}
			else
			{
				// Unmatched Atom-side children, such as summary or published at feed level, are
				// passed over and lost on write.
				StaxUtils.moveToNextSibling(xsr);
			}
		}
	}

	@Override
	public void write(XMLStreamWriter xsw) throws XMLStreamException
	{
		// The feed start tag and its namespace declaration must come first, because the writer
		// accepts namespace declarations and attributes only while the start tag is still open.
		xsw.writeStartElement("feed");
		// Children below are written with unprefixed names, so in the output they fall under this
		// default namespace.
		xsw.writeDefaultNamespace("http://www.w3.org/2005/Atom");
		if (this._lang != null)
		{
			xsw.writeAttribute("xml", "http://www.w3.org/XML/1998/namespace", "lang", this._lang);
		}
		if (this._anyAttribs != null)
		{
			this._anyAttribs.write(xsw);
		}
		
		// Order is fixed: id, title, subtitle, updated, authors, links, categories, contributors,
		// rights, generator, icon, logo, entries, then extensions.
		if (this._id != null)
		{
			xsw.writeStartElement("id");

			this._id.write(xsw);

			xsw.writeEndElement();
		}
		if (this._title != null)
		{
			xsw.writeStartElement("title");

			this._title.write(xsw);

			xsw.writeEndElement();
		}
		if (this._subtitle != null)
		{
			xsw.writeStartElement("subtitle");

			this._subtitle.write(xsw);

			xsw.writeEndElement();
		}
		if (this._updated != null)
		{
			xsw.writeStartElement("updated");

			this._updated.write(xsw);

			xsw.writeEndElement();
		}
		if (this._author != null)
		{
			this._author.write(xsw);
		}
		if (this._link != null)
		{
			this._link.write(xsw);
		}
		if (this._category != null)
		{
			this._category.write(xsw);
		}
		if (this._contributor != null)
		{
			this._contributor.write(xsw);
		}
		if (this._rights != null)
		{
			xsw.writeStartElement("rights");

			this._rights.write(xsw);

			xsw.writeEndElement();
		}
		if (this._generator != null)
		{
			xsw.writeStartElement("generator");

			this._generator.write(xsw);

			xsw.writeEndElement();
		}
		if (this._icon != null)
		{
			xsw.writeStartElement("icon");

			this._icon.write(xsw);

			xsw.writeEndElement();
		}
		if (this._logo != null)
		{
			xsw.writeStartElement("logo");

			this._logo.write(xsw);

			xsw.writeEndElement();
		}
		if (this._entry != null)
		{
			// Entry.write writes no tag of its own; each entry's content is emitted through this
			// list.
			this._entry.write(xsw);
		}
		if (this._anyElements != null)
		{
			this._anyElements.write(xsw);
		}
		// Closes the feed opened at the top, so write yields one complete element, whereas the
		// child writers leave their tags to the caller.
		xsw.writeEndElement();
	}
}
