/*
 * Parses a store query response and writes one fragment object to the pipeline output. handle
 * moves to the queryResult element, then passes the first item that carries an xsi:type to the
 * helper class for that type. That helper's read and write carry the data from reader to writer,
 * after which handle stops. If the result closes with no typed item, an empty page is written
 * instead. Subclasses change pagelet handling by overriding handlePagelet, as CMPageletHandler
 * does.
 */
package com.norbevia.portal.fragment.server.pipeline;

import com.norbevia.portal.fragment.server.pipeline.helper.Fragment;
import com.norbevia.portal.fragment.server.pipeline.helper.FragmentInstance;
import com.norbevia.portal.fragment.server.pipeline.helper.GenericObject;
import com.norbevia.portal.fragment.server.pipeline.helper.Page;
import com.norbevia.portal.fragment.server.pipeline.helper.PageReference;
import com.norbevia.portal.fragment.server.pipeline.helper.Shortcut;
import com.norbevia.portal.soap.IXMLHandler;
import com.norbevia.portal.xml.pipeline.PipelineContext;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * This is a StAX Handler for SOAP Responses that represent a query of
 * pipeline/fragment objects.
 * 
 * It is responsible for reading default pipeline objects from the CM response
 * and calling the correct object read methods.
 */
public class CMQueryHandler implements IXMLHandler
{
    /**
     * Output target shared with subclasses; the helper objects write into it.
     */
    protected final XMLStreamWriter xsw;
    protected final PipelineContext currentContext;

    public CMQueryHandler(PipelineContext context, XMLStreamWriter xsw)
    {
        this.xsw = xsw;
        currentContext = context;
    }

    /**
     * Default pagelet handling writes only a page reference, without its fragment instances.
     */
    protected void handlePagelet(XMLStreamReader reader) throws XMLStreamException
    {
        PageReference pageReference = new PageReference(currentContext);
        pageReference.read(reader);
        pageReference.write(xsw);
    }

    public void handle(XMLStreamReader reader) throws XMLStreamException
    {
        // Without a queryResult element, nothing is written to xsw.
        if (StaxUtils.moveToElement("queryResult", reader))
        {
            id: while (reader.hasNext())
            {
                int event = reader.next();

                switch (event)
                {
                case XMLStreamReader.START_ELEMENT:
                {
                    if ("item".equals(reader.getLocalName()))
                    {
                        // The type comes from the xsi:type attribute; items without it are skipped
                        // and the loop goes on.
                        String type = reader.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "type");

                        if (type != null)
                        {
                            // A namespace prefix is dropped, so "cm:pagelet" becomes "pagelet"; a
                            // type without ':' is used unchanged.
                            int index = type.indexOf(':');

                            if (index != -1)
                            {
                                type = type.substring(index + 1);
                            }

                            if ("pagelet".equals(type))
                            {
                                handlePagelet(reader);
                            }
                            else if ("portlet".equals(type))
                            {
                                Fragment fragment = new Fragment(currentContext);
                                fragment.read(reader);
                                fragment.write(xsw);
                            }
                            else if ("portletInstance".equals(type))
                            {
                                FragmentInstance pi = new FragmentInstance(currentContext);
                                pi.read(reader);
                                pi.write(xsw);
                            }
                            else if ("shortcut".equals(type))
                            {
                                Shortcut shortcut = new Shortcut(currentContext);
                                shortcut.read(reader);
                                shortcut.write(xsw);
                            }
                            else
                            {
                                // Unrecognized types become generic objects that carry the type
                                // name.
                                GenericObject obj = new GenericObject(currentContext);
                                obj.setType(type);
                                obj.read(reader);
                                obj.write(xsw);
                            }

                            // Only the first typed item is handled; the rest of the response is
                            // left unread.
                            break id;
                        }
                    }

                    break;
                }
                case XMLStreamReader.END_ELEMENT:
                {
                    if ("queryResult".equals(reader.getLocalName()))
                    {
                        // An empty page is written when queryResult ends without a typed item, and
                        // only this path flushes the writer.
                        Page empty = new Page(currentContext);
                        empty.write(xsw);
                        xsw.flush();
                        break id;
                    }

                    break;
                }
                }
            }
        }
    }
}
