package com.norbevia.portal.fragment.server.pipeline;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.soap.impl.bus.cm.Query;
import com.norbevia.portal.xml.pipeline.IProcess;
import com.norbevia.portal.xml.pipeline.PipelineContext;
import com.norbevia.portal.xml.pipeline.PipelineException;

import java.util.Map;

import javax.xml.stream.XMLStreamWriter;

/**
 * This provider retrieves pagelet objects and their children from CM.
 */
public class CMPageletProvider extends CMBaseProvider implements IProcess
{
    public CMPageletProvider(ServiceLogger logger)
    {
        // true makes sendCMRequest use the consumerTrustedSoapConnectionFactory connection.
        super(logger, true);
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
        query.addProperty("metadata");
        query.addProperty("storeID");
        query.addProperty("searchPath");
        query.addProperty("context");
        query.addProperty("deploymentReferences");
        query.addRefPropProperty("parent", "storeID");
        query.addRefPropProperty("parent", "permissions");
        query.addRefPropProperty("target", "storeID");
        query.addRefPropProperty("portlet", "defaultName");
        query.addRefPropProperty("portlet", "storeID");
        query.addRefPropProperty("portlet", "parent");
        query.addRefPropProperty("portlet", "context");
        query.addRefPropProperty("portlet", "deploymentReferences");
        query.addRefPropProperty("portlet", "permissions");
        query.addRefPropProperty("portlet", "disabled");
        query.addRefPropProperty("portlet", "canCustomize");

        query.addNewQuery();

        query.setSearchPath(searchPath + "/*");

        query.addProperty("context");
        query.addProperty("deploymentReferences");
        query.addProperty("storeID");
        query.addProperty("searchPath");
        query.addProperty("defaultName");
        query.addProperty("disabled");
        query.addProperty("canCustomize");

        query.addRefPropProperty("portlet", "defaultName");
        query.addRefPropProperty("portlet", "storeID");
        query.addRefPropProperty("portlet", "parent");
        query.addRefPropProperty("portlet", "context");
        // Only the child query asks for the portlet handle.
        query.addRefPropProperty("portlet", "handle");
        query.addRefPropProperty("portlet", "deploymentReferences");
        query.addRefPropProperty("portlet", "permissions");
        query.addRefPropProperty("portlet", "disabled");
        query.addRefPropProperty("portlet", "canCustomize");

        Object header = context.getParam("busHeader");
        query.setBusHeader(header != null ? header.toString() : null);

        query.setResponseBodyHandler(new CMPageletHandler(context, xsw));

        sendCMRequest(query, context);
    }

}
