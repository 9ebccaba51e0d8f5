/*
 * Serves bus requests by running a producer pipeline chosen by the request's target and returning
 * its output as a MIME attachment, after building a shared property context from configuration.
 * compose_impl stores the engine, and configure (also run by reconfigure) fills a fresh context
 * from configuration, pf.properties and fixed paths, both while holding the write side of one
 * static lock. invokeImpl holds the read side while it wraps the message in an environment, builds
 * and executes the pipeline, and fills in the response envelope, status and attachments. configure
 * copies the engine field into the context and the resource loader, so compose_impl must run first
 * for those to be non-null.
 */
package com.norbevia.portal.fragment.service;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.BIBusEnvelopeUtils;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.common.logging.ServiceLoggerImpl;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.ResourceLoader;
import com.norbevia.portal.fragment.ResourceLoaderImpl;
import com.norbevia.portal.fragment.XSLTFactory;
import com.norbevia.portal.fragment.producer.bseries.xts.XTSProcessorWrapper;
import com.norbevia.portal.fragment.validation.ValidationManager;
import com.norbevia.portal.soap.impl.BusConnectionImpl;
import com.norbevia.portal.soap.impl.SOAPConnectionFactoryImpl;
import com.norbevia.portal.soap.impl.TrustedSOAPConnectionFactoryImpl;
import com.norbevia.portal.utils.ContextImpl;
import com.norbevia.portal.utils.IContext;
import com.norbevia.portal.utils.LocalizableException;
import com.norbevia.portal.utils.MessagesManager;
import com.norbevia.portal.utils.NavSystem;
import com.norbevia.portal.utils.ReadWriteLock;
import com.norbevia.portal.xml.i18n.LocalizationManager;
import com.norbevia.portal.xml.pipeline.Pipeline;
import com.norbevia.portal.xml.pipeline.PipelineFactory;
import com.norbevia.portal.xml.pipeline.io.IPipelineOutput;
import com.norbevia.portal.xml.pipeline.io.OutputDetails;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class FragmentService extends BasicHandler {
	
	/**
	 * Shared by all instances and passed to the base handler by the no-argument constructor; it is
	 * also the logger used to look up required attributes in configure.
	 */
	private static final Logger category = Hierarchy.getDefaultHierarchy().getLoggerFor(FragmentService.class.getName());

	protected ServiceLogger logger = new ServiceLoggerImpl(FragmentService.class);

	private ICCLConfiguration cclConfiguration;
	
	protected IContext context;

	protected PogoEngine engine;

	/**
	 * Static, so it is shared across all instances: each request takes the read side and may run
	 * alongside other requests, but never while any instance is composing or configuring under the
	 * write side.
	 */
	private static ReadWriteLock mutex = new ReadWriteLock();

    public FragmentService() {
        super(category);
    }
    
    public FragmentService(
        org.apache.log.Logger logger) {
        super(logger);
    }    
    
    public void initialize() {
    }
    
    public void dispose() {
    }
	
	/**
	 * Defers to the base handler here; configure calls it for "application", so a subclass
	 * override changes that value.
	 */
	protected String getRequiredAttribute(
        Logger logger,
        String name) throws PogoException {
        return super.getRequiredAttribute(logger, name);
    }
	
	/**
	 * Any Throwable in the body is logged and swallowed, so a failure partway leaves the context
	 * with only the properties set before it. An interrupt while waiting for the lock skips
	 * configuration entirely.
	 */
	public void configure(Configuration configuration) {
        try {
			mutex.acquireWriteLock();
			try {
				cclConfiguration = configuration.getICCLConfiguration();
				// A new context on every call means reconfigure drops all earlier properties
				// rather than merging them.
				context = new ContextImpl();

				String application = getRequiredAttribute(category, "application");
	            String rootPath = "/WEB-INF/fragments";
	            String rootAppPath = rootPath + "/producers";
	            context.setProperty("application", application);
	            context.setProperty("application.path", rootAppPath);
	            
	            String internalDispatcher = new URL(cclConfiguration.getValue("internalDispatcher", true)).getFile();
	            context.setProperty("dispatcherPath", internalDispatcher);
	            
	            String dispatcherUrlOverride = cclConfiguration.getValue("portal.fragment.dispatcher.override", true);
	            // A null or empty override falls back to the bus dispatcher constant.
	            if ((dispatcherUrlOverride != null) && (dispatcherUrlOverride.length() > 0)) {
	                context.setProperty("internalDispatcher", dispatcherUrlOverride);
	            } else {
	                context.setProperty("internalDispatcher", BusConnectionImpl.BUS_DISPATCHER);
	            }
	            context.setProperty("popoEngine", engine);
	            
	            String contentManager = new URL(cclConfiguration.getValue("contentManager", true)).getFile();
	            context.setProperty("cmPath", contentManager);
	            context.setProperty("contentManager", BusConnectionImpl.BUS_CM);

				context.setProperty("SoapConnectionFactory", new SOAPConnectionFactoryImpl(context));
				context.setProperty("trustedSoapConnectionFactory", new TrustedSOAPConnectionFactoryImpl(context, "CPS"));
				context.setProperty("consumerTrustedSoapConnectionFactory", new TrustedSOAPConnectionFactoryImpl(context, "CPSConsumer"));

				// bseries specific code
				context.setProperty("xts", new XTSProcessorWrapper(logger));
				// Loaded by name through reflection and built with its public no-argument
				// constructor; if the class is absent, the exception ends configuration here and
				// the properties below stay unset.
				Class factoryClass = FragmentService.class.getClassLoader().loadClass("com.norbevia.cps.bseries.xts.common.utils.HttpSOAPConnectionFactoryImpl");
				Constructor factoryConstructor = factoryClass.getConstructor(new Class[] {});
				context.setProperty("httpSoapConnectionFactory", (factoryConstructor.newInstance(new Object[] {})));

	            ResourceLoader resourceLoader = new ResourceLoaderImpl(engine, "/WEB-INF/fragments/producers", null);
	            context.setProperty("resourceLoader", resourceLoader);

	            Collection parameters = cclConfiguration.getParameterNames();
	            Iterator iterator = parameters.iterator();

	            // Only parameters whose names start with "portal." are copied, under their own
	            // names.
	            while (iterator.hasNext()) {
	                String parameter = (String)iterator.next();
	                if (parameter.startsWith("portal.")) {
	                    context.setProperty(parameter, cclConfiguration.getValue(parameter, true));
	                }
	            }
	            
				// get the PF configuration
				Properties pFProperties = null;
	
				InputStream pfPropertiesStream = null;
				try {
					// The Properties object is created before load, so if the resource is missing
					// and load fails, pFProperties stays non-null but empty and every later lookup
					// yields null.
					pfPropertiesStream = DashboardService.class.getClassLoader().getResourceAsStream("pf.properties");
					pFProperties = new Properties();
					pFProperties.load(pfPropertiesStream);
				} catch (Exception ex) {
					if (logger != null && logger.isErrorEnabled()) {
						logger.error(
								"an exception was encountered when attempting to read the pf.properties file",
								ex);
					}
				} finally {
					if (pfPropertiesStream != null) {
						try {
							pfPropertiesStream.close();
						} catch (Exception closeEx) {
						}
					}
				}
	
				
				ValidationManager validationManager = ValidationManager.getInstance();
				context.setProperty("validationManager", validationManager);				
				
				if(pFProperties != null){					
					// Recording is turned on only for the exact string "true"; any other value
					// leaves both recording properties unset.
					if("true".equals(pFProperties.getProperty("record.pipeline"))) {
						context.setProperty("record.pipeline", "true");
						context.setProperty("record.pipeline.location", pFProperties.getProperty("record.pipeline.location"));
					}

					context.setProperty("producer.debug", pFProperties.getProperty("producer.debug"));
					context.setProperty("producer.debug.stages.dir", pFProperties.getProperty("producer.debug.stages.dir"));
					context.setProperty("enable.validation", pFProperties.getProperty("enable.validation"));
				}							
				
				// We can hide the default header from printing on fragments
				//
				context.setProperty("hideDefaultHeader", cclConfiguration.getValue("hideDefaultPageHeader", true));
				
				//enable the schema validation if the property is set to true
				//default value is false so it will not do schema validation if the property is not set
				boolean enableValidation = pFProperties != null ? "true".equals(context.getProperty("enable.validation")) : false;
									
				//for multiple threads hitting the servlet concurrently, we want to make sure
				//it is initialized only once
				if(!validationManager.isInitialized()){
					// The manager is a shared singleton, so once initialized, a later reconfigure
					// with a different enable.validation value does not change its validation
					// setting.
					validationManager.initialize(enableValidation, logger,resourceLoader);			
				}										
								
				NavSystem.initialize();
			} catch (Throwable e) {
				// Catching Throwable keeps a configuration failure from escaping the handler; the
				// failure is only visible in the log.
				if (logger != null && logger.isErrorEnabled()) {
					logger.error("could not configure the service", e);
				}
			}
			finally {
				mutex.releaseWriteLock();
			}
        } catch (InterruptedException e) {
			if (logger != null && logger.isErrorEnabled()) {
				logger.error(
						"an exception was encountered when attempting acquire write lock to configure the dashboard service",
						e);
			}
        }
    }
    
    /**
     * The engine is stored before the base composition runs, under the write lock, so no request
     * can start while it changes.
     */
    public void compose_impl(PogoEngine engine) throws PogoException {
        try {
			mutex.acquireWriteLock();
			try {
				this.engine = engine;
				super.compose_impl(engine);
			} finally {
				mutex.releaseWriteLock();
			}
        } catch (InterruptedException e) {
			if (logger != null && logger.isErrorEnabled()) {
				logger.error(
						"an exception was encountered when attempting acquire write lock to compose the dashboard service",
						e);
			}
			// The interrupt is rethrown as a PogoException that carries only the message, not the
			// cause.
			throw new PogoException(e.getMessage());
        }
    }

    public void reconfigure(Configuration configuration) {

    	// Reconfiguration is a full rerun of configure, which rebuilds the context from scratch.
    	configure(configuration);
    }

	public void invokeImpl(MessageContext messagecontext) throws PogoException {
        try {
			mutex.acquireReadLock();
			try {
				// Set before any logging in this request so entries can carry the request and
				// session ids.
				ServiceLoggerImpl.setRequestId(messagecontext.getStrProperty("requestID"));
				ServiceLoggerImpl.setSessionId(messagecontext.getStrProperty("auth.passportid"));
				
				Object overallTimer = null;
				
				// The timer is created only when level-1 performance logging is on; it is stopped
				// only on the success path, since any exception skips the stop at the end.
				if (logger.isPerfLevelEnabled(ServiceLogger.LEVEL1))
				{
					overallTimer = logger.startTimer(ServiceLogger.LEVEL1, "invokeImpl", "Request Time", null);
				}
				
				// wrap the message context in an environment object
				Environment env = new ServiceEnvironment(messagecontext, context, logger);
				
				try {

					String fragDebug = env.getParameter("frag-debug");

					// "restart" anywhere in the value, for example "trace,restart", reinitializes
					// localization and the XSLT and pipeline factories before this request's
					// pipeline is built.
					if ((fragDebug != null) && (fragDebug.indexOf("restart") != -1)) {

						LocalizationManager.getInstance().initialize();
						XSLTFactory.reinitialize();
						PipelineFactory.reinitialize();
					}

					// create the pipeline
					Pipeline pipeline = PipelineFactory.getInstance().createPipeline(
							"producer:/" + env.getTarget(), env);

					// A null pipeline means no producer matches the target; the PogoException
					// raised here is caught by the generic handler below and reported as an
					// execution failure.
					if (pipeline == null) {
						throw new PogoException("could not find producer '"
								+ env.getTarget() + "'");
					}

					// The whole frag-debug value is passed on as the debug mode, not just the part
					// that matched.
					if (fragDebug != null) {
						pipeline.getRuntimeTrace().setDebugMode(fragDebug);
					}

					// The request envelope is required: if it is absent, reading its header below
					// throws and the request fails with the generic execution-failed message.
					BIBusEnvelope requestEnvelope = (BIBusEnvelope) messagecontext.getProperty("request.envelope");

					// run the pipeline
					IPipelineOutput output = pipeline.execute();

					// The response envelope gets a copy of the request's bus header and namespaces
					// and no body of its own; the content travels as an attachment.
					BIBusEnvelope soapEnvelope = new BIBusEnvelope();
				    soapEnvelope.setBIBusHeader(requestEnvelope.getBIBusHeader().createCopy());

				    BIBusEnvelopeUtils.copyNamespacesTo(requestEnvelope, soapEnvelope);
				    
				    messagecontext.setResponseName("response");
				    messagecontext.setProperty("response.envelope", soapEnvelope);
					messagecontext.setProperty("response.status_code", "200");

					// With no output, the response carries the envelope and status 200 but no
					// attachment.
					if (output != null)
					{
						OutputDetails details = output.getOutputDetails();
						// Missing output details fall back to "text/xml".
						String contentType = details != null ? details.getContentType() : "text/xml";
						InputStream out = output.toInputStream();
						// The header line and blank line are placed in front of the pipeline
						// bytes, so the attachment reads "Content-Type: text/xml", an empty line,
						// then the content; the header uses the platform default charset.
						String typeline = "Content-Type: " + contentType + "\r\n\r\n";
						InputStream inputstream = new SequenceInputStream(
							new ByteArrayInputStream(typeline.getBytes()),
							out);
						List v = new ArrayList();
						v.add(inputstream);
						messagecontext.setProperty("response.attachments", v.iterator());
						messagecontext.setProperty("response.boundary", "---=_MIME_BOUNDARY_Q739K9UU82UDLK73");
					}
				} catch (LocalizableException e) {
					if (logger != null && logger.isErrorEnabled()) {
						logger.error("cannot create producer", e);
					}

					// The exception's key is translated in the request's product locale; all other
					// exceptions map to the fixed key "pf.fragment.producer.executionfailed".
					throw new PogoException(MessagesManager.getInstance().getMessage(env.getProductLocale(), e.getKey()), e);
				}
				catch (Exception e) {
					if (logger != null && logger.isErrorEnabled()) {
						logger.error("cannot create producer", e);
					}

					throw new PogoException(MessagesManager.getInstance().getMessage(env.getProductLocale(), "pf.fragment.producer.executionfailed"), e);
				}
				
				if (overallTimer != null)
				{
					logger.stopTimer(overallTimer);
				}
				
			} finally {
				// Released in finally so a failed request cannot keep configure from taking the
				// write lock.
				mutex.releaseReadLock();
			}
        } catch (InterruptedException e) {
    		if (logger != null && logger.isErrorEnabled()) {
    			logger.error(
    					"an exception was encountered when attempting acquire read lock to handle request",
    					e);
    		}
         	throw new PogoException(e.getMessage());
        }
	}
	
}
