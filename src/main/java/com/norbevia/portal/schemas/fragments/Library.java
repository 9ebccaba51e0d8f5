/*
 * Reads and writes an empty element that names a library through its type and href attributes and
 * has no child content.
 */
package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.xml.stream.IXMLSerializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Library implements IXMLSerializable {
    private String _type;
    private String _href;

    public Library() {
        init();
    }

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }

    public String getHref() {
        return _href;
    }

    public void setHref(String href) {
        _href = href;
    }

    public void init() {
        _type = null;
        _href = null;
    }

    /**
     * Both attributes are taken from the START_ELEMENT. nextTag() then moves to the next tag,
     * which is the element's own END_ELEMENT when it is empty, so the caller resumes after it.
     * nextTag throws if non-whitespace text comes first, and stops on a child's start tag if one
     * exists.
     */
    @Override
    public void read(XMLStreamReader xsr) throws XMLStreamException {
        _type = xsr.getAttributeValue("", "type");

        _href = xsr.getAttributeValue("", "href");

        // move past the (empty) element
        xsr.nextTag();
    }

    @Override
    public void write(XMLStreamWriter xsw) throws XMLStreamException {
        if (_type != null) { xsw.writeAttribute("type", _type); }

        if (_href != null) { xsw.writeAttribute("href", _href); }
    }

}
