package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The info of a fragment, page or application: a localized title and a display text.
 */
public class Info implements IXMLSerializable {
    private LocalizedString _title;
    private String _display;

    public Info() {
        init();
    }

    public void init() {
        _title = null;
        _display = null;
    }

    @Override
    public void read(XMLStreamReader xsr) throws XMLStreamException {

        // Each child read consumes its own end tag, so the first END_ELEMENT reached here closes
        // this info.
        while (xsr.hasNext()) {
            switch (xsr.next()) {
            case XMLStreamConstants.START_ELEMENT:
                if ("title".equals(xsr.getLocalName())) {
                    _title = new LocalizedString();
                    _title.read(xsr);
                } else if ("display".equals(xsr.getLocalName())) {
                    _display = xsr.getElementText();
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
        // The caller writes the info's own tags.
        if (_title != null) {
            xsw.writeStartElement("title");
            _title.write(xsw);
            xsw.writeEndElement();
        }
        if (_display != null) { StaxUtils.writeTextElement(xsw, "display", _display); }
    }

}
