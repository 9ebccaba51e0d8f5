/*
 * Holds an icon's rel, type and href attributes and its text. It reads them from the current start
 * tag and writes them inside a tag opened by the caller. Feed keeps one Icon from an icon element,
 * while Entry keeps a list of them written under the link name.
 */
package com.norbevia.portal.schemas.atom;

import com.norbevia.portal.xml.stream.IXMLSerializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Icon implements IXMLSerializable
{
	private String _value;

	private String _rel;

	private String _type;

	private String _href;

	public Icon()
	{
		init();
	}

	public String getValue()
	{
		return _value;
	}

	public void setValue(String value)
	{
		this._value = value;
	}

	public void init()
	{
		this._rel = null;
		this._type = null;
		this._href = null;
		this._value = null;
	}

	public String getRel()
	{
		return _rel;
	}

	public void setRel(String rel)
	{
		this._rel = rel;
	}

	public String getType()
	{
		return _type;
	}

	public void setType(String type)
	{
		this._type = type;
	}

	public String getHref()
	{
		return _href;
	}

	public void setHref(String href)
	{
		this._href = href;
	}

	@Override
	public void read(XMLStreamReader xsr) throws XMLStreamException
	{
		// Attributes are read before the text, while the reader is still on the start tag.
		this._rel = xsr.getAttributeValue(null, "rel");
		// A null namespace URI makes StAX match each attribute by local name without checking its
		// namespace.
		this._type = xsr.getAttributeValue(null, "type");
		this._href = xsr.getAttributeValue(null, "href");
		// Moves the reader to the icon's END_ELEMENT, and throws if the element holds child
		// elements.
		this._value = xsr.getElementText();
	}

	@Override
	public void write(XMLStreamWriter xsw) throws XMLStreamException
	{
		// Attributes go out in the order rel, type, href, all before the text, while the caller's
		// start tag is still open.
		if (this._rel != null)
		{
			xsw.writeAttribute("rel", this._rel);
		}
		if (this._type != null)
		{
			xsw.writeAttribute("type", this._type);
		}
		if (this._href != null)
		{
			xsw.writeAttribute("href", this._href);
		}
		if (this._value != null)
		{
			xsw.writeCharacters(this._value);
		}
	}
}
