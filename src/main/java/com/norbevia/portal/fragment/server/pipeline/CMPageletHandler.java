package com.norbevia.portal.fragment.server.pipeline;

import com.norbevia.portal.fragment.server.pipeline.helper.FragmentInstance;
import com.norbevia.portal.fragment.server.pipeline.helper.Page;
import com.norbevia.portal.xml.pipeline.PipelineContext;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * 
 * This is a StAX Handler for SOAP Responses that represent a pipeline object.
 * 
 *         It reads a pagelet and its fragment instances from the CM response
 *         and writes the resulting page.
 */
public class CMPageletHandler extends CMQueryHandler
{
    public CMPageletHandler(PipelineContext context, XMLStreamWriter xsw)
    {
        super(context, xsw);
    }

    protected void handlePagelet(XMLStreamReader reader) throws XMLStreamException
    {
        Page page = new Page(currentContext);

        page.read(reader);

        if (StaxUtils.moveToElement("queryResult", reader))
        {
            while (StaxUtils.moveToElement("item", reader))
            {
                FragmentInstance fi = new FragmentInstance(currentContext);

                page.addFragmentInstance(fi);
                fi.read(reader);
            }
        }

        page.write(xsw);
    }
}
