/*
 * Reads a single object from the store over the untrusted connection and streams it through
 * CMQueryHandler. The query asks for the object's own properties, plus the storeID and permissions
 * of its parent and the storeID of its target.
 */
package com.norbevia.portal.fragment.server.pipeline;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.soap.impl.bus.cm.Query;
import com.norbevia.portal.xml.pipeline.IProcess;
import com.norbevia.portal.xml.pipeline.PipelineContext;
import com.norbevia.portal.xml.pipeline.PipelineException;

import java.util.Map;

import javax.xml.stream.XMLStreamWriter;

public class CMFragmentProvider extends CMBaseProvider implements IProcess
{
    public CMFragmentProvider(ServiceLogger logger)
    {
        // false makes sendCMRequest use the SoapConnectionFactory connection.
        super(logger, false);
    }

    public void initialize(Map inputs) throws PipelineException
    {
    }

    public void callCM(String searchPath, PipelineContext context, XMLStreamWriter xsw) throws PipelineException
    {
        Query query = new Query();

        query.setSearchPath(searchPath);
        query.addProperty("defaultName");
        query.addProperty("permissions");
        query.addProperty("disabled");
        query.addProperty("canCustomize");
        query.addProperty("layout");
        query.addProperty("storeID");
        query.addProperty("context");
        query.addProperty("parent");
        query.addProperty("target");
        query.addRefPropProperty("parent", "storeID");
        query.addRefPropProperty("parent", "permissions");
        query.addRefPropProperty("target", "storeID");

        Object header = context.getParam("busHeader");
        query.setBusHeader(header != null ? header.toString() : null);

        // The handler writes the first typed item of the response into xsw, or an empty page when
        // there is none.
        query.setResponseBodyHandler(new CMQueryHandler(context, xsw));

        sendCMRequest(query, context);
    }

}
