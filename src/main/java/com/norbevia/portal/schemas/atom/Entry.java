/*
 * Holds one Atom entry as an object tree and moves it to and from StAX streams. read consumes the
 * children of an entry element the caller has already reached, and sends each child to a typed
 * object or list. write emits the entry's attributes and children in a fixed order, but no start
 * or end tag of its own. Single-valued children are plain fields that start as null, repeatable
 * ones sit in SerializableList fields, and elements from foreign namespaces collect in a separate
 * extension list. The constructor runs init, and read and the list accessors rely on it for
 * non-null lists.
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

public class Entry implements IXMLSerializable
{

	private Id _id;

	private Text _title;

	private Text _summary;

	private Date _updated;

	/**
	 * Repeatable children are kept in SerializableList fields, each created in init with its
	 * element name; the index getters cast what the list returns back to the child type.
	 */
	private SerializableList _author;

	private SerializableList _link;

	/**
	 * Filled only through addIcon: read has no branch that adds to it, and every link child read
	 * in goes to _link as a Link.
	 */
	private SerializableList _icon;
	
	private SerializableList _category;

	private SerializableList _contributor;

	private Text _rights;

	private Date _published;

	private Content _content;

	private Source _source;

	/**
	 * Holds extension elements from non-Atom namespaces in reading order; the Value13 methods all
	 * work on this list.
	 */
	private SerializableList _anyElements;

	private String _lang;

	private AnyAttributes _anyAttribs;

	public Entry()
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

	public Text getSummary()
	{
		return _summary;
	}

	public void setSummary(Text summary)
	{
		this._summary = summary;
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

	/**
	 * Returns the list this entry holds, not a copy, so changes made through it appear in the next
	 * write.
	 */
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
	
	/**
	 * Icons get their own list, and write emits it right after the regular links.
	 */
	public void addIcon(Icon value)
	{
		this._icon.add(value);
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

	public Date getPublished()
	{
		return _published;
	}

	public void setPublished(Date published)
	{
		this._published = published;
	}

	public Content getContent()
	{
		return _content;
	}

	public void setContent(Content content)
	{
		this._content = content;
	}

	public Source getSource()
	{
		return _source;
	}

	public void setSource(Source source)
	{
		this._source = source;
	}

	public AnyElement getValue13(int index)
	{
		return (AnyElement) _anyElements.get(index);
	}

	public void setValue13(int index, AnyElement value)
	{
		this._anyElements.set(index, value);
	}

	public IXMLSerializable getSerializableValue13()
	{
		return _anyElements;
	}

	public void addValue13(AnyElement value)
	{
		_anyElements.add(value);
	}

	public int getValue13Count()
	{
		return _anyElements.size();
	}

	public void clearValue13()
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
	 * Resets every field: single children become null, and lists and the attribute holder become
	 * new empty objects. Lists obtained earlier from the getSerializable methods are then no
	 * longer attached to this entry.
	 */
	public void init()
	{
		this._id = null;
		this._title = null;
		this._summary = null;
		this._updated = null;
		this._author = new SerializableList("author");
		this._link = new SerializableList("link");
		// icons are serialized as link elements
		this._icon = new SerializableList("link");
		this._category = new SerializableList("category");
		this._contributor = new SerializableList("contributor");
		this._rights = null;
		this._published = null;
		this._content = null;
		this._source = null;
		this._anyElements = new SerializableList("");
		this._lang = null;
		this._anyAttribs = new AnyAttributes();
	}

	/**
	 * Does not reset first, so lists keep earlier items and gain new ones; call init before
	 * reusing an instance. A repeated single-valued child, such as a second title, replaces the
	 * first.
	 */
	@Override
	public void read(XMLStreamReader xsr) throws XMLStreamException
	{
		// The reader must sit on the entry's START_ELEMENT, because xml:lang is read from the
		// current start tag. When the loop ends, the reader is on the matching END_ELEMENT.
		_lang = xsr.getAttributeValue("http://www.w3.org/XML/1998/namespace", "lang");
		// Requires _anyAttribs to be non-null; after setAnyAttribs(null), this call throws
		// NullPointerException.
		this._anyAttribs.read(xsr, "http://www.w3.org/XML/1998/namespace", false, true);
		// nextTag skips whitespace and comments and throws on other text. An END_ELEMENT result
		// is the entry's own end tag.
		while (XMLStreamConstants.START_ELEMENT == xsr.nextTag())
		{
			// Elements from a foreign namespace are kept as extensions before any match by local
			// name, so a foreign element named "id", "title" and so on is not parsed as the Atom
			// child.
			if (xsr.getNamespaceURI() != null && !xsr.getNamespaceURI().isEmpty()
					&& !"http://www.w3.org/2005/Atom".equals(xsr.getNamespaceURI()))
			{
				AnyElement elem = new AnyElement();
				elem.read(xsr);
				this._anyElements.add(elem);
			}
			else if ("id".equals(xsr.getLocalName()))
			{
				// The loop relies on each child read leaving the reader on that child's end tag,
				// so the next nextTag reaches the following sibling.
				this._id = new Id();
				this._id.read(xsr);
			}
			else if ("title".equals(xsr.getLocalName()))
			{
				this._title = new Text();
				this._title.read(xsr);
			}
			else if ("summary".equals(xsr.getLocalName()))
			{
				this._summary = new Text();
				this._summary.read(xsr);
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

			else if ("published".equals(xsr.getLocalName()))
			{
				this._published = new Date();
				this._published.read(xsr);
			}
			else if ("content".equals(xsr.getLocalName()))
			{
				this._content = new Content();
				this._content.read(xsr);
			}
			else if ("source".equals(xsr.getLocalName()))
			{
				this._source = new Source();
				this._source.read(xsr);
			}
			else
			{
				// Atom or unqualified children with no branch here, such as icon, logo or
				// generator, go to StaxUtils.moveToNextSibling so the loop can go on; they are not
				// stored and will not be written back.
				StaxUtils.moveToNextSibling(xsr);
			}
		}
	}

	/**
	 * Writes no start or end tag for the entry itself, so the caller must have just opened it.
	 * xml:lang and the extra attributes go first because the writer accepts attributes only before
	 * any child content.
	 */
	@Override
	public void write(XMLStreamWriter xsw) throws XMLStreamException
	{
		if (this._lang != null)
		{
			xsw.writeAttribute("xml", "http://www.w3.org/XML/1998/namespace", "lang", this._lang);
		}
		if (this._anyAttribs != null)
		{
			this._anyAttribs.write(xsw);
		}
		// Output order is fixed: id, title, summary, updated, authors, links, icons, categories,
		// contributors, rights, published, content, source, then extensions. The order the
		// children were read in does not matter.
		if (this._id != null)
		{
			// Single children get their wrapper tag here; as Id.write shows, the child's own write
			// adds only attributes and text inside it.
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
		if (this._summary != null)
		{
			xsw.writeStartElement("summary");

			this._summary.write(xsw);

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
		if (this._icon != null)
		{
			this._icon.write(xsw);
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
		if (this._published != null)
		{
			xsw.writeStartElement("published");

			this._published.write(xsw);

			xsw.writeEndElement();
		}
		if (this._content != null)
		{
			xsw.writeStartElement("content");

			this._content.write(xsw);

			xsw.writeEndElement();
		}
		if (this._source != null)
		{
			xsw.writeStartElement("source");

			this._source.write(xsw);

			xsw.writeEndElement();
		}
		// Extensions always come last, so one read between two Atom children moves to the end on
		// output.
		if (this._anyElements != null)
		{
			this._anyElements.write(xsw);
		}
	}
}
