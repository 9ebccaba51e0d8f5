/*
 * Describes markup validation as a list of named parameters, each of which may wrap arbitrary XML
 * in a validate element held as AnyType. MarkupValidator.read collects one Param for each param
 * tag until its own closing tag, and write() passes the list to SerializableList. Param.read
 * captures the name attribute, then scans the children for validate and returns at the param's end
 * tag. Both Param and the outer class leave the surrounding element tags to the caller.
 */
package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.AnyType;
import com.norbevia.portal.schemas.SerializableList;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class MarkupValidator implements IXMLSerializable {
    private SerializableList _param;

    /**
     * Non-static inner class: an instance needs an enclosing MarkupValidator and is created from
     * outside as validator.new Param(). It is distinct from LayoutProperties.Param, which holds
     * text instead of XML.
     */
    public class Param implements IXMLSerializable {
        private AnyType _validate;
        private String _name;

        public Param() {
            init();
        }

        public void init() {
            _validate = null;
            _name = null;
        }

        public AnyType getValidate() {
            return _validate;
        }

        public void setValidate(AnyType validate) {
            _validate = validate;
        }

        public String getName() {
            return _name;
        }

        public void setName(String name) {
            _name = name;
        }

        @Override
        public void read(XMLStreamReader xsr) throws XMLStreamException {
            // attribute: name
            _name = xsr.getAttributeValue("", "name");

            // The first END_ELEMENT this switch receives ends the method, so each child branch
            // must leave the reader at or past that child's end tag for the return to match the
            // param's own closing tag.
            while (xsr.hasNext()) {
                switch (xsr.next()) {
                case XMLStreamConstants.START_ELEMENT:
                    if ("validate".equals(xsr.getLocalName())) {
                        _validate = new AnyType();
                        _validate.read(xsr);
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
            xsr.nextTag();
        }

        /**
         * The name attribute is written first, then the optional validate element, whose start and
         * end tags are written here around AnyType.write.
         */
        @Override
        public void write(XMLStreamWriter xsw) throws XMLStreamException {
            // attribute: name
            if (_name != null) { xsw.writeAttribute("name", _name); }

            // <validate>
            if (_validate != null) {
                xsw.writeStartElement("validate");
                _validate.write(xsw);
                xsw.writeEndElement();
            }
        }
    }

    public MarkupValidator() {
        init();
    }

    /**
     * The cast relies on the entries being this class's Param, which addParam, setParam and read()
     * supply.
     */
    public Param getParam(int index) {
        return (Param) _param.get(index);
    }

    public void setParam(int index, Param param) {
        _param.set(index, param);
    }

    public IXMLSerializable getSerializableParam() {
        return _param;
    }

    public void addParam(Param param) {
        _param.add(param);
    }

    public int getParamCount() {
        return _param.size();
    }

    public void clearParam() {
        _param.clear();
    }

    /**
     * Replaces the list rather than clearing it, so a reference taken earlier from
     * getSerializableParam stays bound to the old contents.
     */
    public void init() {
        _param = new SerializableList("param");
    }

    @Override
    public void read(XMLStreamReader xsr) throws XMLStreamException {

        // Starts on the validator's START_ELEMENT. Each Param.read returns at its param's end tag,
        // so the END_ELEMENT case fires on the validator's own closing tag.
        while (xsr.hasNext()) {
            switch (xsr.next()) {
            case XMLStreamConstants.START_ELEMENT:
                if ("param".equals(xsr.getLocalName())) {
                    Param elem = new Param();
                    elem.read(xsr);
                    _param.add(elem);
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
        if (_param != null) { _param.write(xsw); }
    }

}
