/*
 * Reads and writes a page element: its version attribute plus info, meta, layout and any number of
 * fragmentInstance children. Unlike Meta, this class opens and closes its own element on write.
 * read must be called while the reader sits on the page start tag, so the version attribute can be
 * read there. Child objects are built fresh for each element and read in place, and repeated
 * fragmentInstance elements are appended in document order.
 */
package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.SerializableList;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Page implements IXMLSerializable
{
	public Page()
	{
		super();
		init();
	}

	public Info getInfo()
	{
		return _info;
	}

	public void setInfo(Info info)
	{
		_info = info;
	}

	public Meta getMeta()
	{
		return _meta;
	}

	public void setMeta(Meta meta)
	{
		_meta = meta;
	}

	public Layout getLayout()
	{
		return _layout;
	}

	public void setLayout(Layout layout)
	{
		_layout = layout;
	}

	public FragmentInstance getFragmentInstance(int index)
	{
		return (FragmentInstance)_fragmentInstance.get(index);
	}

	public void setFragmentInstance(int index, FragmentInstance fragmentInstance)
	{
		_fragmentInstance.set(index, fragmentInstance);
	}

	public IXMLSerializable getSerializableFragmentInstance()
	{
		return _fragmentInstance;
	}

	public void addFragmentInstance(FragmentInstance fragmentInstance)
	{
		_fragmentInstance.add(fragmentInstance);
	}

	public int getFragmentInstanceCount()
	{
		return _fragmentInstance.size();
	}

	public void clearFragmentInstance()
	{
		_fragmentInstance.clear();
	}

	public Double getVersion()
	{
		return _version;
	}

	public void setVersion(Double version)
	{
		_version = version;
	}

	public void init()
	{
		_info = null;
		_meta = null;
		_layout = null;
		_fragmentInstance = new SerializableList("fragmentInstance");
		_version = null;
	}

	public void read(XMLStreamReader xsr) throws XMLStreamException
    {
		String versionText = xsr.getAttributeValue("", "version");
		// Parsed with new Double, so version="1" becomes 1.0 and is written back as "1.0";
		// non-numeric text throws NumberFormatException and ends the read.
		_version = versionText != null ? new Double(versionText) : null;

		while (xsr.hasNext())
        {
			switch (xsr.next()) {
          		case XMLStreamConstants.START_ELEMENT: {
					// A second info, meta or layout element replaces the first, discarding what
					// was read from it.
					if ("info".equals(xsr.getLocalName())) {
						_info = new Info();
						_info.read(xsr);
					} else if ("meta".equals(xsr.getLocalName())) {
						_meta = new Meta();
						_meta.read(xsr);
					} else if ("layout".equals(xsr.getLocalName())) {
						_layout = new Layout();
						_layout.read(xsr);
					} else if ("fragmentInstance".equals(xsr.getLocalName())) {
						FragmentInstance elem = new FragmentInstance();
						elem.read(xsr);
						_fragmentInstance.add(elem);
					} else {
						System.out.println("The element '" + xsr.getName() + "' is unexpected here.");
						System.out.println("TODO: unknown element: " + xsr.getName());
						StaxUtils.moveToNextSibling(xsr);
					}
					break;
				}
				case XMLStreamConstants.END_ELEMENT: {
					return;
				}
			}
		}
		xsr.nextTag();
	}

	public void write(XMLStreamWriter xsw) throws XMLStreamException
    {
		// Info, meta and layout are wrapped in start and end tags named here, with their write
		// calls in between. The version attribute has to come right after writeStartElement, since
		// StAX writers accept attributes only there.
		xsw.writeStartElement("page");
		
		if (_version != null) {
			xsw.writeAttribute("version", _version.toString());
		}
		if (_info != null) {
			xsw.writeStartElement("info");
			_info.write(xsw);
			xsw.writeEndElement();
		}
		if (_meta != null) {
			xsw.writeStartElement("meta");
			_meta.write(xsw);
			xsw.writeEndElement();
		}
		if (_layout != null) {
			xsw.writeStartElement("layout");
			_layout.write(xsw);
			xsw.writeEndElement();
		}
		if (_fragmentInstance != null) {
			_fragmentInstance.write(xsw);
		}
		xsw.writeEndElement();
	}

	private Info _info;
	private Meta _meta;
	private Layout _layout;
	private SerializableList _fragmentInstance;
	private Double _version;
}
