/*
 * Carries one piece of markup with an id attribute, an optional validator, an optional MIME type
 * and the content in one of three forms: a plain string, embedded XML held as AnyType, or bytes
 * that travel as base64 text. read() walks the element's children and fills whichever fields
 * appear, decoding markupBinary on the way in. write() emits the id, the validator and the
 * mimeType, then at most one content form. The caller writes the enclosing tags.
 */
package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.AnyType;
import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Markup implements IXMLSerializable {
    private MarkupValidator _validator;
    private String _mimeType;
    private String _markupString;
    private AnyType _markupXml;
    /**
     * Holds the decoded bytes; only the XML text form is base64.
     */
    private byte[] _markupBinary;
    private String _id;

    public Markup() {
        init();
    }

    public MarkupValidator getValidator() {
        return _validator;
    }

    public void setValidator(MarkupValidator validator) {
        _validator = validator;
    }

    public String getMimeType() {
        return _mimeType;
    }

    public void setMimeType(String mimeType) {
        _mimeType = mimeType;
    }

    public String getMarkupString() {
        return _markupString;
    }

    public void setMarkupString(String markupString) {
        _markupString = markupString;
    }

    public AnyType getMarkupXml() {
        return _markupXml;
    }

    public void setMarkupXml(AnyType markupXml) {
        _markupXml = markupXml;
    }

    public byte[] getMarkupBinary() {
        return _markupBinary;
    }

    public void setMarkupBinary(byte[] markupBinary) {
        _markupBinary = markupBinary;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public void init() {
        _validator = null;
        _mimeType = null;
        _markupString = null;
        _markupXml = null;
        _markupBinary = null;
        _id = null;
    }

    @Override
    public void read(XMLStreamReader xsr) throws XMLStreamException {
        _id = xsr.getAttributeValue("", "id");

        while (xsr.hasNext()) {
            switch (xsr.next()) {
            case XMLStreamConstants.START_ELEMENT:
                if ("validator".equals(xsr.getLocalName())) {
                    _validator = new MarkupValidator();
                    _validator.read(xsr);
                } else if ("mimeType".equals(xsr.getLocalName())) {
                    // getElementText leaves the reader on the child's END_ELEMENT, so the loop's
                    // next() moves past it instead of treating it as this element's end.
                    _mimeType = xsr.getElementText();
                } else if ("markupString".equals(xsr.getLocalName())) {
                    _markupString = xsr.getElementText();
                } else if ("markupXml".equals(xsr.getLocalName())) {
                    _markupXml = new AnyType();
                    _markupXml.read(xsr);
                } else if ("markupBinary".equals(xsr.getLocalName())) {
                    // Decoded as soon as it is read, so getMarkupBinary returns raw bytes and
                    // write() encodes them again.
                    _markupBinary = EncodingUtils.base64decode(xsr.getElementText(), false);
                } else {
                    System.out.println("The element '" + xsr.getName() + "' is unexpected here.");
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

    /**
     * The id attribute is written before any child element because StAX does not accept attributes
     * after content.
     */
    @Override
    public void write(XMLStreamWriter xsw) throws XMLStreamException {
        if (_id != null) { xsw.writeAttribute("id", _id); }

        if (_validator != null) {
            xsw.writeStartElement("validator");
            _validator.write(xsw);
            xsw.writeEndElement();
        }

        if (_mimeType != null) { StaxUtils.writeTextElement(xsw, "mimeType", _mimeType); }

        // Content forms are tried in the order string, XML, binary, and only the first non-null
        // one is written. With markupString "a" and markupBinary both set, the output holds only
        // the markupString element. read() can fill more than one form, so the extra forms are not
        // written back.
        if (_markupString != null) { StaxUtils.writeTextElement(xsw, "markupString", _markupString); }
        else if (_markupXml != null) {
            // <markupXml>
            xsw.writeStartElement("markupXml");
            _markupXml.write(xsw);
            xsw.writeEndElement();
        }
        else if (_markupBinary != null) { StaxUtils.writeTextElement(xsw, "markupBinary", EncodingUtils.base64encode(_markupBinary, false)); }
    }

}
