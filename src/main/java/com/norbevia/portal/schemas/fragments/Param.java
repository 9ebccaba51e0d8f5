/*
 * Reads and writes one param element, whose content is either text or a single child element. read
 * takes the name attribute from the start tag the reader is on and skips leading whitespace. It
 * then either joins the following text events into one value or routes the child element by
 * namespace into one of two AnyElement holders. write emits the name attribute, then the text, or
 * both holders when there is no text.
 */
package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.AnyElement;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Param implements IXMLSerializable
{
	public Param()
	{
		super();
		init();
	}

	public String getValue()
	{
		return _value;
	}

	public void setValue(String value)
	{
		_value = value;
	}

	public AnyElement getValue1()
	{
		return _namespacedElement;
	}

	public void setValue1(AnyElement namespacedElement)
	{
		_namespacedElement = namespacedElement;
	}

	public AnyElement getValue2()
	{
		return _plainElement;
	}

	public void setValue2(AnyElement plainElement)
	{
		_plainElement = plainElement;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public void init()
	{
		_value = null;
		_namespacedElement = new AnyElement();
		_plainElement = new AnyElement();
		_name = null;
	}

	public void read(XMLStreamReader xsr) throws XMLStreamException
    {
		_name = xsr.getAttributeValue("", "name");

		// content is either text or a single child element
		int event = xsr.next();
		// Whitespace-only events are skipped, so content made only of spaces leaves the value
		// null: <param name="a">  </param> stops on its END_ELEMENT and neither branch below runs.
		while (xsr.isWhiteSpace()) {
			event = xsr.next();
		}
		if (XMLStreamConstants.CHARACTERS == event || XMLStreamConstants.CDATA == event) {
			_value = xsr.getText();
			event = xsr.next();
			// A parser may split text into several events, for example around a CDATA section, so
			// adjacent pieces are joined: "a", "b", "c" give "abc". Comments and processing
			// instructions are passed over.
			while (XMLStreamConstants.CHARACTERS == event || XMLStreamConstants.CDATA == event
					|| XMLStreamConstants.COMMENT == event || XMLStreamConstants.PROCESSING_INSTRUCTION == event) {
				if (XMLStreamConstants.CHARACTERS == event || XMLStreamConstants.CDATA == event) {
					_value += xsr.getText();
				}
				event = xsr.next();
			}
		} else if (XMLStreamConstants.START_ELEMENT == xsr.getEventType()) {
		  	// A child in another namespace goes to the namespaced holder, one with a null or empty
		  	// namespace goes to the plain holder, and one in the fragments namespace is skipped;
		  	// nextTag then moves to the next tag.
		  	if (xsr.getNamespaceURI() != null 
					&& !"".equals(xsr.getNamespaceURI())
					&& !"http://developer.norbevia.com/fragments/1/".equals(xsr.getNamespaceURI())) {
				_namespacedElement.read(xsr);
			} else if (xsr.getNamespaceURI() == null || "".equals(xsr.getNamespaceURI())) {
				_plainElement.read(xsr);
			} else {
				StaxUtils.moveToNextSibling(xsr);
			}
			xsr.nextTag();
		}
	}

	public void write(XMLStreamWriter xsw) throws XMLStreamException
    {
		if (_name != null) {
			// writeAttribute is valid only right after a start element, so the caller must have
			// opened the param element just before calling write.
			xsw.writeAttribute("name", _name);
		}
		if (_value != null) {
			xsw.writeCharacters(_value);
		} else {
			if (_namespacedElement != null) {
				_namespacedElement.write(xsw);
			}
			if (_plainElement != null) {
				_plainElement.write(xsw);
			}
		}
	}

	private String _value;
	private AnyElement _namespacedElement;
	private AnyElement _plainElement;
	private String _name;
}
