package com.norbevia.portal.fragment.service;

import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.soap.impl.stream.bus.BiBusParamsUpdater;
import com.norbevia.portal.utils.LocalizableException;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.xml.pipeline.Pipeline;
import com.norbevia.portal.xml.pipeline.PipelineFactory;
import com.norbevia.portal.xml.pipeline.io.IPipelineOutput;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Runs producers in-process from a parameter set and a bus header, using the context built by the
 * parent's configure.
 */
public class InternalFragmentService extends FragmentService
{
	
	public InternalFragmentService() {
		// Passes a null logger up to the base handler.
		super(null);
	}
	
    /**
     * Processes an internal request.
     * 
     * @param strSoapAction
     *            the SOAP action of this request
     * @param strPathInfo
     *            path associated with the request
     * @param parametersp
     *            parameters associated with the request
     * @param elementp
     *            the original bus header of the request
     * @return an input stream associated with the request
     */
	public InputStream handleRequest(String strSoapAction, String strPathInfo, Parameters parametersp, Element elementp) throws LocalizableException {
		// Unlike invokeImpl, this takes no read lock. elementp must be non-null, but parametersp
		// may be null.
		try {
			String fragDebug = null;
			if(parametersp != null)
				fragDebug = parametersp.getValue("frag-debug");
			
			Object perfTimer = null;
			if (logger.isPerfLevelEnabled(ServiceLogger.LEVEL1))
			{
				perfTimer = logger.startTimer(ServiceLogger.LEVEL1, "fragmentService.internalCall", "internal fragment service call", null);
			}

			// copy Parameters to MessageContext
			MessageContext mc = new MessageContextImpl();
			
			// The header is streamed through BiBusParamsUpdater to apply the parameters and path.
			// It is then re-parsed into a dom4j document that the envelope can hold.
			StringWriter stringWriter = new StringWriter();
			XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter(stringWriter);
			XMLStreamReader xsr = XMLStreamFactory.createXMLStreamReader(new StringReader(elementp.asXML()));
			XMLStreamReader csr = new BiBusParamsUpdater(xsr, parametersp, strPathInfo);
			StaxUtils.copyCurrentElement(csr, xsw);
			
			Document dom4jHeaderDoc = DocumentHelper.parseText(stringWriter.getBuffer().toString());
			
			BIBusEnvelope envelope = new BIBusEnvelope();
			envelope.setBIBusHeader(dom4jHeaderDoc.getRootElement());
			
			mc.setProperty("request.envelope", envelope);

			mc.setProperty("request.soapaction", strSoapAction);
			mc.setProperty("path_info", strPathInfo);

			// copy the Parameters to an environment object
			Environment env = new ServiceEnvironment(mc, context, logger);

			// create the pipeline
			Pipeline pipeline = PipelineFactory.getInstance().createPipeline(
					"producer:/" + env.getTarget(), env);

			if (pipeline == null) {
				throw new PogoException("could not find producer '"
						+ env.getTarget() + "'");
			}

			if (fragDebug != null) {
				pipeline.getRuntimeTrace().setDebugMode(fragDebug);
			}

			// run the pipeline
			IPipelineOutput output = pipeline.execute();
			
			// Stopped only when execution succeeds.
			if (perfTimer != null)
			{
				logger.stopTimer(perfTimer);
			}

			// Returns the raw output with no Content-Type line. Null output fails here and is
			// reported as execution-failed.
			return output.toInputStream();

		} catch (Exception e) {
			if (logger != null && logger.isErrorEnabled()) {
				logger.error("cannot create producer", e);
			}

			// Every failure, including a producer that is not found, maps to this one message key.
			throw new LocalizableException("pf.fragment.producer.executionfailed", e);
		}
	}

    /**
     * Configures the service with the given engine and registers this
     * instance in the context.
     * 
     * @param configuration
     *            configuration to be used by this service
     * @param engine
     *            the engine used by this service
     */	
	 public void configure(Configuration configuration, PogoEngine engine) {
		 // Set before super.configure, which stores the engine in the context and the resource
		 // loader.
		 this.engine = engine;
		 super.configure(configuration);
		 // add this instance of the fragment service to the context
	     context.setProperty("internalFragmentService", this);
	 }
	 
		
	protected String getRequiredAttribute(
	            Logger logger,
	            String name) throws PogoException
	    {
	        // Always "fragments", so the "application" attribute is never read from configuration
	        // and this never throws.
	        return "fragments";
	    }


}
