package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.SerializableList;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The layout of a page: an optional version attribute, optional layoutProperties and a list of
 * rows.
 */
public class Layout implements IXMLSerializable {
    private LayoutProperties _layoutProperties;
    private SerializableList _row;
    private String _version;

    public Layout() {
        init();
    }

    public LayoutProperties getLayoutProperties() {
        return _layoutProperties;
    }

    public LayoutRow getRow(int index) {
        return (LayoutRow) _row.get(index);
    }

    public int getRowCount() {
        return _row.size();
    }

    public void init() {
        _layoutProperties = null;
        _row = new SerializableList("row");
        _version = null;
    }

    @Override
    public void read(XMLStreamReader xsr) throws XMLStreamException {
        // Kept as text, so a round trip writes the version back as it was read.
        _version = xsr.getAttributeValue("", "version");

        while (xsr.hasNext()) {
            switch (xsr.next()) {
            case XMLStreamConstants.START_ELEMENT:
                if ("layoutProperties".equals(xsr.getLocalName())) {
                    _layoutProperties = new LayoutProperties();
                    _layoutProperties.read(xsr);
                } else if ("row".equals(xsr.getLocalName())) {
                    LayoutRow elem = new LayoutRow();
                    elem.read(xsr);
                    _row.add(elem);
                } else {
                    System.out.println("The element '" + xsr.getName() + "' is unexpected here.");
                    // skip to next sibling
                    System.out.println("TODO: unknown element: " + xsr.getName());
                    StaxUtils.moveToNextSibling(xsr);
                }
                break;
            case XMLStreamConstants.END_ELEMENT:
                return;
            default:
                break;
            }
        }
    }

    @Override
    public void write(XMLStreamWriter xsw) throws XMLStreamException {
        // The caller writes the layout's own tags.
        if (_version != null) { xsw.writeAttribute("version", _version); }

        if (_layoutProperties != null) {
            xsw.writeStartElement("layoutProperties");
            _layoutProperties.write(xsw);
            xsw.writeEndElement();
        }
        if (_row != null) { _row.write(xsw); }
    }

}
