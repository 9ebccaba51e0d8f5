/*
 * Records an element as AnyElement does but writes back only its attributes and content, not its
 * own tags. The caller must have just written the enclosing start element and must write its end
 * afterwards.
 */
package com.norbevia.portal.schemas;

import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLRecorderStreamWriter;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class AnyType implements IXMLSerializable
{
    private XMLRecorderStreamWriter xml;

    public XMLStreamWriter getXMLStreamWriter()
    {
        if (xml == null)
            xml = XMLStreamFactory.createXMLRecorderStreamWriter();

        return xml;
    }

    @Override
    public void read(XMLStreamReader xsr) throws XMLStreamException
    {
        xml = XMLStreamFactory.createXMLRecorderStreamWriter();
        StaxUtils.copyCurrentElement(xsr, xml);
    }

    @Override
    public void write(XMLStreamWriter xsw) throws XMLStreamException
    {
        if (xml != null)
        {
            // Reads back the recording made by read or through getXMLStreamWriter; nextTag below
            // moves onto the recorded element's start tag.
            XMLStreamReader xsr = xml.toXMLStreamReader();

            // Don't expect an end element now...
            xsr.nextTag();

            // First copy all the attributes.
            int attrCount = xsr.getAttributeCount();
            for (int i = 0; i < attrCount; i++)
            {
                String attPrefix = xsr.getAttributePrefix(i);
                String attNamespace = xsr.getAttributeNamespace(i);

                // Declares an attribute's prefix only when the writer has no binding for it yet;
                // the xml prefix is bound by definition and must not be declared.
                if ( attPrefix != null && xsw.getNamespaceContext().getNamespaceURI(attPrefix) == null && !"xml".equals(attPrefix) )
                {
                    xsw.setPrefix(attPrefix, attNamespace);
                    xsw.writeNamespace(attPrefix, attNamespace);
                }
                xsw.writeAttribute(attPrefix, attNamespace, xsr.getAttributeLocalName(i), xsr.getAttributeValue(i));
            }

            // Copy the children of this AnyType until its end element.
            while (xsr.hasNext())
            {
                // Only text, CDATA and child elements are copied; other events such as comments or
                // processing instructions match no case and are dropped.
                int event = xsr.next();
                switch (event)
                {
                    case XMLStreamConstants.CHARACTERS: {
                        xsw.writeCharacters(xsr.getText());
                        break;
                    }
                    case XMLStreamConstants.CDATA: {
                        xsw.writeCData(xsr.getText());
                        break;
                    }
                    case XMLStreamConstants.START_ELEMENT: {
                        // Copy element, as we will skip over it all...
                        StaxUtils.copyCurrentElement(xsr, xsw);
                        break;
                    }
                    // Returns at the first END_ELEMENT this loop sees, so nothing after it in the
                    // recording is written.
                    case XMLStreamConstants.END_ELEMENT: {
                        return;
                    }
                }
            }
        }
    }
}
