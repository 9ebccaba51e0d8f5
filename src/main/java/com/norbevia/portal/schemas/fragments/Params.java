/*
 * Holds an ordered list of Param objects read from the param children of the current element. read
 * creates, reads and appends one Param per param start tag. It prints any other child to standard
 * output and passes it to StaxUtils.moveToNextSibling, and it returns at the first closing tag it
 * meets. write hands the whole list to SerializableList.
 */
package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.SerializableList;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Params implements IXMLSerializable
{
	public Params()
	{
		super();
		init();
	}

	public Param getParam(int index)
	{
		return (Param)_param.get(index);
	}

	public void setParam(int index, Param param)
	{
		_param.set(index, param);
	}

	public IXMLSerializable getSerializableParam()
	{
		return _param;
	}

	public void addParam(Param param)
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

	public void init()
	{
		_param = new SerializableList("param");
	}

	public void read(XMLStreamReader xsr) throws XMLStreamException
    {
		while (xsr.hasNext())
        {
			switch (xsr.next()) {
          		case XMLStreamConstants.START_ELEMENT: {
					if ("param".equals(xsr.getLocalName())) {
						Param elem = new Param();
						elem.read(xsr);
						_param.add(elem);
					} else {
						System.out.println("The element '" + xsr.getName() + "' is unexpected here.");
						System.out.println("TODO: unknown element: " + xsr.getName());
						StaxUtils.moveToNextSibling(xsr);
					}
					break;
				}
				// An empty params element ends here on the first event, leaving the list empty.
				case XMLStreamConstants.END_ELEMENT: {
					return;
				}
			}
		}
	}

	public void write(XMLStreamWriter xsw) throws XMLStreamException
    {
		if (_param != null) {
			_param.write(xsw);
		}
	}

	private SerializableList _param;
}
