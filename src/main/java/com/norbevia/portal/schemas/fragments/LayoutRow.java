/*
 * Represents one row of a nested layout: optional layoutProperties plus an ordered list of
 * LayoutColumn children, each of which may hold further rows. read() recurses into
 * LayoutProperties and LayoutColumn as their start tags appear and stops at the row's own end tag.
 * write() emits the properties wrapped in their element, then passes the columns to the list. A
 * row has no attributes, so nothing is read before the loop.
 */
package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.SerializableList;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class LayoutRow implements IXMLSerializable {
    private LayoutProperties _layoutProperties;
    private SerializableList _column;

    public LayoutRow() {
        init();
    }

    public LayoutProperties getLayoutProperties() {
        return _layoutProperties;
    }

    public void setLayoutProperties(LayoutProperties layoutProperties) {
        _layoutProperties = layoutProperties;
    }

    /**
     * The cast holds because addColumn, setColumn and read() only store LayoutColumn objects in
     * this list.
     */
    public LayoutColumn getColumn(int index) {
        return (LayoutColumn) _column.get(index);
    }

    public void setColumn(int index, LayoutColumn column) {
        _column.set(index, column);
    }

    public IXMLSerializable getSerializableColumn() {
        return _column;
    }

    public void addColumn(LayoutColumn column) {
        _column.add(column);
    }

    public int getColumnCount() {
        return _column.size();
    }

    public void clearColumn() {
        _column.clear();
    }

    /**
     * Replaces the column list instead of clearing it, so a list fetched earlier through
     * getSerializableColumn keeps its old entries.
     */
    public void init() {
        _layoutProperties = null;
        _column = new SerializableList("column");
    }

    @Override
    public void read(XMLStreamReader xsr) throws XMLStreamException {

        // Whitespace and comments fall to the default branch. Every nested element returns the
        // reader at its own end tag, which leaves the row's closing tag as the first END_ELEMENT
        // this loop sees.
        while (xsr.hasNext()) {
            switch (xsr.next()) {
            case XMLStreamConstants.START_ELEMENT:
                if ("layoutProperties".equals(xsr.getLocalName())) {
                    _layoutProperties = new LayoutProperties();
                    _layoutProperties.read(xsr);
                } else if ("column".equals(xsr.getLocalName())) {
                    LayoutColumn elem = new LayoutColumn();
                    elem.read(xsr);
                    _column.add(elem);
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
        // Properties are always written before columns, whatever order they had in the input.
        if (_layoutProperties != null) {
            xsw.writeStartElement("layoutProperties");
            _layoutProperties.write(xsw);
            xsw.writeEndElement();
        }
        if (_column != null) { _column.write(xsw); }
    }

}
