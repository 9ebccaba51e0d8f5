/*
 * Holds an ordered list of named string parameters that decorate layout rows, columns and
 * fragments, read from and written to param elements. The inner Param class reads one param
 * element's name attribute and text body. LayoutProperties.read loops over child events and builds
 * a Param for each param tag, and write() hands the whole list to SerializableList. The caller
 * writes the surrounding layoutProperties tags.
 */
package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.SerializableList;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class LayoutProperties implements IXMLSerializable {
    private SerializableList _param;

    /**
     * Param is a non-static inner class, so each instance belongs to an enclosing
     * LayoutProperties, and code outside this class must create it as props.new Param().
     */
    public class Param implements IXMLSerializable {
        private String _value;
        private String _name;

        public Param() {
            init();
        }

        public void init() {
            _value = null;
            _name = null;
        }

        public String getValue() {
            return _value;
        }

        public void setValue(String value) {
            _value = value;
        }

        public String getName() {
            return _name;
        }

        public void setName(String name) {
            _name = name;
        }

        /**
         * Both values come from the current START_ELEMENT. The attribute is read first because
         * getElementText advances the reader to the END_ELEMENT, and it throws if the param
         * contains a child element instead of only text.
         */
        @Override
        public void read(XMLStreamReader xsr) throws XMLStreamException {
            // attribute: name
            _name = xsr.getAttributeValue("", "name");

            // text value
            _value = xsr.getElementText();
        }

        @Override
        public void write(XMLStreamWriter xsw) throws XMLStreamException {
            // attribute: name
            if (_name != null) { xsw.writeAttribute("name", _name); }

            // text value
            if (_value != null) {
                // A null value writes no text, and reading that element back through
                // getElementText yields an empty string rather than null, so a null value does not
                // survive a round trip.
                xsw.writeCharacters(_value);
            }
        }
    }

    public LayoutProperties() {
        init();
    }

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
     * Creates a fresh list named "param", matching the tag that read() collects. Calling init()
     * again discards the previous list rather than clearing it.
     */
    public void init() {
        _param = new SerializableList("param");
    }

    @Override
    public void read(XMLStreamReader xsr) throws XMLStreamException {

        // The loop starts on the layoutProperties START_ELEMENT, and each Param.read ends on its
        // param's END_ELEMENT, so only the block's own closing tag reaches the END_ELEMENT case.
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
