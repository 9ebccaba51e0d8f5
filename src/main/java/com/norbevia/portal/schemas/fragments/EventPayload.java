/*
 * Holds an event payload that is either a params list of StringParam entries or one
 * foreign-namespace element kept in an AnyElement, and moves it to and from StAX streams. read
 * starts on the payload's start tag, takes only its first child element and then steps on to the
 * closing tag. Params.read gathers param children until the end of the params element. write emits
 * child content only, so the caller opens and closes the payload's own element.
 */
package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.AnyElement;
import com.norbevia.portal.schemas.SerializableList;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class EventPayload implements IXMLSerializable
{
	private Params _params;
	private AnyElement _value2;
	
	/**
	 * Non-static inner class, so each Params needs an enclosing EventPayload instance, as in read,
	 * where it is created through the current payload.
	 */
	public class Params implements IXMLSerializable
	{
		private SerializableList _param;
		
		public Params()
		{
			init();
		}
		
		public void init()
		{
			_param=new SerializableList("param");		
		}
		
		public StringParam getParam(int index)
		{
			return (StringParam)_param.get(index);
		}
		
		public void setParam(int index, StringParam param)
		{
			_param.set(index, param);
		}
		
		public IXMLSerializable getSerializableParam()
		{
			return _param;
		}
		
		public void addParam(StringParam param)
		{
			_param.add(param);
		}
		
		public int getParamCount()
		{
			return _param.size();
		}
		
		public void clearParam()
		{
			_param.clear();
		}
		
		@Override
		public void read(XMLStreamReader xsr) throws XMLStreamException
		{
			// Only END_ELEMENT events reached by this loop's own next() end it, so the loop relies
			// on each StringParam.read leaving the reader at or past that param's end tag; the
			// first end tag met here is taken as </params>.
			while (xsr.hasNext()){
				switch(xsr.next()){
					case XMLStreamConstants.START_ELEMENT:
						if ("param".equals(xsr.getLocalName())){
							StringParam elem = new StringParam();
							elem.read(xsr);
							// Entries are appended, not replaced, so a reused Params keeps its
							// earlier params unless clearParam is called first.
							_param.add(elem);
						} else {
							System.out.println("The element '" + xsr.getName() + "' is unexpected here.");
							System.out.println("TODO: unknown element: " + xsr.getName());						
							StaxUtils.moveToNextSibling(xsr);
						}
						break;
					case XMLStreamConstants.END_ELEMENT:
						//next tag assumed to be </params>
						return;
				}
			}
			xsr.nextTag(); //</params>
		}
		
		@Override
		public void write(XMLStreamWriter xsw) throws XMLStreamException
		{
			if (_param!=null){
				_param.write(xsw);
			}

		}
	}
	
	public EventPayload()
	{
		init();
	}
	
	public Params getParams()
	{
		return _params;
	}
	
	public void setParams(Params params)
	{
		_params=params;
	}
	
	public AnyElement getValue2()
	{
		return _value2;
	}
	
	public void setValue2(AnyElement value2)
	{
		_value2=value2;
	}
	
	public void init()
	{
		_params=null;
		// _value2 starts as an empty AnyElement rather than null, so write passes it on unless
		// setValue2(null) was called.
		_value2=new AnyElement();
	}
	
	@Override
	public void read(XMLStreamReader xsr) throws XMLStreamException
	{
		// nextTag skips whitespace to the first child. An empty payload returns END_ELEMENT and
		// leaves both fields as init set them.
		if (XMLStreamConstants.START_ELEMENT == xsr.nextTag()){
			if ("params".equals(xsr.getLocalName())){
				_params = new Params();
				_params.read(xsr);
			} else if (xsr.getNamespaceURI() != null && !"http://developer.norbevia.com/fragments/1/".equals(xsr.getNamespaceURI())){
				_value2.read(xsr);
			} else {
				StaxUtils.moveToNextSibling(xsr);
			}
			xsr.nextTag(); //</eventPayload>
		}
	}
	
	@Override
	public void write(XMLStreamWriter xsw) throws XMLStreamException
	{
		if (_params!=null){
			// Params.write emits only the list, so the params wrapper is written here.
			xsw.writeStartElement("params");
			_params.write(xsw);
			xsw.writeEndElement();
		}
		
		if (_value2!=null){
			_value2.write(xsw);
		}
	}
}
