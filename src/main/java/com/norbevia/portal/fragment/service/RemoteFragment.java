/*
 * Answers a bus request for a portal fragment. It splits the request path into an application name
 * and a remaining path, fetches the content routed for that path, and rewrites the returned XML
 * before sending it back as one attachment with status 200, or sends 404 when nothing is produced.
 * Each application gets a context that configureContext builds once and that is cached in
 * ContextMap; configure reconfigures every cached context. A static read/write lock guards the
 * engine, the cache and configuration, while a monitor on the instance guards the one shared
 * routing table. Request handling and configure both read the engine that compose_impl stores.
 */
package com.norbevia.portal.fragment.service;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cps.common.utils.EncodingUtils;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.StringUtils;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.common.logging.ServiceLoggerImpl;
import com.norbevia.portal.fragment.ResourceLoader;
import com.norbevia.portal.fragment.ResourceLoaderImpl;
import com.norbevia.portal.fragment.routing.DynamicProducerRoutingTable;
import com.norbevia.portal.fragment.routing.RoutingTable;
import com.norbevia.portal.fragment.routing.RoutingUtils;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.fragment.service.schema.Fragment;
import com.norbevia.portal.schemas.QName;
import com.norbevia.portal.schemas.fragments.FragmentInstance;
import com.norbevia.portal.schemas.fragments.Layout;
import com.norbevia.portal.schemas.fragments.LayoutColumn;
import com.norbevia.portal.schemas.fragments.LayoutFragment;
import com.norbevia.portal.schemas.fragments.LayoutProperties;
import com.norbevia.portal.schemas.fragments.LayoutRow;
import com.norbevia.portal.schemas.fragments.Meta;
import com.norbevia.portal.schemas.fragments.Page;
import com.norbevia.portal.soap.impl.SOAPConnectionFactoryImpl;
import com.norbevia.portal.soap.impl.TrustedSOAPConnectionFactoryImpl;
import com.norbevia.portal.utils.ContextImpl;
import com.norbevia.portal.utils.IContext;
import com.norbevia.portal.utils.MessagesManager;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.utils.ReadWriteLock;
import com.norbevia.portal.utils.io.SharedByteArrayOutputStream;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.internet.InternetHeaders;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * The RemoteFragment service.
 */
public class RemoteFragment extends BasicHandler {
	/**
	 * Holds what getRequestInfo parsed from one request. application stays null when the path is
	 * empty, and toString leaves out locale because it is only used in error logs.
	 */
	private class RequestInfo {
		private transient String application;

		private transient String pathInfo;

		private transient String soapAction;

		private transient String locale;

		public String toString() {
			StringBuffer buffer = new StringBuffer(80);
			buffer.append("application=");
			buffer.append(this.application);
			buffer.append(",pathInfo=");
			buffer.append(this.pathInfo);
			buffer.append(",soapAction=");
			buffer.append(this.soapAction);
			return (buffer.toString());
		}
	}

	/**
	 * Carries a code, a localized message and a cause, so a failure can be returned to the caller
	 * as an XML body instead of escaping invokeImpl.
	 */
	private class FragmentError extends Exception {
		private String code;

		private String message;

		private Throwable rootCause;

		public FragmentError(String code, String message, Throwable rootCause) {
			this.code = code;
			this.message = message;
			this.rootCause = rootCause;
		}

		/**
		 * Writes only the parts that are non-null, each XML-escaped; for example, code
		 * "fragment.remote.err1" with no cause gives
		 * <fragment><error><code>fragment.remote.err1</code><message>…</message></error></fragment>.
		 */
		public InputStream toInputStream() {
			StringBuffer buffer = new StringBuffer(128);
			buffer.append("<fragment><error>");
			if (this.code != null) {
				buffer.append("<code>");
				EncodingUtils.xmlEncode(this.code, buffer);
				buffer.append("</code>");
			}
			if (this.message != null) {
				buffer.append("<message>");
				EncodingUtils.xmlEncode(this.message, buffer);
				buffer.append("</message>");
			}
			if (this.rootCause != null) {
				buffer.append("<details>");
				EncodingUtils.xmlEncode(this.rootCause.getMessage(), buffer);
				buffer.append("</details>");
			}
			buffer.append("</error></fragment>");
			try {
				return (new ByteArrayInputStream(buffer.toString().getBytes("UTF-8")));
			} catch (UnsupportedEncodingException e) {
				if (serviceLogger.isErrorEnabled())
				{
					serviceLogger.error("unsupporeted encoding error while create a fragment error",e);
				}
			}
			// Reached only when UTF-8 is reported unavailable; the same text is then encoded with
			// the platform default charset.
			return (new ByteArrayInputStream(buffer.toString().getBytes()));
		}
	}

	/**
	 * Logger for this class
	 */
	private final static Logger category = Hierarchy.getDefaultHierarchy().getLoggerFor(RemoteFragment.class.getName());

	/**
	 * One routing table shared by every application. It is read and replaced only inside the
	 * synchronized block in configureContext, together with the two fields below that record the
	 * time and application it was built for.
	 */
	private RoutingTable routingTable = null;

	private Date portalModificationTime = null;

	private String routingTableApplication = null;

	/**
	 * Static, so every instance shares one lock. Writers are compose_impl, configure and cache
	 * stores; cache lookups take the read side.
	 */
	private static ReadWriteLock mutex = new ReadWriteLock();

	/**
	 * Maps each application name to its configured context. It is a plain HashMap, so every access
	 * goes through mutex.
	 */
	private Map ContextMap;

	private ServiceLogger serviceLogger;

	private ICCLConfiguration cclConfiguration;

	private PogoEngine engine;

	/**
	 * Configured on each configure call and placed into every context under
	 * "internalFragmentService".
	 */
	private InternalFragmentService internalFragmentService = new InternalFragmentService();

	public RemoteFragment() {
		this(category);
	}

	public RemoteFragment(Logger logger) {
		super(logger);
		this.ContextMap = new HashMap();
		serviceLogger = new ServiceLoggerImpl(
				RemoteFragment.class);
	}

	/**
	 * Stores the engine under the write lock, so no configure runs against a half-set engine. If
	 * the wait is interrupted, the error is only logged, leaving engine unchanged and
	 * super.compose_impl not called.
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
			if (serviceLogger != null && serviceLogger.isErrorEnabled()) {
				serviceLogger
						.error(
								"an exception was encountered when attempting acquire write lock to 'compose_impl' the remote fragment service",
								e);
			}
		}
	}

	/**
	 * Holds the write lock for the whole pass, so requests can neither read nor add contexts
	 * meanwhile. The loop runs configureContext on each cached context in place, with "en" used
	 * only for error messages. Because each call passes a different application, the shared
	 * routing table is rebuilt per entry and ends up built for the last one. The first exception
	 * stops the loop and is only logged.
	 */
	public void configure(Configuration config) {
		try {
			mutex.acquireWriteLock();
			try {
				internalFragmentService.configure(config, engine);
				this.cclConfiguration = config.getICCLConfiguration();
				for (Iterator it = this.ContextMap.entrySet().iterator(); it
						.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					configureContext((String) entry.getKey(),
							(IContext) entry.getValue(), "en");
				}
			} catch (Exception e) {
				if (serviceLogger != null && serviceLogger.isErrorEnabled())
					serviceLogger
							.error(
									"an exception was encountered when attempting to configure the remote fragment service",
									e);
			} finally {
				mutex.releaseWriteLock();
			}
		} catch (InterruptedException e) {
			if (serviceLogger != null && serviceLogger.isErrorEnabled())
				serviceLogger
						.error(
								"an exception was encountered when attempting acquire write lock to configure the remote fragment service",
								e);
		}
	}

	/**
	 * Requests with no application, or with a name rejected by isApplicationNameValid, skip all
	 * lookups and end as 404.
	 */
	public void invokeImpl(MessageContext mc) throws PogoException {
		RequestInfo requestInfo = getRequestInfo(mc);
		InputStream input = null;
		try {
			if (requestInfo.application != null
					&& requestInfo.application.length() > 0
					&& isApplicationNameValid(requestInfo.application)) {
				// Rewrites the request so the routed target sees the application as the SOAP
				// action and only the remaining path as path_info.
				impersonateService(requestInfo, mc);
				IContext context = getContext(requestInfo);
				ServiceEnvironment env = new ServiceEnvironment(mc, context,
						serviceLogger);
				Parameters requestParams = env.createParameters();
				String mode = env.getParameter("frag-mode");
				String resolvedTarget;
				// Delegate mode applies when frag-mode equals the frag-delegate value. For
				// example, mode "x" with pathInfo "/a/b" fetches "/delegate/x" and passes "/a/b"
				// as frag-originaltarget and its resolved route as frag-target.
				if (mode != null && mode.equals(env.getParameter("frag-delegate"))) {
					String curTarget = env.getRoutingInfo(requestInfo.pathInfo);
					requestParams.add("frag-originaltarget",requestInfo.pathInfo);
					requestParams.add("frag-target", curTarget);
					requestParams.add("frag-application", "dashboard");
					resolvedTarget = "/delegate/" + mode;
				} else {
					resolvedTarget = requestInfo.pathInfo;
				}
				input = env.getTargetStream(env
						.getRoutingInfo(resolvedTarget), requestParams);
				String hrefPrefix = "/" + requestInfo.soapAction + "/"
						+ requestInfo.application;
				input = rewriteFragment(input, hrefPrefix);
			}
		} catch (DashboardException e) {
			// A missing target document leaves input null and so yields 404. Every other
			// DashboardException is returned as an error fragment with status 200.
			if (!"pf.fragment.server.notargetdocument".equals(e.getKey())) {
				input = excpetionToFragmentError(e, requestInfo);
			}
		} catch (Exception e) {
			input = excpetionToFragmentError(e, requestInfo);
		}
		if (input != null) {
			createSuccessResponse(mc, "text/xml", input);
		} else {
			createNotFoundResponse(mc);
		}
	}

	/**
	 * Logs the failure, then reuses a FragmentError's own code, or wraps any other throwable as
	 * "fragment.remote.err5" with the execution-failed message localized for the request. The
	 * caller must pass a non-null requestInfo, because its locale is read.
	 */
	private InputStream excpetionToFragmentError(Throwable throwable, RequestInfo requestInfo) {
		InputStream input;
		if (serviceLogger.isErrorEnabled()) {
			serviceLogger.error("Error while retreiving target. Request :"
					+ (requestInfo != null ? requestInfo.toString() : "null"),
					throwable);
		}
		if (throwable instanceof FragmentError) {
			input = ((FragmentError) throwable).toInputStream();
		} else {
			FragmentError error = new FragmentError(
					"fragment.remote.err5",
					MessagesManager.getInstance().getMessage(
							requestInfo.locale,
							"pf.fragment.server.executionfailed"),
							throwable);
			input = error.toInputStream();
		}
		return input;
	}

	public void reconfigure(Configuration config) {
		configure(config);
	}

	/**
	 * Keeps the name to a single path segment, because configureContext and createRoutingTable
	 * append it under /WEB-INF/fragments/applications/. For example, "sales" passes, while "..",
	 * "a/b" and "a\\b" fail.
	 */
	private boolean isApplicationNameValid(String application) {
		return !".".equals(application) && !"..".equals(application)
				&& application.indexOf('/') == -1
				&& application.indexOf('\\') == -1;
	}

	/**
	 * The cache is checked under the read lock, but a missing context is built with no lock held.
	 * Two first requests for the same application may therefore both build one, and the later
	 * store wins.
	 */
	private IContext getContext(RequestInfo requestInfo) throws FragmentError {
		IContext context = getContextFromCache(requestInfo);
		if (context == null) {
			context = new ContextImpl();
			configureContext(requestInfo.application, context, requestInfo.locale);
			storeContextInCache(requestInfo, context);
		}
		return context;
	}

	/**
	 * On interrupt the context is not cached and the request fails with "fragment.remote.err1".
	 */
	private void storeContextInCache(RequestInfo requestInfo, IContext context) throws FragmentError {
		try {
			mutex.acquireWriteLock();
			try {
				this.ContextMap.put(requestInfo.application, context);
			} finally {
				mutex.releaseWriteLock();
			}
		} catch (InterruptedException e) {
			if (serviceLogger != null && serviceLogger.isErrorEnabled()) {
				serviceLogger
						.error(
								"an exception was encountered when attempting to cache context for application '"
										+ requestInfo.application + "'", e);
			}
			throw new FragmentError("fragment.remote.err1",
					MessagesManager.getInstance().getMessage(
							requestInfo.locale, "pf.fragment.server.executionfailed"), e);
		}
	}

	/**
	 * On interrupt the lookup fails with "fragment.remote.err2" instead of building a new context.
	 */
	private IContext getContextFromCache(RequestInfo requestInfo)
			throws FragmentError {
		IContext context = null;
		try {
			mutex.acquireReadLock();
			try {
				context = (IContext) this.ContextMap.get(requestInfo.application);
			} finally {
				mutex.releaseReadLock();
			}
		} catch (InterruptedException e) {
			if (serviceLogger != null && serviceLogger.isErrorEnabled())
				serviceLogger
						.error(
								"an exception was encountered when attempting acquire read lock to handle request",
								e);
			throw new FragmentError("fragment.remote.err2",
					MessagesManager.getInstance().getMessage(
							requestInfo.locale, "pf.fragment.server.executionfailed"), e);
		}
		return context;
	}

	/**
	 * Fills the context with everything a request needs: dispatcher and content manager paths, bus
	 * addresses, three SOAP connection factories, the application path, a resource loader, the
	 * engine and the routing table. For "sales", application.path becomes
	 * "/WEB-INF/fragments/applications/sales". Any failure is logged and rethrown as
	 * "fragment.remote.err3".
	 */
	private void configureContext(String application, IContext context, String locale)
			throws FragmentError {
		try {
			// URL.getFile keeps only the path and query of the configured dispatcher address,
			// dropping protocol, host and port.
			context.setProperty("dispatcherPath", new URL(this.cclConfiguration.getValue("internalDispatcher", true)).getFile());
			context.setProperty("internalDispatcher", "bus://dispatcher");
			String gateway = this.cclConfiguration.getValue("gateway", true);
			context.setProperty("gateway", gateway);
			context.setProperty("cmPath", new URL(this.cclConfiguration.getValue("contentManager", true)).getFile());
			context.setProperty("contentManager", "bus://cm");
			context.setProperty("SoapConnectionFactory",
					new SOAPConnectionFactoryImpl(context));
			context.setProperty("trustedSoapConnectionFactory",
					new TrustedSOAPConnectionFactoryImpl(context, "CPS"));
			context.setProperty("consumerTrustedSoapConnectionFactory",
					new TrustedSOAPConnectionFactoryImpl(context, "CPSConsumer"));
			String webinfRootPath = "/WEB-INF/fragments";
			String rootAppPath = webinfRootPath + "/applications/" + application;
			context.setProperty("application", application);
			context.setProperty("application.path", rootAppPath);
			ResourceLoader resourceLoader = new ResourceLoaderImpl(this.engine,
					webinfRootPath, application);
			context.setProperty("resourceLoader", resourceLoader);
			context.setProperty("popoEngine", this.engine);
			context.setProperty("internalFragmentService", internalFragmentService);
			// Read before entering the synchronized block, so the monitor is held only while the
			// table is compared and replaced.
			Date newPortalModificationTime = RoutingUtils
					.getPortalModificationTime(context, this.serviceLogger);
			// The last routing table built is kept. It is rebuilt on first use, when the portal
			// modification time has moved forward, or for another application, as it holds the
			// routing.xml of the application it was built for.
			synchronized (this) {
				if (this.portalModificationTime == null
						|| newPortalModificationTime
								.compareTo(this.portalModificationTime) > 0
						|| this.routingTable == null
						|| !application.equals(this.routingTableApplication)) {
					this.routingTable = createRoutingTable(application, context);
					this.portalModificationTime = newPortalModificationTime;
					this.routingTableApplication = application;
				}
				// The context keeps a reference to the table current at this moment. A later
				// rebuild for another application replaces the field but not what this context
				// already holds.
				context.setProperty("routingTable", this.routingTable);
			}
		} catch (Exception e) {
			if (serviceLogger != null && serviceLogger.isErrorEnabled()) {
				serviceLogger.error(
						"an exception was encountered while create a context for application '"
								+ application + "'", e);
			}
			throw new FragmentError("fragment.remote.err3",
					MessagesManager.getInstance().getMessage(
							locale,
							"pf.fragment.server.executionfailed"), e);
		}
	}

	/**
	 * Advances to the root start tag and picks a rewrite by its local name: "fragment" gains the
	 * edit mode, "page" has editing switched off, and any other root is copied unchanged.
	 */
	private InputStream rewriteFragment(InputStream input, String hrefPrefix)
			throws XMLStreamException {
		InputStream rewrittenStream = null;
		XMLStreamReader xsr = XMLStreamFactory.createXMLStreamReader(input, "UTF-8");

		if (xsr.nextTag() != -1) {
			String tagName = xsr.getLocalName();
			if ("fragment".equals(tagName)) {
				rewrittenStream = rewriteFragment(xsr, hrefPrefix);
			} else if ("page".equals(tagName)) {
				rewrittenStream = rewritePage(xsr, hrefPrefix);
			} else {
				rewrittenStream = copyStream(xsr);
			}
		}
		return rewrittenStream;
	}

	/**
	 * Re-serializes the element the reader is on, from its start tag to its end tag, into an
	 * in-memory buffer returned as a stream.
	 */
	private InputStream copyStream(XMLStreamReader xsr)
			throws XMLStreamException {
		SharedByteArrayOutputStream output = new SharedByteArrayOutputStream(4112);
		XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter(output);
		StaxUtils.copyCurrentElement(xsr, xsw);
		xsw.close();
		return output.toStream();
	}

	/**
	 * Marks every layout level as noedit and clears the info of each fragment instance before
	 * writing the page back out.
	 */
	private InputStream rewritePage(XMLStreamReader xsr, String hrefPrefix)
			throws XMLStreamException {
		Page page = new Page();
		page.read(xsr);
		removeEditFromLayout(page);
		int count = page.getFragmentInstanceCount();
		for (int i = 0; i < count; i++) {
			FragmentInstance instance = page.getFragmentInstance(i);
			instance.setInfo(null);
		}
		SharedByteArrayOutputStream output = new SharedByteArrayOutputStream(4112);
		XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter(output);
		page.write(xsw);
		xsw.close();
		return output.toStream();
	}

	/**
	 * Starts the recursive walk. Rows hold columns and columns may hold further rows, so layouts
	 * of any nesting depth are covered.
	 */
	private void removeEditFromLayout(Page page) {
		Layout layout = page.getLayout();
		removeEditFromProperties(layout.getLayoutProperties());
		int rowCount = layout.getRowCount();
		for (int i = 0; i < rowCount; i++) {
			LayoutRow row = layout.getRow(i);
			removeEditFromRow(row);
		}
	}

	private void removeEditFromRow(LayoutRow row) {
		LayoutProperties properties = row.getLayoutProperties();
		removeEditFromProperties(properties);
		int columnCount = row.getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			LayoutColumn column = row.getColumn(i);
			removeEditFromColumn(column);
		}
	}

	/**
	 * Besides nested rows, each fragment placed directly in the column gets its own properties
	 * marked.
	 */
	private void removeEditFromColumn(LayoutColumn column) {
		removeEditFromProperties(column.getLayoutProperties());
		int rowCount = column.getRowCount();
		for (int i = 0; i < rowCount; i++) {
			LayoutRow row = column.getRow(i);
			removeEditFromRow(row);
		}
		int fragmentCount = column.getFragmentCount();
		for (int i = 0; i < fragmentCount; i++) {
			LayoutFragment fragment = column.getFragment(i);
			removeEditFromProperties(fragment.getLayoutProperties());
		}
	}

	/**
	 * Sets the first "noedit" param to "true", or appends one when none exists; null properties
	 * are skipped. For example, params {title, noedit=false} become {title, noedit=true} with no
	 * param added.
	 */
	private void removeEditFromProperties(LayoutProperties properties) {
		if (properties != null) {
			boolean added = false;
			int paramCount = properties.getParamCount();
			for (int j = 0; j < paramCount; j++) {
				LayoutProperties.Param parameter = properties.getParam(j);
				if ("noedit".equals(parameter.getName())) {
					parameter.setValue("true");
					added = true;
					break;
				}
			}
			if (!added) {
				LayoutProperties.Param parameter = properties.new Param();
				parameter.setName("noedit");
				parameter.setValue("true");
				properties.addParam(parameter);
			}
		}
	}

	/**
	 * Reads the whole fragment into the schema object, makes sure its meta lists "edit" and writes
	 * it back out.
	 */
	private InputStream rewriteFragment(XMLStreamReader xsr, String hrefPrefix)
			throws XMLStreamException {
		Fragment fragment = new Fragment();
		fragment.read(xsr);
		addMode(fragment, "edit");
		SharedByteArrayOutputStream output = new SharedByteArrayOutputStream(4112);
		XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter(output);
		fragment.write(xsw);
		xsw.close();
		return output.toStream();
	}

	/**
	 * Creates meta when it is absent. Only local parts are compared, so an existing "edit" mode in
	 * any namespace counts as present and is not added again.
	 */
	private void addMode(Fragment fragment, String mode) {
		Meta meta = fragment.getMeta();
		if (meta == null) {
			meta = new Meta();
			fragment.setMeta(meta);
		}
		int modesCount = meta.getModesCount();
		boolean modeExists = false;
		for (int i = 0; i < modesCount; i++) {
			QName qName = meta.getModes(i);
			if (mode.equals(qName.getLocalPart())) {
				modeExists = true;
				break;
			}
		}
		if (!modeExists) {
			meta.addModes(new QName("", mode, ""));
		}
	}

	/**
	 * The search for "/" starts at index 1 to skip a leading slash. For example,
	 * "/sales/page/home" gives application "sales" and pathInfo "/page/home", while "/sales" gives
	 * "sales" and "".
	 */
	private RequestInfo getRequestInfo(MessageContext mc) {
		String soapAction = getSoapAction(mc);
		String pathInfo = getPathInfo(mc, soapAction);
		String application = null;

		if (pathInfo.length() > 0) {
			int index = pathInfo.indexOf('/', 1);
			if (index != -1) {
				application = pathInfo.substring(0, index);
				pathInfo = pathInfo.substring(index);
			} else {
				application = pathInfo;
				pathInfo = "";
			}
			if (application.charAt(0) == '/') {
				application = application.substring(1);
			}
		}
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.application = application;
		requestInfo.pathInfo = pathInfo;
		requestInfo.soapAction = soapAction;
		requestInfo.locale = getLocale(mc);
		return requestInfo;
	}

	/**
	 * Uses the user's productLocale preference and falls back to "en" when it is unset.
	 */
	private String getLocale(MessageContext mc) {
		BIBusEnvelope envelope = (BIBusEnvelope) mc.getProperty("request.envelope");
		String locale = envelope
				.getUserPreferenceValue("productLocale");
		if (locale == null) {
			locale = "en";
		}
		return locale;
	}

	/**
	 * Removes the "/"+soapAction prefix from path_info; for example, action "frag" with
	 * "/frag/sales/x" gives "/sales/x". When nothing remains, the "pathinfo" form value is used
	 * instead, or "" if that is absent.
	 */
	private String getPathInfo(MessageContext mc, String soapAction) {
		BIBusEnvelope envelope = (BIBusEnvelope) mc.getProperty("request.envelope");
		String pathInfo = (String) mc.getProperty("path_info");
		if (pathInfo != null) {
			String startPath = "/" + soapAction;
			if (pathInfo.startsWith(startPath)) {
				pathInfo = pathInfo.substring(startPath.length());
			}
		} else {
			pathInfo = "";
		}
		if ("".equals(pathInfo)) {
			pathInfo = envelope.getFormValue("pathinfo");
			if (pathInfo == null) {
				pathInfo = "";
			}
		}
		return pathInfo;
	}

	/**
	 * Prefers the dispatcher transport value "originalSOAPAction" and uses the request.soapaction
	 * property only when that is null or empty.
	 */
	private String getSoapAction(MessageContext mc) {
		BIBusEnvelope envelope = (BIBusEnvelope) mc.getProperty("request.envelope");
		String soapAction = envelope.getDispatcherTransportValue("originalSOAPAction");
		if (soapAction == null || soapAction.length() == 0) {
			soapAction = (String) mc.getProperty("request.soapaction");
		}
		return soapAction;
	}

	private void impersonateService(RequestInfo requestInfo, MessageContext mc) {
		BIBusEnvelope envelope = (BIBusEnvelope) mc.getProperty("request.envelope");
		envelope.setDispatcherTransport("originalSOAPAction",
				requestInfo.application);
		mc.setProperty("path_info", requestInfo.pathInfo);
	}

	private String rewriteHref(String href, String prefix) {
		return (prefix + href);
	}

	/**
	 * Sends an empty envelope with status 404 and no attachments.
	 */
	private void createNotFoundResponse(MessageContext mc) {
		BIBusEnvelope responseEnvelope = new BIBusEnvelope();
		mc.setProperty("response.envelope", responseEnvelope);
		mc.setProperty("response.status_code", "404");
	}

	/**
	 * The body is a single attachment: a "Content-Type: …" header block and a blank line, followed
	 * by the content. SequenceInputStream joins the two streams without copying the content, and a
	 * fresh unique boundary is set for the multipart response.
	 */
	private void createSuccessResponse(MessageContext mc, String ctype, InputStream stream) {
		StringBuffer header = new StringBuffer(32);
		header.append("Content-Type: ").append(ctype).append("\r\n");
		header.append("\r\n");
		mc.setProperty("response.status_code", "200");
		mc.setProperty("response.status_msg", "OK");
		InternetHeaders headers = new InternetHeaders();
		headers.setHeader("Content-Type", "text/xml; charset=utf-8");
		mc.setProperty(".responseheaders", headers);
		BIBusEnvelope env = new BIBusEnvelope();
		mc.setProperty("response.envelope", env);
		List attachments = new ArrayList();
		attachments.add(new SequenceInputStream(new ByteArrayInputStream(header.toString().getBytes()),
					stream));
		mc.setProperty("response.boundary", StringUtils.getUniqueValue());
		mc.setProperty("response.attachments", attachments.iterator());
	}

	/**
	 * Loads the global routing.xml first, then the application's own file, then the content
	 * manager producer routings; either file may be absent. Any exception is logged and the table
	 * is returned with whatever had been added so far.
	 */
	private RoutingTable createRoutingTable(String application, IContext context) {
		RoutingTable routingTable = new RoutingTable();
		InputStream in = null;
		try {
			XMLStreamReader xsr;
			in = this.engine.getContext().getResourceAsStream(
					"/WEB-INF/fragments/routing.xml");
			if (in != null) {
				xsr = XMLStreamFactory.createXMLStreamReader(in);
				routingTable.addRoutingsFromStream(xsr);
				xsr.close();
				in.close();
			}
			if (application != null) {
				in = this.engine.getContext().getResourceAsStream("/WEB-INF/fragments/applications/" + application + "/routing.xml");
				if (in != null) {
					xsr = XMLStreamFactory.createXMLStreamReader(in);
					routingTable.addRoutingsFromStream(xsr);
					xsr.close();
					in.close();
				}
			}
			addCMProducerRoutings(routingTable, context);
		} catch (Exception e) {
			if (this.serviceLogger != null
					&& this.serviceLogger.isErrorEnabled())
				this.serviceLogger
						.error("malformed url for connection", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
		return routingTable;
	}

	/**
	 * Adds a "cmprovider" sub-table and asks RoutingUtils to fill producer routings for
	 * "/portal//portletProducer". A dynamic producer table is then appended inside cmprovider,
	 * after those routings.
	 */
	private void addCMProducerRoutings(RoutingTable routingTable, IContext context) {
		RoutingTable cmProvider = new RoutingTable("cmprovider", "");
		routingTable.addRouting(cmProvider);
		RoutingUtils.addProducerRoutings(routingTable, cmProvider, "/portal//portletProducer", context, this.serviceLogger);
		cmProvider.addRouting(new DynamicProducerRoutingTable(routingTable, context, this.serviceLogger));
	}
}
