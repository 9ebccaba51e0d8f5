/*
 * Reads and writes a layout leaf that points to content through a refid attribute and may carry a
 * layoutProperties child. read() starts on the fragment's start tag, captures the attribute, then
 * walks child events until the closing tag. write() mirrors this by emitting the attribute before
 * the optional child, and the caller owns the outer tags.
 */
package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class LayoutFragment implements IXMLSerializable {
    private LayoutProperties _layoutProperties;
    private String _refid;

    public LayoutFragment() {
        init();
    }

    public LayoutProperties getLayoutProperties() {
        return _layoutProperties;
    }

    public void setLayoutProperties(LayoutProperties layoutProperties) {
        _layoutProperties = layoutProperties;
    }

    public String getRefid() {
        return _refid;
    }

    public void setRefid(String refid) {
        _refid = refid;
    }

    public void init() {
        _layoutProperties = null;
        _refid = null;
    }

    @Override
    public void read(XMLStreamReader xsr) throws XMLStreamException {
        // Null when the attribute is absent, and write() then omits it, so an absent refid stays
        // absent across a round trip.
        _refid = xsr.getAttributeValue("", "refid");

        while (xsr.hasNext()) {
            switch (xsr.next()) {
            case XMLStreamConstants.START_ELEMENT:
                if ("layoutProperties".equals(xsr.getLocalName())) {
                    _layoutProperties = new LayoutProperties();
                    _layoutProperties.read(xsr);
                } else {
                    System.out.println("The element '" + xsr.getName() + "' is unexpected here.");
                    // skip to next sibling
                    System.out.println("TODO: unknown element: " + xsr.getName());
                    StaxUtils.moveToNextSibling(xsr);
                }
                break;
            // LayoutProperties.read consumes its own end tag, so this END_ELEMENT is the
            // fragment's closing tag, where reading stops.
            case XMLStreamConstants.END_ELEMENT:
                return;
            default:
                break;
            }
        }
    }

    @Override
    public void write(XMLStreamWriter xsw) throws XMLStreamException {
        if (_refid != null) { xsw.writeAttribute("refid", _refid); }
    
        // The properties element is wrapped here because LayoutProperties.write emits only its
        // params and not its own tags.
        if (_layoutProperties != null) {
            xsw.writeStartElement("layoutProperties");
            _layoutProperties.write(xsw);
            xsw.writeEndElement();
        }
    }

}
