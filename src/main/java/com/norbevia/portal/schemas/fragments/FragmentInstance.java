package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.AnyType;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A fragment instance (fragmentInstance, subfragment or default) with id and href attributes,
 * an optional info, params and custom values. The custom values may hold nested XML and are kept
 * as they were read.
 */
public class FragmentInstance implements IXMLSerializable {
    private String _id;
    private String _href;
    private Info _info;
    private Params _params;
    private AnyType _custom;

    public FragmentInstance() {
        init();
    }

    /**
     * A null info is not written.
     */
    public void setInfo(Info info) {
        _info = info;
    }

    public void init() {
        _id = null;
        _href = null;
        _info = null;
        _params = null;
        _custom = null;
    }

    @Override
    public void read(XMLStreamReader xsr) throws XMLStreamException {
        // The same class reads elements of several names, so the element's own name is not
        // checked.
        _id = xsr.getAttributeValue("", "id");
        _href = xsr.getAttributeValue("", "href");

        while (xsr.hasNext()) {
            switch (xsr.next()) {
            case XMLStreamConstants.START_ELEMENT:
                if ("info".equals(xsr.getLocalName())) {
                    _info = new Info();
                    _info.read(xsr);
                } else if ("params".equals(xsr.getLocalName())) {
                    _params = new Params();
                    _params.read(xsr);
                } else if ("custom".equals(xsr.getLocalName())) {
                    _custom = new AnyType();
                    _custom.read(xsr);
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
        // The caller writes the instance's own tags.
        if (_id != null) { xsw.writeAttribute("id", _id); }
        if (_href != null) { xsw.writeAttribute("href", _href); }

        if (_info != null) {
            xsw.writeStartElement("info");
            _info.write(xsw);
            xsw.writeEndElement();
        }
        if (_params != null) {
            xsw.writeStartElement("params");
            _params.write(xsw);
            xsw.writeEndElement();
        }
        if (_custom != null) {
            xsw.writeStartElement("custom");
            _custom.write(xsw);
            xsw.writeEndElement();
        }
    }

}
