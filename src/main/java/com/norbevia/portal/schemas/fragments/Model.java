/*
 * Wraps one open-content element. read scans the children of the current element, hands each child
 * from a namespace other than the fragments namespace to one shared AnyElement, skips the rest,
 * and stops at the first closing tag. write passes that AnyElement back out.
 */
package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.AnyElement;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Model implements IXMLSerializable
{
	public Model()
	{
		super();
		init();
	}

	public AnyElement getValue1()
	{
		return _anyElement;
	}

	public void setValue1(AnyElement anyElement)
	{
		_anyElement = anyElement;
	}

	public void init()
	{
		_anyElement = new AnyElement();
	}

	public void read(XMLStreamReader xsr) throws XMLStreamException
    {
		while (xsr.hasNext())
        {
			switch (xsr.next()) {
          		case XMLStreamConstants.START_ELEMENT: {
				  	// only elements from a foreign namespace are kept
				  	if (xsr.getNamespaceURI() != null 
							&& !"http://developer.norbevia.com/fragments/1/".equals(xsr.getNamespaceURI())) {
						// A child whose namespace the reader reports as null is skipped here;
						// Param, unlike this check, also treats the empty string as no namespace.
						_anyElement.read(xsr);
			 		} else {
						StaxUtils.moveToNextSibling(xsr);
					}
					break;
				}
				case XMLStreamConstants.END_ELEMENT: {
					return;
				}
			}
		}
	}

	public void write(XMLStreamWriter xsw) throws XMLStreamException
    {
		if (_anyElement != null) {
			_anyElement.write(xsw);
		}
	}

	private AnyElement _anyElement;
}
