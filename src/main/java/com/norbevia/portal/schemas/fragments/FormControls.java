/*
 * Models a choice among form controls. read looks at the element the reader is already on and
 * fills the one field whose name matches. write emits the first non-null field as a named element.
 * input and secret share ControlInput, and select and select1 share ControlSelect, so only the
 * element name tells them apart, and write restores that name from the field it writes.
 */
package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.xml.stream.IXMLSerializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class FormControls implements IXMLSerializable
{
	private ControlInput _input;
	private ControlInput _secret;
	private ControlTextarea _textarea;
	private ControlRange _range;
	private ControlSelect _select;
	private ControlSelect _select1;
	private Extension _extension;
	
	public FormControls()
	{
		init();
	}
		
	public ControlInput getInput()
	{
		return _input;
	}
	
	public void setInput(ControlInput input)
	{
		_input=input;
	}
	
	public ControlInput getSecret()
	{
		return _secret;
	}
	
	public void setSecret(ControlInput secret)
	{
		_secret=secret;
	}
	
	public ControlTextarea getTextarea()
	{
		return _textarea;
	}
	
	public void setTextarea(ControlTextarea textarea)
	{
		_textarea=textarea;
	}
	
	public ControlRange getRange()
	{
		return _range;
	}
	
	public void setRange(ControlRange range)
	{
		_range=range;
	}
	
	public ControlSelect getSelect()
	{
		return _select;
	}
	
	public void setSelect(ControlSelect select)
	{
		_select=select;
	}
	
	public ControlSelect getSelect1()
	{
		return _select1;
	}
	
	public void setSelect1(ControlSelect select1)
	{
		_select1=select1;
	}
	
	public Extension getExtension()
	{
		return _extension;
	}
	
	public void setExtension(Extension extension)
	{
		_extension=extension;
	}
	
	public void init()
	{
		_input=null;
		_secret=null;
		_textarea=null;
		_range=null;
		_select=null;
		_select1=null;
		_extension=null;
	}
	
	@Override
	public void read(XMLStreamReader xsr) throws XMLStreamException
	{
		// Unlike the loop-based readers, this does not advance first; the reader must already sit
		// on the control's start tag. read never clears the other fields, so calling it twice on
		// one instance with different elements can leave two fields set.
		if ("input".equals(xsr.getLocalName())){
			_input = new ControlInput();
			_input.read(xsr);
		} else if ("secret".equals(xsr.getLocalName())){
			_secret = new ControlInput();
			_secret.read(xsr);
		} else if ("textarea".equals(xsr.getLocalName())){
			_textarea = new ControlTextarea();
			_textarea.read(xsr);
		} else if ("range".equals(xsr.getLocalName())){
			_range = new ControlRange();
			_range.read(xsr);
		} else if ("select".equals(xsr.getLocalName())){
			_select = new ControlSelect();
			_select.read(xsr);
		} else if ("select1".equals(xsr.getLocalName())){
			_select1 = new ControlSelect();
			_select1.read(xsr);
		} else if ("extension".equals(xsr.getLocalName())){
			_extension = new Extension();
			_extension.read(xsr);
		} else {
			// An unknown element is only reported. The reader is not moved, so it stays on that
			// start tag for the caller.
			System.out.println("The element '" + xsr.getName() + "' is unexpected here.");
		}
	}
	
	@Override
	public void write(XMLStreamWriter xsw) throws XMLStreamException
	{
		// The order is input, secret, textarea, range, select, select1, extension, and only the
		// first non-null field is written. For example, with both _secret and _range set, only
		// secret appears.
		if (_input!=null){
			xsw.writeStartElement("input");
			_input.write(xsw);
			xsw.writeEndElement();
		} else if (_secret!=null){
			xsw.writeStartElement("secret");
			_secret.write(xsw);
			xsw.writeEndElement();
		} else if (_textarea!=null){
			xsw.writeStartElement("textarea");
			_textarea.write(xsw);
			xsw.writeEndElement();
		} else if (_range!=null){
			xsw.writeStartElement("range");
			_range.write(xsw);
			xsw.writeEndElement();
		} else if (_select!=null){
			xsw.writeStartElement("select");
			_select.write(xsw);
			xsw.writeEndElement();
		} else if (_select1!=null){
			xsw.writeStartElement("select1");
			_select1.write(xsw);
			xsw.writeEndElement();
		} else if (_extension!=null){
			xsw.writeStartElement("extension");
			_extension.write(xsw);
			xsw.writeEndElement();
		}
	}
}
