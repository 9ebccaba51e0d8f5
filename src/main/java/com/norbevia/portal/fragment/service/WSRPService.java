/*
 * Handles WSRP requests for a message bus engine, either as SOAP operations or as plain HTTP
 * fragment requests. configure builds a shared IContext with XSLT names, dispatcher and content
 * manager paths, connection factories, a routing table, a resource loader and pf.properties
 * settings. initialize then builds the DashboardProcessor and FragmentWSRPBridge from that
 * context. invokeImpl runs under a read lock, picks the SOAP or HTTP path, and stores the response
 * envelope on the message context. configure and dispose take a static write lock shared by every
 * instance, so they wait for running requests to finish.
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
import com.norbevia.portal.fragment.ResourceLoader;
import com.norbevia.portal.fragment.ResourceLoaderImpl;
import com.norbevia.portal.fragment.routing.DynamicProducerRoutingTable;
import com.norbevia.portal.fragment.routing.RoutingTable;
import com.norbevia.portal.fragment.routing.RoutingUtils;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.fragment.server.DashboardProcessor;
import com.norbevia.portal.fragment.validation.ValidationManager;
import com.norbevia.portal.fragment.wsrp.BridgeException;
import com.norbevia.portal.fragment.wsrp.DocumentFactoryImpl;
import com.norbevia.portal.fragment.wsrp.FragmentWSRPBridge;
import com.norbevia.portal.soap.SOAPFault;
import com.norbevia.portal.soap.impl.BusConnectionImpl;
import com.norbevia.portal.soap.impl.SOAPConnectionFactoryImpl;
import com.norbevia.portal.soap.impl.TrustedSOAPConnectionFactoryImpl;
import com.norbevia.portal.utils.ContextImpl;
import com.norbevia.portal.utils.ExceptionExtension;
import com.norbevia.portal.utils.IContext;
import com.norbevia.portal.utils.LocalizableException;
import com.norbevia.portal.utils.MessagesManager;
import com.norbevia.portal.utils.NavSystem;
import com.norbevia.portal.utils.ReadWriteLock;
import com.norbevia.portal.utils.exceptions.InvalidCredentialsFault;
import com.norbevia.portal.utils.io.SharedByteArrayOutputStream;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.mail.internet.InternetHeaders;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * WSRP service handler for portal fragment service.
 * 
 * <p>
 * It is called when any WSRP SOAP or HTTP request comes.
 * </p>
 */
public class WSRPService extends BasicHandler {
	
	/**
	 * Hands the class-wide logger to the base handler; the static field is set when the class
	 * loads, before any constructor runs.
	 */
	public WSRPService(){
		super(category);
	}

	public WSRPService(Logger logger){
		super(logger);
	}
	
	/**
	 * The logger is named after FragmentService, not after this class.
	 */
	private static final Logger category = Hierarchy.getDefaultHierarchy().getLoggerFor(FragmentService.class.getName());
	
	/**
	 * Replaced by each configure call and then read by initialize, createRoutingTable and every
	 * request.
	 */
	protected IContext context; 

	private ICCLConfiguration cclConfiguration;

	private DashboardProcessor dashboard;

	protected FragmentWSRPBridge bridge;

	private ServiceLogger logger = new ServiceLoggerImpl(WSRPService.class);
	
	private PogoEngine engine;

	/**
	 * One lock for all instances: request handling takes the read side, while configure and
	 * dispose take the write side.
	 */
	private static ReadWriteLock mutex = new ReadWriteLock();


	/**
	 * Kept across reconfigure calls and rebuilt only when the portal modification time moves
	 * forward or no table exists yet.
	 */
	private RoutingTable routingTable = null;

	private Date portalModificationTime = null;
	
	/**
	 * Configured first in configure and published in the context under "internalFragmentService".
	 */
	private InternalFragmentService internalFragmentService = new InternalFragmentService();
	
	@Override
	public void compose_impl(PogoEngine engine) throws PogoException {
		// Stored before delegating so that configure, createRoutingTable and the resource loader
		// can reach the engine.
		this.engine = engine;
		super.compose_impl(engine);
	}

	/**
	 * initialize the dashboard and bridge
	 */
	public void initialize(){
		// initialize passes the context built by configure, so it belongs after configure. A
		// LocalizableException is only logged, and the fields keep whatever was assigned before
		// the throw.
		try{
			dashboard = new DashboardProcessor(logger);
			dashboard.init(context);
			bridge = new FragmentWSRPBridge(dashboard, logger);
			bridge.init(context);
		} catch (LocalizableException e) {
			if (logger != null && logger.isErrorEnabled())
				logger.error("cannot initialize dashboard processor or WSRP bridge", e);
		}
	}

	/**
	 * terminate dashboard service
	 */
	public void dispose() {
		try {
			// Blocks until in-flight requests release their read locks, so terminate never runs
			// under an active request.
			mutex.acquireWriteLock();
			try{
				if (dashboard != null)
					dashboard.terminate();
				// Reached only when terminate returns normally; on a DashboardException the field
				// keeps the old processor. The bridge field is never cleared.
				dashboard = null;				
			}catch (DashboardException e){
				if (logger != null && logger.isErrorEnabled())
					logger.error("cannot terminate dashboard processor", e);
			} finally{
				mutex.releaseWriteLock();
			}
		} catch (InterruptedException e) {
			if (logger != null && logger.isErrorEnabled())
				logger.error("an exception was encountered when attempting acquire write lock to terminate the dashboard service", e);
		}
	}

	/**
	 * configure the service context and routing table
	 */
	public void configure(Configuration config) {
		// Any Throwable inside is logged and swallowed. Because the context is replaced early, a
		// failure part-way leaves a new context holding only the properties set so far.
		try {
			mutex.acquireWriteLock();
			try{
				internalFragmentService.configure(config, engine);
				
				cclConfiguration = config.getICCLConfiguration();
				context = new ContextImpl();
				
									
				String application = getRequiredAttribute(category, "application");				
				
				String WEBINF_PATH = "/WEB-INF/fragments";
				
				context.setProperty("internalFragmentService", internalFragmentService);
				                      
				
				/* Fixed XSLT names, not read from the configuration file.
				 */ 
				context.setProperty("xslt.xmlashtml","xmlashtml.xslt");				 
				context.setProperty("xslt.page","page.xslt");
				context.setProperty("xslt.pagelet","pagelet.xslt");				
				context.setProperty("xslt.script","script.xslt");
				context.setProperty("xslt.css","cssstyles.xslt");
				context.setProperty("xslt.messageasjs","messageasjs.xslt");
				
				String messagesXmlfilePath = "messages/pfmessages.xml";
				context.setProperty("xslt.message",messagesXmlfilePath);
				
				// For example, application "sales" gives "/WEB-INF/fragments/applications/sales".
				String rootAppPath = WEBINF_PATH+"/applications/"+application;
				context.setProperty("application" , application);
				context.setProperty("application.path", rootAppPath);
				
				context.setProperty("css.skin", "corporate");

				String internalDispatcherUrl = new URL(
						cclConfiguration.getValue("internalDispatcher",  true)).getFile();
				context.setProperty("dispatcherPath", internalDispatcherUrl);
				String internalDispatcherUrlOverride = cclConfiguration.getValue("portal.fragment.dispatcher.override", true);
				// A null or empty override falls back to the BUS_DISPATCHER constant.
				if (internalDispatcherUrlOverride != null && internalDispatcherUrlOverride.length() > 0){
					context.setProperty("internalDispatcher", internalDispatcherUrlOverride);
				}else{
					context.setProperty("internalDispatcher", BusConnectionImpl.BUS_DISPATCHER);
				}
				context.setProperty("portal.fragment.response.pattern", 
						cclConfiguration.getValue("portal.fragment.response.pattern", true));

				context.setProperty("cookieSecure", cclConfiguration.getValue("cookieSecure",  true));
				
				String gatewayURL = cclConfiguration.getValue("gateway", true);
				context.setProperty("gateway", gatewayURL);
				
				String cmPathUrl = new URL(
						cclConfiguration.getValue("contentManager",  true)).getFile();
				context.setProperty("cmPath", cmPathUrl);
				context.setProperty("contentManager", BusConnectionImpl.BUS_CM);
				
				context.setProperty("popoEngine", engine);
				
				context.setProperty("FragmentDocumentFactory", new DocumentFactoryImpl());
				// The two trusted factories differ only in the name passed as the second argument.
				context.setProperty("trustedSoapConnectionFactory", new TrustedSOAPConnectionFactoryImpl(context, "CPS"));
				context.setProperty("consumerTrustedSoapConnectionFactory", new TrustedSOAPConnectionFactoryImpl(context, "CPSConsumer"));
				context.setProperty("SoapConnectionFactory", new SOAPConnectionFactoryImpl(context));
				
				//Load the routing tables.
				Date newPortalModificationTime = RoutingUtils.getPortalModificationTime(context, logger);
				// A new table is built on the first configure, when no table exists, or when the
				// portal time is strictly later. For example, a stored time of 10:00 and a new
				// time of 10:05 rebuild the table, while 10:00 again reuses it.
				if ((portalModificationTime == null)
					|| (newPortalModificationTime.compareTo(portalModificationTime) > 0)
					|| (routingTable == null)) {
					routingTable = createRoutingTable();
					portalModificationTime = newPortalModificationTime;
				}
				// Set even when the table is reused, because each configure starts from a fresh
				// context.
				context.setProperty("routingTable" , routingTable);

				// Resources are looked up under /WEB-INF/fragments for the configured application.
				ResourceLoader resourceLoader = new ResourceLoaderImpl(engine, WEBINF_PATH, application);
				context.setProperty("resourceLoader", resourceLoader);
				// Initializing pf.properties parameters
				Properties props = null;
				try {
					// If the resource is missing, the stream is null and load throws. props has
					// already been assigned by then, so the block below still runs against an
					// empty Properties and stores null values.
					InputStream is = DashboardService.class.getClassLoader()
							.getResourceAsStream("pf.properties");
					props = new Properties();
					try {
						props.load(is);
					} finally {
						if (is != null)
							is.close();
					}
				} catch (Exception e) {
					if (logger != null && logger.isErrorEnabled())
						logger.error("an exception was encountered when attempting to read the pf.properties file", e);
				}
				
				ValidationManager validationManager = ValidationManager.getInstance();
				context.setProperty("validationManager", validationManager);
				
				// props stays null only if an exception occurs before the Properties object is
				// created.
				if (props != null) {
					String recordPipeline = props.getProperty("record.pipeline");
					
					// Only the exact string "true" turns pipeline recording on.
					if( recordPipeline!=null && recordPipeline.equals("true") )
					{
						context.setProperty("record.pipeline", "true");
						context.setProperty("record.pipeline.location",  props.getProperty("record.pipeline.location"));
					}
					context.setProperty("portal.help.path",  props.getProperty("portal.help.path"));
					context.setProperty("portal.help.supportedLangs",  props.getProperty("portal.help.supportedLangs"));
					context.setProperty("portal.help.defaultBook",  props.getProperty("portal.help.defaultBook"));
					context.setProperty("controller.debug", props.getProperty("controller.debug"));
					
					context.setProperty("controller.debug.file", props.getProperty("controller.debug.file"));
					context.setProperty("controller.debug.IELite.file", props.getProperty("controller.debug.IELite.file"));
					context.setProperty("controller.debug.IELite.level", props.getProperty("controller.debug.IELite.level"));
					context.setProperty("enable.validation", props.getProperty("enable.validation"));

					// debug objects are whitespace-separated "name:value" pairs
					String[] srcObj = {};
					HashMap objMap = new HashMap();
					int sepIndex = -1;
					String debugObjects = props.getProperty("controller.debug.objects");
					if (debugObjects != null)
						srcObj = debugObjects.split("\\s");
					for (int i = 0; i < srcObj.length; i++) {
						sepIndex = srcObj[i].indexOf(":");
						if (sepIndex != -1)
							objMap.put(srcObj[i].substring(0, sepIndex),
									srcObj[i].substring(sepIndex + 1));
					}
					
					context.setProperty("controller.debug.objects", objMap);
				}
				
				context.setProperty("hideDefaultHeader", cclConfiguration.getValue("hideDefaultPageHeader", true));
				
				// The validation manager is a process-wide singleton initialised once. Later
				// configure calls do not re-read enable.validation, and validation is enabled only
				// when pf.properties loaded and the value equals "true".
				if( !validationManager.isInitialized())
				{
					validationManager.initialize(props!=null ? "true".equals(context.getProperty("enable.validation")):false ,logger, resourceLoader) ;
				}
				
				NavSystem.initialize();
				
			}catch (Throwable e) {
				if (logger != null && logger.isErrorEnabled())
					logger.error("an exception was encountered when attempting to configure the WSRP service", e);
			}finally{
				// Released in finally so that a failed configuration still lets requests proceed.
				mutex.releaseWriteLock();
			}
		} catch (InterruptedException e) {
			if (logger != null && logger.isErrorEnabled())
				logger.error("an exception was encountered when attempting acquire write lock to configure the dashboard service", e);
		}
	}

	/**
	 * Creates a new routing table and adds the routings found in
	 * /WEB-INF/fragments/routing.xml and in
	 * /WEB-INF/fragments/applications/&lt;application&gt;/routing.xml, followed
	 * by the content manager producer routings.
	 */
	private RoutingTable createRoutingTable() {
		// Either routing file may be absent and is then skipped. Any exception stops loading and
		// returns the table filled up to that point, logged with the same message whatever the
		// cause.
		RoutingTable routingTable = new RoutingTable();
		try {
			InputStream in;
			XMLStreamReader xsr;
			in = engine.getContext()
					.getResourceAsStream("/WEB-INF/fragments/routing.xml");
			if (in != null) {
				try {
					xsr = XMLStreamFactory.createXMLStreamReader(in);
					routingTable.addRoutingsFromStream(xsr);
				} finally {
					in.close();
				}
			}
			// Read from the context, so configure must set "application" before this table is
			// built.
			String application = (String) context.getProperty("application");
			if (application != null) {
				in = engine
						.getContext()
						.getResourceAsStream(
								"/WEB-INF/fragments/applications/"
										+ application + "/routing.xml");
				if (in != null) {
					try {
						xsr = XMLStreamFactory.createXMLStreamReader(in);
						routingTable.addRoutingsFromStream(xsr);
					} finally {
						in.close();
					}
				}
			}
			addCMProducerRoutings(routingTable);

		} catch (Exception e) {
			if (logger != null && logger.isErrorEnabled())
				logger.error("malformed url for connection", e);
		}

		return routingTable;
	}

	private void addCMProducerRoutings(RoutingTable routingTable) {
		// The "cmprovider" sub-table is attached to the main table first. Producer routings are
		// then added, and the dynamic producer table, which receives the whole table, goes last
		// inside cmprovider.
		RoutingTable cmProvider = new RoutingTable("cmprovider", "");
		routingTable.addRouting(cmProvider);
		RoutingUtils.addProducerRoutings(routingTable, cmProvider,
				"/portal//portletProducer", context, logger);
		cmProvider.addRouting(new DynamicProducerRoutingTable(routingTable,
				context, logger));
	}

	/**
	 * configure the service context and routing table
	 */
	public void reconfigure(Configuration config) {
		// Identical to configure; the routing table is reused unless the portal modification time
		// has advanced.
		configure(config);
	}

	/**
	 * invoke the service impl
	 */
	public void invokeImpl(MessageContext mc) throws PogoException {
		try {
			// Many requests may hold the read lock at once, but all of them wait while configure
			// or dispose holds the write lock.
			mutex.acquireReadLock();
			try{
				ServiceLoggerImpl.setRequestId(mc.getStrProperty("requestID"));
				ServiceLoggerImpl.setSessionId(mc.getStrProperty("auth.passportid"));
				Object overallTimer = null;
				if(logger.isPerfLevelEnabled(ServiceLogger.LEVEL1)){
					overallTimer = logger.startTimer(ServiceLogger.LEVEL1, "invokeImpl", "Request Time", null);
				}

				BIBusEnvelope requestEnvelope = (BIBusEnvelope) mc
						.getProperty("request.envelope");

				List elements = requestEnvelope.getBody().elements();
				// The first body element names the WSRP operation; an empty SOAP body means the
				// call came in as plain HTTP.
				Element wsrpOp = elements.size() > 0 ? (Element) elements.get(0)
						: null;

				BIBusEnvelope responseEnvelope = new BIBusEnvelope();

				// The response carries a copy of the request's bus header and its namespaces.
				responseEnvelope.setBIBusHeader(requestEnvelope.getBIBusHeader()
						.createCopy());

				BIBusEnvelopeUtils.copyNamespacesTo(requestEnvelope, 
						responseEnvelope);

				if (wsrpOp != null) {
					handleSOAPRequest(mc, requestEnvelope, responseEnvelope, wsrpOp);
				} else {
					handleHttpRequest(mc, requestEnvelope, responseEnvelope);
				}
				// Reached only when the handler returns normally, so the timer is not stopped when
				// a handler throws.
				mc.setResponseName("response");
				mc.setProperty("response.envelope", responseEnvelope);
				if (overallTimer != null) {
					logger.stopTimer(overallTimer);
				}
			}finally{
				mutex.releaseReadLock();
			}
		} catch (InterruptedException e) {
			if (logger != null && logger.isErrorEnabled())
				logger.error("an exception was encountered when attempting acquire read lock to handle request", e);
			// An interrupt while waiting for the lock surfaces to the engine as a PogoException
			// carrying the interrupt's message.
			throw new PogoException(e.getMessage());
		}

	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private void handleHttpRequest(MessageContext mc,
			BIBusEnvelope requestEnvelope, BIBusEnvelope responseEnvelope)
			throws PogoException {
		try {

			// The last argument is false here and true on the SOAP path.
			WSRPEnvironment env = new WSRPEnvironment(mc, context, logger, false);

			SharedByteArrayOutputStream output = new SharedByteArrayOutputStream(
					4096);

			String pathInfo = (String) mc.getProperty("path_info");
			// The path suffix chooses the action: "wsdl" returns the service description and
			// "redirect" performs a redirect. Otherwise a non-empty frag-id parameter returns
			// fragment XML, and anything else goes to the bridge's generic HTTP handler.
			if (pathInfo.endsWith("wsdl")) {
				bridge.getWSDL(env, output);
			} else if (pathInfo.endsWith("redirect")) {
				handleRedirect(responseEnvelope, env, output, mc);
			} else {

				String fragId = env.getParameter("frag-id");

				if (fragId != null && fragId.length() > 0) {
					try {
						bridge.getFragmentXML(env, output);
					} catch (InvalidCredentialsFault e) {
						throw e;
					}
				} else {
					bridge.handleHttpRequest(env, output);
				}
			}



			mc.setProperty("response.status_code", Integer
					.toString(env.getResponseStatus()));

			// A 304 response gets neither an Etag header nor a body attachment; for other statuses
			// the Etag header is added only when one was set.
			if (env.getResponseStatus() != HttpServletResponse.SC_NOT_MODIFIED) {
				if (env.getResponseEtag() != null) {

					InternetHeaders headers = new InternetHeaders();
					headers.addHeader("Etag", env.getResponseEtag());

					mc.setProperty("response.headers", headers);
				}
				// The Content-Type line and a blank line are prepended to the buffered body, for
				// example "Content-Type: text/html\r\n\r\n" followed by the markup bytes, to form
				// one MIME part.
				String header = "Content-Type: " + env.getResponseContentType()
						+ "\r\n\r\n";
				SequenceInputStream inStream = new SequenceInputStream(
						new ByteArrayInputStream(header.getBytes()), output
								.toStream());

				List attachments = new ArrayList();
				attachments.add(inStream);
				mc.setProperty("response.attachments", attachments.iterator());

				mc
						.setProperty("response.boundary",
								"---=_MIME_BOUNDARY_Q739K9UU82UDLK73");
			}
		} catch (Exception e) {

			// Every failure becomes a PogoException. A LocalizableException supplies its own text
			// in the user's productLocale, or in English when that preference is empty; any other
			// exception gets a generic localized message.
			Locale locale = null;

			String productLocale = requestEnvelope
					.getUserPreferenceValue("productLocale");
			if( null!= productLocale && 0< productLocale.length() ){
				locale = MessagesManager.createLocale(productLocale);
			}
			else
				locale = Locale.ENGLISH;    	

			String message;
			if( e instanceof LocalizableException )
				message = ((LocalizableException)e).getLocalizedMsgString(locale);
			else
				message = MessagesManager.getInstance().getMessage(locale, "pf.fragment.bridge.executionfailed");

			throw new PogoException(message, e);
		}

	}

	@SuppressWarnings({ "rawtypes" })
	private void handleSOAPRequest(MessageContext mc,
			BIBusEnvelope requestEnvelope, BIBusEnvelope responseEnvelope,
			Element wsrpOp) throws PogoException {
		try {

			WSRPEnvironment env = new WSRPEnvironment(mc, context, logger, true);

			StringWriter writer = new StringWriter();
			// An operation name outside these five leaves the writer empty, so parsing fails and
			// the catch block answers with a fault.
			if ("initCookie".equals(wsrpOp.getName())) {

				bridge.initCookies(requestEnvelope.getBIBusHeader(), writer,
						env, responseEnvelope);
			} else if ("getMarkup".equals(wsrpOp.getName())) {

				bridge.getMarkup(env, wsrpOp, writer);
			} else if ("performBlockingInteraction"
					.equals(wsrpOp.getName())) {
				bridge.performBlockingInteraction(env, wsrpOp, writer);
			} else if ("getServiceDescription"
					.equals(wsrpOp.getName())) {
				bridge.getServiceDescription(env, writer);
			} else if ("register".equals(wsrpOp.getName())) {
				bridge.register(env, wsrpOp, writer);
			}

			Document document = DocumentHelper.parseText(writer.getBuffer()
					.toString());

			Element rootElem = document.getRootElement();
			// The root must be detached from its parsed document before dom4j lets it be added to
			// another parent.
			rootElem.detach();
			responseEnvelope.getBody().add(rootElem);

		} catch (Exception e) {

			Locale locale = null;

			String productLocale = requestEnvelope
					.getUserPreferenceValue("productLocale");
			if( null!= productLocale && 0< productLocale.length() ){
				locale = MessagesManager.createLocale(productLocale);
			}
			else
				locale = Locale.ENGLISH;    	

			// An InvalidCredentialsFault anywhere in the cause chain yields an InvalidCookie
			// fault. A BridgeException yields OperationFailed with a localized string and XML
			// detail, and any other exception yields OperationFailed with its raw message.
			SOAPFault fault = new SOAPFault();
			InvalidCredentialsFault invalidCredentialsFault = getInvalidCredentialFault(e, 0);
			if (invalidCredentialsFault != null) {
				fault.setFaultCode(new QName("urn:oasis:names:tc:wsrp:v1:types", "InvalidCookie", "wsrp"));
				fault.setDetail("<wsrp:InvalidCookie xmlns:wsrp=\"urn:oasis:names:tc:wsrp:v1:types\"/>");
				fault.setFaultString(invalidCredentialsFault.getMessage());
			} else {
				fault.setFaultCode(new QName("urn:oasis:names:tc:wsrp:v1:types", "OperationFailed", "wsrp"));
				if( e instanceof BridgeException )
				{
					fault.setFaultString( MessagesManager.getInstance().getMessage(locale, "pf.fragment.bridge.wsrp.operationfailed"));
					fault.setDetail(((BridgeException)e).toXML(locale));
				} else{
					fault.setFaultString(e.getMessage());
				}
			}

			try {
				Document document = DocumentHelper.parseText(fault.toString());

				Element rootElem = document.getRootElement();
				rootElem.detach();
				responseEnvelope.getBody().add(rootElem);
			} catch (Exception ex) {
				// Raised only when the fault text itself cannot be parsed, and it carries the
				// original exception, not the parse error.
				throw new PogoException( MessagesManager.getInstance().getMessage(locale, "pf.fragment.bridge.executionfailed" ), e);
			}

		}

		// Status 200 is set for both normal replies and SOAP faults whenever this method returns
		// normally.
		mc.setProperty("response.status_code", "200");

	}

	/**
	 * Follows getRootCause only through ExceptionExtension wrappers, up to 50 levels, which stops
	 * cycles. A wrapper whose root cause is an InvalidCredentialsFault returns that fault at level
	 * 1.
	 */
	private InvalidCredentialsFault getInvalidCredentialFault(Throwable throwable, int level) {
		if (throwable instanceof InvalidCredentialsFault)
			return (InvalidCredentialsFault) throwable;
		if ((level < 50) && (throwable instanceof com.norbevia.portal.utils.ExceptionExtension)) {
			Throwable rootCause = ((ExceptionExtension) throwable).getRootCause();
			if (rootCause != null)
				return getInvalidCredentialFault(rootCause, level + 1);
		}
		return null;
	}
	protected void handleRedirect(BIBusEnvelope responseEnvelope,
			WSRPEnvironment env, OutputStream output, MessageContext mc)
	throws BridgeException, IOException {
		String contentLocale;
		String productLocale;
		// Existing user preferences are dropped, and only non-empty m_contentLocale and
		// m_productLocale parameters are copied back.
		responseEnvelope.getUserPreferenceVars().detach();

		contentLocale = env.getParameter("m_contentLocale");
		if ((contentLocale != null) && (contentLocale.length() > 0))
			responseEnvelope.setUserPreference("contentLocale",
					contentLocale);
		productLocale = env.getParameter("m_productLocale");
		if ((productLocale != null) && (productLocale.length() > 0))
			responseEnvelope.setUserPreference("productLocale",
					productLocale);

		Iterator iter;
		List cookies = new ArrayList();

		// The bridge works on the response envelope's header; a null location skips both the body
		// text and the Location header.
		String location = bridge.handleRedirect(responseEnvelope
				.getBIBusHeader(), env, responseEnvelope);

		if (location != null) {
			// The Location header goes straight onto the servlet response taken from the message
			// context, not onto the envelope.
			output.write("redirecting.".getBytes());

			((HttpServletResponse) mc
					.getProperty("servlet.response"))
					.addHeader("Location", location);

			iter = cookies.iterator();
			while (iter.hasNext()) {
				responseEnvelope.addSetCookieServlet((Cookie) iter
						.next());

			}
		}
	}



}
