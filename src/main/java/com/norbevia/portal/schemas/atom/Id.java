/*
 * Holds an Atom id's text together with its xml:lang and other attributes. read takes them from
 * the current start tag and stops on the end tag, and write emits them into a tag the caller has
 * opened.
 */
package com.norbevia.portal.schemas.atom;

import com.norbevia.portal.schemas.AnyAttributes;
import com.norbevia.portal.xml.stream.IXMLSerializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Id implements IXMLSerializable
{
	private String _value;

	private String _lang;

	private AnyAttributes _anyAttribs;

	public Id()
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

	public void init()
	{
		this._value = null;
		this._lang = null;
		// A fresh empty AnyAttributes is required, because read calls into it without a null
		// check.
		this._anyAttribs = new AnyAttributes();
	}

	@Override
	public void read(XMLStreamReader xsr) throws XMLStreamException
	{
		_lang = xsr.getAttributeValue("http://www.w3.org/XML/1998/namespace", "lang");
		this._anyAttribs.read(xsr, "http://www.w3.org/XML/1998/namespace", false, true);
		// Returns the text content and leaves the reader on END_ELEMENT; an id with child elements
		// throws XMLStreamException.
		this._value = xsr.getElementText();
	}

	@Override
	public void write(XMLStreamWriter xsw) throws XMLStreamException
	{
		// Attributes are written before the text because the writer accepts them only while the
		// caller's start tag is still open.
		if (this._lang != null)
		{
			xsw.writeAttribute("xml", "http://www.w3.org/XML/1998/namespace", "lang", this._lang);
		}
		if (this._anyAttribs != null)
		{
			this._anyAttribs.write(xsw);
		}
		if (this._value != null)
		{
			xsw.writeCharacters(this._value);
		}
	}
}
