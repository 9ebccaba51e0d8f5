/*
 * Models one column of a nested page layout as a mutable node that is read from and written to XML
 * through StAX. A column has an optional width attribute, an optional layoutProperties child and
 * ordered lists of nested rows and fragments. Because LayoutRow in turn holds columns, read() and
 * write() recurse through alternating rows and columns. read() expects the reader on the column's
 * own start tag and returns at the matching end tag, while write() emits only the attribute and
 * children and leaves the enclosing start and end tags to the caller.
 */
package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.SerializableList;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class LayoutColumn implements IXMLSerializable {
    private LayoutProperties _layoutProperties;
    /**
     * Created in init() with the element name "row", the same tag that read() dispatches on, and
     * holds LayoutRow entries in document order.
     */
    private SerializableList _row;
    private SerializableList _fragment;
    private String _width;

    public LayoutColumn() {
        init();
    }

    public LayoutProperties getLayoutProperties() {
        return _layoutProperties;
    }

    public void setLayoutProperties(LayoutProperties layoutProperties) {
        _layoutProperties = layoutProperties;
    }

    /**
     * The cast relies on every entry being a LayoutRow, which holds because addRow, setRow and
     * read() only put LayoutRow objects into this list.
     */
    public LayoutRow getRow(int index) {
        return (LayoutRow) _row.get(index);
    }

    public void setRow(int index, LayoutRow row) {
        _row.set(index, row);
    }

    public IXMLSerializable getSerializableRow() {
        return _row;
    }

    public void addRow(LayoutRow row) {
        _row.add(row);
    }

    public int getRowCount() {
        return _row.size();
    }

    public void clearRow() {
        _row.clear();
    }

    public LayoutFragment getFragment(int index) {
        return (LayoutFragment) _fragment.get(index);
    }

    public void setFragment(int index, LayoutFragment fragment) {
        _fragment.set(index, fragment);
    }

    public IXMLSerializable getSerializableFragment() {
        return _fragment;
    }

    public void addFragment(LayoutFragment fragment) {
        _fragment.add(fragment);
    }

    public int getFragmentCount() {
        return _fragment.size();
    }

    public void clearFragment() {
        _fragment.clear();
    }

    public String getWidth() {
        return _width;
    }

    public void setWidth(String width) {
        _width = width;
    }

    /**
     * Replaces both lists with new empty ones rather than clearing them, so a list obtained
     * earlier from getSerializableRow or getSerializableFragment keeps its old contents and is no
     * longer attached to this column.
     */
    public void init() {
        _layoutProperties = null;
        _row = new SerializableList("row");
        _fragment = new SerializableList("fragment");
        _width = null;
    }

    @Override
    public void read(XMLStreamReader xsr) throws XMLStreamException {
        // The attribute has to be taken now, while the reader still sits on the column's
        // START_ELEMENT, because the first next() moves away from it.
        _width = xsr.getAttributeValue("", "width");

        while (xsr.hasNext()) {
            // Each child read() consumes events through its own end tag, so the first END_ELEMENT
            // seen here is the column's closing tag.
            switch (xsr.next()) {
            case XMLStreamConstants.START_ELEMENT:
                if ("layoutProperties".equals(xsr.getLocalName())) {
                    _layoutProperties = new LayoutProperties();
                    _layoutProperties.read(xsr);
                } else if ("row".equals(xsr.getLocalName())) {
                    LayoutRow elem = new LayoutRow();
                    elem.read(xsr);
                    _row.add(elem);
                } else if ("fragment".equals(xsr.getLocalName())) {
                    LayoutFragment elem = new LayoutFragment();
                    elem.read(xsr);
                    _fragment.add(elem);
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
        // The width goes first because StAX only accepts attributes on the open start tag before
        // any child element is written.
        if (_width != null) { xsw.writeAttribute("width", _width); }
    
        if (_layoutProperties != null) {
            xsw.writeStartElement("layoutProperties");
            _layoutProperties.write(xsw);
            xsw.writeEndElement();
        }
        if (_row != null) { _row.write(xsw); }
    
        if (_fragment != null) { _fragment.write(xsw); }
    }

}
