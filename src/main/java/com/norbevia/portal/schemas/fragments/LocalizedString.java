/*
 * Holds a text value with an optional xml:lang language tag and an optional resourceName
 * attribute, read from and written to a single text-only element.
 */
package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.xml.stream.IXMLSerializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class LocalizedString implements IXMLSerializable {
    private String _value;
    private String _lang;
    private String _resourceName;

    public LocalizedString() {
        init();
    }

    public String getValue() {
        return _value;
    }

    public void setValue(String value) {
        _value = value;
    }

    public String getLang() {
        return _lang;
    }

    public void setLang(String lang) {
        _lang = lang;
    }

    public String getResourceName() {
        return _resourceName;
    }

    public void setResourceName(String resourceName) {
        _resourceName = resourceName;
    }

    public void init() {
        _value = null;
        _lang = null;
        _resourceName = null;
    }

    /**
     * The lang attribute is looked up in the XML namespace, so only xml:lang matches and a bare
     * lang attribute is ignored. Both attributes are read before getElementText, which moves the
     * reader to the END_ELEMENT.
     */
    @Override
    public void read(XMLStreamReader xsr) throws XMLStreamException {
        // attribute: lang
        _lang = xsr.getAttributeValue("http://www.w3.org/XML/1998/namespace", "lang");

        // attribute: resourceName
        _resourceName = xsr.getAttributeValue("", "resourceName");

        _value = xsr.getElementText();
    }

    @Override
    public void write(XMLStreamWriter xsw) throws XMLStreamException {
        // attribute: lang (xml:lang)
        if (_lang != null) { xsw.writeAttribute("xml", "http://www.w3.org/XML/1998/namespace", "lang", _lang); }

        // attribute: resourceName
        if (_resourceName != null) { xsw.writeAttribute("resourceName", _resourceName); }

        // Text goes after both attributes because StAX rejects attributes once content is written.
        // xml:lang is written with the reserved xml prefix bound to the same URI that read()
        // queries, so it is found again on reading.
        if (_value != null) {
            // text value
            xsw.writeCharacters(_value);
        }
    }

}
