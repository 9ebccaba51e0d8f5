/*
 * Holds a generator element's text and its uri, version, xml:lang and extra attributes. It reads
 * them from the reader's current start tag and writes them inside a tag the caller has opened, as
 * Feed.write does.
 */
package com.norbevia.portal.schemas.atom;

import com.norbevia.portal.schemas.AnyAttributes;
import com.norbevia.portal.xml.stream.IXMLSerializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Generator implements IXMLSerializable
{

	private String _value;

	private String _uri;

	private String _version;

	private String _lang;

	private AnyAttributes _anyAttribs;

	public Generator()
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

	public String getUri()
	{
		return _uri;
	}

	public void setUri(String uri)
	{
		this._uri = uri;
	}

	public String getVersion()
	{
		return _version;
	}

	public void setVersion(String version)
	{
		this._version = version;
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
		this._uri = null;
		this._version = null;
		this._lang = null;
		this._anyAttribs = new AnyAttributes();
	}

	@Override
	public void read(XMLStreamReader xsr) throws XMLStreamException
	{
		// Attributes must be read before getElementText moves the reader off the start tag. uri
		// and version are looked up with an empty namespace, while lang uses the XML namespace.
		this._uri = xsr.getAttributeValue("", "uri");
		this._version = xsr.getAttributeValue("", "version");
		_lang = xsr.getAttributeValue("http://www.w3.org/XML/1998/namespace", "lang");
		this._anyAttribs.read(xsr, "http://www.w3.org/XML/1998/namespace", false, true);
		// getElementText returns the text, leaves the reader on END_ELEMENT as the feed loop
		// needs, and throws if the element contains child elements.
		this._value = xsr.getElementText();
	}

	@Override
	public void write(XMLStreamWriter xsw) throws XMLStreamException
	{
		// Every attribute is written before the characters, since the writer cannot add attributes
		// to the open tag once text follows.
		if (this._uri != null)
		{
			xsw.writeAttribute("uri", this._uri);
		}
		if (this._version != null)
		{
			xsw.writeAttribute("version", this._version);
		}
		if (this._lang != null)
		{
			xsw.writeAttribute("xml", "http://www.w3.org/XML/1998/namespace", "lang", this._lang);
		}
		if (this._anyAttribs != null)
		{
			this._anyAttribs.write(xsw);
		}
		// A null value writes no text, leaving an empty generator element.
		if (this._value != null)
		{
			xsw.writeCharacters(this._value);
		}
	}
}
