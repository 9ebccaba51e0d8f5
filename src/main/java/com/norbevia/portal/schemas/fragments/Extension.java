/*
 * Carries an extension element whose foreign-namespace children are read into, and written from, a
 * single AnyElement.
 */
package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.AnyElement;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Extension implements IXMLSerializable
{
	private AnyElement _value1;
	
	public Extension()
	{
		init();
	}
	
	public AnyElement getValue1()
	{
		return _value1;
	}
	
	public void setValue1(AnyElement value1)
	{
		_value1=value1;
	}
	
	public void init()
	{
		_value1=new AnyElement();
	}
	
	@Override
	public void read(XMLStreamReader xsr) throws XMLStreamException
	{
		// Every START_ELEMENT that has a namespace other than the fragments one goes to the same
		// _value1, so several such children are all read into that one instance. Other children
		// are handed to moveToNextSibling, and the first END_ELEMENT this loop reaches ends the
		// read.
		while (xsr.hasNext()){
			switch(xsr.next()){
				case XMLStreamConstants.START_ELEMENT:
					if (xsr.getNamespaceURI() != null && !"http://developer.norbevia.com/fragments/1/".equals(xsr.getNamespaceURI())){
						_value1.read(xsr);
					} else {
						StaxUtils.moveToNextSibling(xsr);
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					//next tag assumed to be </extension>
					return;
			}
		}
	}
	
	@Override
	public void write(XMLStreamWriter xsw) throws XMLStreamException
	{
		// No wrapper is written here; FormControls.write opens and closes the extension element
		// around this call.
		if (_value1!=null){
			_value1.write(xsw);
		}
	}
}
