/*
 * Holds either a single item or a choices group, the two alternatives of an XML choice. Unlike the
 * other readers here, read() is called while the reader already sits on the chosen child element
 * rather than on a wrapper.
 */
package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.xml.stream.IXMLSerializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class ListGroup implements IXMLSerializable {
    private ControlItem _item;
    private ControlChoices _choices;

    public ListGroup() {
        init();
    }

    public ControlItem getItem() {
        return _item;
    }

    public void setItem(ControlItem item) {
        _item = item;
    }

    public ControlChoices getChoices() {
        return _choices;
    }

    public void setChoices(ControlChoices choices) {
        _choices = choices;
    }

    public void init() {
        _item = null;
        _choices = null;
    }

    /**
     * The branch is chosen by the local name alone, ignoring any namespace, and at most one of the
     * two fields is filled per call.
     */
    @Override
    public void read(XMLStreamReader xsr) throws XMLStreamException {
        // choice: the reader is positioned on the chosen element
        if ("item".equals(xsr.getLocalName())) {
            // <item>
            _item = new ControlItem();
            _item.read(xsr);
        } else if ("choices".equals(xsr.getLocalName())) {
            // <choices>
            _choices = new ControlChoices();
            _choices.read(xsr);
        } else {
            System.out.println("The element '" + xsr.getName() + "' is unexpected here.");
        }
    }

    @Override
    public void write(XMLStreamWriter xsw) throws XMLStreamException {
        // When both fields are set, only the item is written and the choices are left out of the
        // output, because the branches are exclusive.
        if (_item != null) {
            // <item>
            xsw.writeStartElement("item");
            _item.write(xsw);
            xsw.writeEndElement();
        } else if (_choices != null) {
            // <choices>
            xsw.writeStartElement("choices");
            _choices.write(xsw);
            xsw.writeEndElement();
        }
    }

}
