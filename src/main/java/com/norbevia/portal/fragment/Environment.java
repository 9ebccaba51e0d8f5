/*
 * Abstract per-request environment for the fragment server: subclasses supply the request side
 * (parameters, cookies, locale, user, signing, remote fetches), while this class holds response
 * state (status, content type, ETag, output stream) and builds shared behaviour on those hooks.
 * Shared services are read from the IContext property map under the names "routingTable",
 * "resourceLoader" and "validationManager". Request parameters reach Parameters objects through
 * createParameters or copyParametersForTarget, filtered by acceptParameterName and, when
 * validation is on, by a per-target Validator. writeCSS and writeMessage load an XML resource,
 * build an ETag so an unchanged resource is answered with 304, and otherwise run an XSLT
 * stylesheet into the output stream; getTargetStream sends a target string to a remote URL, a
 * pipeline or a local application resource.
 */
package com.norbevia.portal.fragment;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.routing.RoutingTable;
import com.norbevia.portal.fragment.server.DashboardContext;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.fragment.validation.HttpParameterValidator;
import com.norbevia.portal.fragment.validation.ValidationManager;
import com.norbevia.portal.fragment.validation.Validator;
import com.norbevia.portal.utils.IContext;
import com.norbevia.portal.utils.LocalizableException;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.utils.capability.CapabilityHelpers;
import com.norbevia.portal.utils.capability.RequiredCapabilities;
import com.norbevia.portal.utils.capability.UserCapabilities;
import com.norbevia.portal.xml.pipeline.Pipeline;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.pipeline.PipelineFactory;
import com.norbevia.portal.xml.pipeline.io.IPipelineOutput;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import jd.xml.util.XmlSource;
import jd.xml.xslt.Stylesheet;
import jd.xml.xslt.XsltResult;

import org.xml.sax.SAXException;

public abstract class Environment {

	/**
	 * Values for setResponseContentType: writeRoutingTable uses the XML one, writeCSS the CSS one
	 * and writeMessage the JavaScript one, which carries no charset.
	 */
	public static final String ENCODING_TEXT_HTML_UTF_8 = "text/html;charset=UTF-8";
	public static final String ENCODING_TEXT_XML_UTF_8 = "text/xml;charset=UTF-8";
	public static final String ENCODING_TEXT_CSS_UTF_8 = "text/css;charset=UTF-8";
	public static final String ENCODING_APPLICATION_JAVASCRIPT = "application/x-javascript";

	/**
	 * Response body sink, null until setOutputStream is called; every write method in this class
	 * writes into whatever stream is set here.
	 */
	protected OutputStream out;

	protected String contentType;

	private ServiceLogger logger;

	/**
	 * Target prefixes that getTargetStream hands to PipelineFactory instead of treating them as a
	 * URL or a local resource.
	 */
	private static final String TARGET_PROTOCOL_PIPELINE = "pipeline://";

	private static final String TARGET_PROTOCOL_PRODUCER = "producer://";

	protected IContext context;

	/**
	 * writeCSS and writeMessage change this to 304 when the request ETag matches.
	 */
	private int status = 200; // Default response status

	private String etag;

	/**
	 * Built lazily by loadsubFragmentParameters on the first getParametersForSubFragment call;
	 * maps each frag-id to the Parameters of its frag-sub value.
	 */
	protected Map subFragmentParameters;

	/**
	 * Validator per target string, filled by setValidationDocument and checked first by
	 * getValidationDocument.
	 */
	protected Map validators;

    /**
     * The constructor leaves this null, so getUserCapabilities returns null until a subclass
     * assigns it.
     */
    protected UserCapabilities userCapabilities;

	protected ValidationManager validationManager;
	
	/**
	 * Filled lazily by getBrowser through the subclass setBrowser() hook, or directly by
	 * setBrowser(useragent).
	 */
	private String browser;

	/**
	 * Checked by acceptParameterName; within this class it only filters in createParameters,
	 * because copyParametersForTarget drops every frag- name before asking.
	 */
	private static List excludedParameters = 
	Arrays.asList(new String[] {"frag-id", "frag-producer", "frag-resource", "frag-custom", "frag-customProperties"});

	protected Environment(IContext context, ServiceLogger logger) {
		this.context = context;
		// The logger is re-scoped to this class; a null logger stays null.
		this.logger = logger != null ? logger.cloneForClass(Environment.class) : null;
		this.validators = new HashMap();
		this.userCapabilities = null;
		// Read once at construction, so a later change to the context property is not seen by this
		// instance.
		this.validationManager = (ValidationManager)context.getProperty("validationManager");
	}

	public ServiceLogger getLogger() {
		return logger;
	}

	/**
	 * With no routing table registered, the target is returned unchanged.
	 */
	public String getRoutingInfo(String target) {
		RoutingTable routingTable = (RoutingTable) context.getProperty("routingTable");
		if (routingTable != null) {
			return routingTable.resolve(target);
		}
		return target;
	}

	/**
	 * The writer is created on the output stream first, but a document and the XML content type
	 * are produced only when a routing table is registered.
	 */
	public void writeRoutingTable() throws DashboardException {
		try {
			XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter(getOutputStream());
			RoutingTable routingTable = (RoutingTable) context.getProperty("routingTable");
			if (routingTable != null) {
				setResponseContentType(ENCODING_TEXT_XML_UTF_8);
				xsw.writeStartDocument();
				routingTable.writeXML(xsw);
				xsw.writeEndDocument();
				xsw.flush();
				xsw.close();
			}
		} catch (XMLStreamException e) {
			// Only the message key reaches the caller; the XMLStreamException is not attached.
			throw new DashboardException("pf.fragment.server.executionfailed");
		}
	}

	public Object getProperty(String name) { 
		return context.getProperty(name);
	}

	public void setResponseStatus(int status) {
		this.status = status;
	}

	public int getResponseStatus()  {
		return status;
	}

	public String getResponseContentType() {
		return contentType;
	}

	public void setResponseContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setOutputStream(OutputStream out) {
		this.out = out;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public String getResponseEtag() {
		return etag;
	}

	public void setResponseEtag(String etag) {
		this.etag = etag;
	}

	public abstract String getControllerAgent();
    
	public abstract String getTarget();

	public abstract String getSoapAction();

	public abstract String getRequestMethod();

	public abstract String getParameter(String name);

	public abstract String[] getParameterValues(String name);

	public abstract Enumeration getParameterNames();
	
	public abstract String getWebContent();

	public abstract String getGatewayURI();

	public abstract String getApplicationGatewayURI();

	public abstract String getUserID();
	
	public abstract String getUserName();

	public abstract String getRequestEtag();

	public abstract String getSkin();

	public abstract String getProductLocale();
	
	public abstract String getContentLocale();

	public abstract String getUserPreference(String name);

	public abstract void createCookieList(List cookies);

	public abstract String getBusHeader();
	
	public abstract String getPassportID();
	
	public abstract String getPassportCookie();

	public abstract String getUserSessionIdCookie();

	public abstract void proxyResource(String target) throws DashboardException;

	public abstract void verify(String target, boolean ignoreUnknownParams) throws DashboardException;
	
	public abstract void verify(String target, Parameters parameters, boolean ignoreUnknownParams) throws DashboardException;

	public abstract void addSetCookie(String name, String value);
	
	public abstract Map<String, String> getSetCookieList();
	
	public abstract String getSessionParameter(String name);

	public void setBrowser(String useragent){
		this.browser = CapabilityHelpers.detectBrowser(useragent); 
	}
	
	public abstract void setBrowser();

	/**
	 * If the subclass hook leaves the browser null, the hook runs again on every call.
	 */
	public String getBrowser() { 
		if (this.browser == null)
			setBrowser();
		return this.browser; 
	}
	
	public void setValidationDocument(String target, Validator validator) {
		validators.put(target, validator);
	}

	/**
	 * A cached validator wins; otherwise one is created only when parameters are given, and it is
	 * not stored in the cache here. A null target, or an uncached target with null parameters,
	 * gives null.
	 */
	public Validator getValidationDocument(String target, Parameters parameters) throws DashboardException {
		if (target != null) {
			if (validators.containsKey(target)) {
				return (Validator) validators.get(target);
			} else if (parameters != null) {
				return createValidationDocument(target, parameters);
			}
		}
		return null;
	}
	
	public abstract String sign(String target, String name, String value) throws DashboardException;

	public abstract void sign(String target, Parameters parameters) throws DashboardException;

	public abstract String unsign(String target, String name, String value) throws DashboardException;
	
	/**
	 * The capability string becomes a requirement checked against the user's capability set (null
	 * when none is set) and the detected browser.
	 */
	public boolean hasCapabilities(String capability) {
		RequiredCapabilities rc = new RequiredCapabilities(capability, true);
		return rc.hasCapabilities(getUserCapabilities(), getBrowser());
	}

	/**
	 * Returns the href of the first default element in the application's /application.xml; any
	 * exception, including one caused by a missing file, gives null, and an opened stream is
	 * closed either way.
	 */
	public String getDefaultTarget(DashboardContext context) {
		InputStream in = null;
		try {
			in = getResourceAsStream(ResourceLoader.APPLICATION, "/application.xml");
			return getParsedDefaultTarget(in);
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}


	/**
	 * Serves /css/<name> by transforming /styles/<name>.xml with the CSS stylesheet. The ETag
	 * joins the base file's tag with tags for the optional skin file and the per-skin override
	 * file; with base tag "1000:ff", no skin parameter and no override file it ends as "1000:ff:".
	 */
	public void writeCSS(DashboardContext context, String target) {
		setResponseContentType(ENCODING_TEXT_CSS_UTF_8);
		// The prefix is removed by length alone, so callers pass a target that starts with /css/;
		// "/css/main" gives "main".
		String cssPath = target.substring("/css/".length());
		// A bare /css/ yields only the content type and no body.
		if ("".equals(cssPath)) {
			return;
		}

		// Verify css path
		URLConnection cssConnection = getURLConnection( "/styles/" + cssPath + ".xml"); 
		// A missing or unloadable base file returns with no body and the status unchanged.
		if (cssConnection == null) {
			return;
		}			

		String etag = genETag(cssConnection);

		// The skin parameter opts in to a skin file; an empty value falls back to the cookie skin,
		// then to the context's default skin.
		String skin = getParameter("skin");
		if (skin != null) {
			if ("".equals(skin)) {
				String cookieSkin = getSkin();
				if (cookieSkin != null) {
					skin = cookieSkin;
				} else {
					skin = context.getDefaultSkinCSS();
				}
			}

			// The skin name maps to /styles/skins/<skin>.xml; if that file is absent, skin becomes
			// null so no skinfile parameter is set, and the ETag still gains an empty segment.
			skin = "/styles/skins/" + skin + ".xml";
			URLConnection skinConnection = getURLConnection(skin);
			if (skinConnection == null) {
				skin = null;
			}
			etag += (":" + genETag(skinConnection));
			closeConnection(skinConnection);
		}			
		// Override files are looked up under getSkin(), whatever the skin parameter says.
		String overrides = "/styles/skins/" + getSkin() + "/" + cssPath + ".xml";
		URLConnection overridesConnection = getURLConnection(overrides);
		if (overridesConnection == null) {
			overrides = null;
		}			
		etag += (":" + genETag(overridesConnection));
		closeConnection(overridesConnection);

		// A match with the client's ETag answers 304 with no body; otherwise the new ETag is
		// recorded before the transform writes output.
		if (etag.equals(getRequestEtag())) {
			closeConnection(cssConnection);
			setResponseStatus(HttpServletResponse.SC_NOT_MODIFIED); // Unmodified
			return;
		} else {
			setResponseEtag(etag);
		}

		// Transform XML file into CSS
		try {
			// Flag parameters reach the stylesheet as the strings "true" or "false";
			// overrides_path is null when no override file exists.
			Stylesheet stylesheet = context.setupStylesheet(DashboardContext.CSS_XSLT, this);			

			if (skin != null) {
				stylesheet.setParameter("skinfile", skin);
			}
			stylesheet.setParameter("comments",    getBoolParameter("comments"));
			stylesheet.setParameter("compact",     getBoolParameter("compact"));
			stylesheet.setParameter("debug",       getBoolParameter("debug"));
			stylesheet.setParameter("webcontent", getWebContent());
			stylesheet.setParameter("cgi", getApplicationGatewayURI());
			stylesheet.setParameter("skin", getSkin());
			stylesheet.setParameter("overrides_path", overrides);
			
			XmlSource source = new XmlSource("", cssConnection.getInputStream(), true);
			XsltResult result = new XsltResult("", getOutputStream(), true);
			
			stylesheet.transform(source, result);
		} catch (SAXException e) {
			if (logger.isErrorEnabled())
				logger.error("encountered a SAX exception when trying to parse the stylesheet",
	            	e);
		} catch (LocalizableException e) {
			if (logger.isErrorEnabled())
				logger.error("encountered an error when trying to parse the stylesheet",
	            	e);
		} catch (IOException e) {
			if (logger.isErrorEnabled())
				logger.error("encountered an IO error when trying to parse the stylesheet",
	            	e);
		}
	}

	/**
	 * Serves /messages/<path> as JavaScript built from a localized XML message file. Candidates
	 * are tried in order: <path>_<locale>.xml (or <path>RL_<locale>.xml with
	 * useContentLocale=true), the same with en, then <path>.xml; for path "app/msgs" and product
	 * locale "fr" that is app/msgs_fr.xml, app/msgs_en.xml, app/msgs.xml.
	 */
	public void writeMessage(DashboardContext context, String target) {
		setResponseContentType(ENCODING_APPLICATION_JAVASCRIPT);

		String messagePath = target.substring("/messages/".length());
		if ("".equals(messagePath)) {
			return;
		}
		
		String useContentLocale = getBoolParameter("useContentLocale");
		boolean useCL = Boolean.valueOf(useContentLocale).booleanValue();

		String locale = useCL? getContentLocale() : getProductLocale();
		String validMessageFile = messagePath + (useCL ? "RL_" : "_") + locale + ".xml";

		String etag = "";

		URLConnection msgConnection = null;
		try {
			// mode=webroot resolves under /WEB-INF; any other value, or none, uses the SYSTEM
			// root.
			int resourceLoaderType = (null != getParameter("mode") && getParameter("mode").equals("webroot"))? ResourceLoader.WEBINFLOADER : ResourceLoader.SYSTEM;

			URL url = getResource(resourceLoaderType, validMessageFile);
			if(url == null) {
				validMessageFile = messagePath + (useCL ? "RL_" : "_") + "en.xml";
				url = getResource(resourceLoaderType, validMessageFile);
				if(url == null) {
					validMessageFile = messagePath + ".xml";
					url = getResource(resourceLoaderType, validMessageFile);
				}
			}

			// If no candidate exists, only the content type is set and nothing is written.
			if(url == null) {
				return;
			}
			msgConnection = url.openConnection();
			msgConnection.connect();
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("Error loading resource for path=" + validMessageFile, e);
			}
			return;
		}
		
		etag = genETag(msgConnection);

		// section is passed through HttpParameterValidator before it goes into the ETag and the
		// stylesheet, so each section of one file gets its own ETag.
		String section = getParameter("section");
		if (section != null) {
			section = HttpParameterValidator.validateParameter(section);
			etag += (":" + section);
		}

		if (etag.equals(getRequestEtag())) {
			closeConnection(msgConnection);
			setResponseStatus(HttpServletResponse.SC_NOT_MODIFIED); // Unmodified
			return;
		} else {
			setResponseEtag(etag);
		}

		// Transform XML file into JavaScript
		try {
			Stylesheet stylesheet = context.setupStylesheet(DashboardContext.MESSAGE_AS_JS_XSLT, this);			

			if (section != null) {
				stylesheet.setParameter("section", section);
			}	

			XmlSource source = null;
			source = new XmlSource("", msgConnection.getInputStream(), true);

			XsltResult result = new XsltResult("", getOutputStream(), true);
			stylesheet.transform(source, result);
		} catch (SAXException e) {
			if (logger.isErrorEnabled())
				logger.error("encountered a SAX exception when trying to parse the stylesheet",
	            	e);
		} catch (LocalizableException e) {
			if (logger.isErrorEnabled())
				logger.error("encountered an error when trying to parse the stylesheet",
	            	e);
		} catch (IOException e) {
			if (logger.isErrorEnabled())
				logger.error("encountered an IO error when trying to parse the stylesheet",
	            	e);
		}
	}

	/**
	 * Copies every request parameter, with all of its values, except the names listed in
	 * excludedParameters.
	 */
	public Parameters createParameters() {
		Parameters parameters = new Parameters();

		Enumeration e = getParameterNames();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			if (acceptParameterName(name)) {
				copyParameter(name, parameters);
			}
		} 

		return parameters;
	}

	/**
	 * Empty hook for subclasses.
	 */
	public void discardParameters(String target) { }


	/**
	 * Returns null for an unknown id; the map is built once per instance.
	 */
	public Parameters getParametersForSubFragment(String subFragmentId) {
		if (subFragmentParameters == null) {
			loadsubFragmentParameters();
		}
		return (Parameters) subFragmentParameters.get(subFragmentId);
	}

	/**
	 * frag-agent, frag-portalAgent and frag-debug are always copied and every other frag- name
	 * never is; the remaining names are copied when validation is disabled or when the target's
	 * validator declares them. With validation enabled and no validator, only those three frag-
	 * names pass.
	 */
	public void copyParametersForTarget(String target, 
			Parameters params) throws DashboardException {

		Validator validator = getValidationDocument(target, params);

		Enumeration e = getParameterNames();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			// always copy the agent, portal agent and debug parameters
			if (("frag-agent".equals(name)) ||
					("frag-portalAgent".equals(name)) ||
					("frag-debug".equals(name))) {
				copyParameter(name, params);
			} else {
				// do not copy anything else that starts with "frag-"
				if (!name.startsWith("frag-")) {
					if (acceptParameterName(name)) {
						if (!getValidationManager().isValidationEnabled() || 
								(validator != null && validator.isParameter(name))) {
							copyParameter(name, params);
						}
					}
				}
			}
		}
	}


	/** 
	 * Get the target Stream whatever it is
	 * */
	public InputStream getTargetStream(String target, 
			Parameters parameters) throws DashboardException	{

		// http and https targets go to the subclass getRemoteTargetStream.
		if (target.startsWith("http://") || target.startsWith("https://")) {
			try {
				URL url = new URL(target);				
				return getRemoteTargetStream(url, parameters);
			} catch (MalformedURLException e) {
				if (logger.isErrorEnabled()) {
					logger.debug("getTargetStream with invalid URL");
				}
				throw new DashboardException("pf.fragment.server.notargetdocument",e);
			}
		} else if (target.startsWith(TARGET_PROTOCOL_PIPELINE) ||
				target.startsWith(TARGET_PROTOCOL_PRODUCER)) {

			try {
				int query = target.indexOf('?');

				if (query != -1) {
					if (parameters == null) {
						parameters = Parameters.parse(target.substring(query+1));
					} else {
						parameters.add(Parameters.parse(target.substring(query+1)));
					}
					target = target.substring(0,query);
				}

				if (parameters == null) {
					parameters = new Parameters();
				}

				Pipeline p = PipelineFactory.getInstance().createPipeline(target, this);

				String pipelineTarget = parameters.getValue("target");
				if (pipelineTarget != null) {
					parameters.remove("target");
					p.setParam("target", pipelineTarget);
				}

				p.setParam("params", parameters);
				IPipelineOutput output = p.execute();
				// A pipeline that produces no output gives null rather than an exception.
				if (output == null) {
					return null;
				}
				return output.toInputStream();

			} catch(PipelineException e) {
				if (logger.isErrorEnabled()) {
					logger.error("Pipeline execution error: " + e.getMessage());
				}
				throw new DashboardException("pf.fragment.server.executionfailed",e);
			}
		} else {
			// Any other target is a path relative to the application root.
			return getLocalTargetStream(target, parameters);
		}	
	}

	/**
	 * Null when no UserCapabilities object has been assigned.
	 */
	public HashSet getUserCapabilities() {
		return (userCapabilities != null) ?
				userCapabilities.getUserCapabilities() : null;		
	}


	public ValidationManager getValidationManager() {
		return validationManager;
	}

	/**
	 * Each frag-sub value is a query-style string parsed into Parameters and keyed by its frag-id,
	 * with frag-custom and frag-customProperties removed; a later value with the same frag-id
	 * replaces an earlier one.
	 */
	protected void loadsubFragmentParameters() {
		  
		subFragmentParameters = new HashMap();
	    
		String[] values = getParameterValues("frag-sub");
		if (values != null) {
	    	for (int i = 0; i < values.length; i++) {
				Parameters parameters = Parameters.parse(values[i]);
				String subFragmentId = parameters.getValue("frag-id");
				//not checking reserved ones only filtering out
				parameters.remove("frag-custom");
				parameters.remove("frag-customProperties");
				subFragmentParameters.put(subFragmentId, parameters);
			}
		}
	
	}

    protected boolean acceptParameterName(String name) {
		if (excludedParameters.contains(name))
		{
		    return false;
		}
		return true;
    }


	/**
	 * Moves forward to the first element named default and returns its href attribute in no
	 * namespace; null when there is no such element, no href, or the XML cannot be read.
	 */
	protected String getParsedDefaultTarget(InputStream in) {
		
		try {
			XMLStreamReader reader = XMLStreamFactory.createXMLStreamReader(in);
			
			if (! StaxUtils.moveToElement("default", reader))
			{
			    return null;
			}
			
			return reader.getAttributeValue("", "href");
		} catch (XMLStreamException e) {
			return null;
		}
        
	}


	/**
	 * A load exception becomes a notargetdocument DashboardException; a null stream from the
	 * loader is returned as is.
	 */
	protected InputStream getLocalTargetStream(String target, Parameters parameters) throws DashboardException {
		try {
			 return getResourceAsStream(ResourceLoader.APPLICATION, target);
		} catch (Exception e) {
			throw new DashboardException("pf.fragment.server.notargetdocument",e);
		}
	}
	
	
	protected abstract String getRealPath(String path);

	protected abstract Validator createValidationDocument(String target, Parameters parameters) throws DashboardException;

	protected abstract InputStream getRemoteTargetStream(URL url, Parameters parameters) throws DashboardException;
	
	public abstract String secureLogError(String message);	

	/**
	 * Normalizes a flag to exactly "true" or "false"; "TRUE", "1" or an absent parameter all give
	 * "false".
	 */
	private String getBoolParameter(String name) {
		String value = getParameter(name);
		if (value == null || !"true".equals(value)) {
			value = "false";
		}
		return value;
	}

    /*
     * Loads a resource using the specified method
     */
	public InputStream getResourceAsStream(int loadMethod, String path) {
		ResourceLoader resourceLoader = (ResourceLoader)context.getProperty("resourceLoader");
		if(resourceLoader != null) {
			return resourceLoader.getResourceAsStream(loadMethod,  path);
		}
		return null;
	}
	
	public URL getResource(int loadMethod, String path) throws DashboardException {
		ResourceLoader resourceLoader = (ResourceLoader)context.getProperty("resourceLoader");
		if(resourceLoader != null) {
			return resourceLoader.getResource(loadMethod,  path);
		}
		return null;
	}	
	
	/**
	 * ETag piece made of the hex last-modified time and hex content length, so 4096 and 255 give
	 * "1000:ff"; an unknown length of -1 gives "ffffffff", and a null connection gives "".
	 */
	private static String genETag(URLConnection connection) {
		if (connection == null) {
			return "";
		}
		return Long.toHexString(connection.getLastModified()) + ":" +
		Integer.toHexString(connection.getContentLength());
	}

	/**
	 * Closes by fetching the connection's input stream and closing it; IO errors are ignored.
	 */
	private static void closeConnection(URLConnection connection) {
		if (connection == null) {
			return;
		}
		try {
			connection.getInputStream().close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Resolves the path against the SYSTEM root and connects; a missing resource or any exception
	 * gives null, and exceptions are logged.
	 */
	private URLConnection getURLConnection(String resource) {
		URLConnection connection = null;
		try {
			URL url = getResource(ResourceLoader.SYSTEM, resource);
			if (url == null) {
				return null;
			}
			connection = url.openConnection();
			connection.connect();
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("Error loading resource for path=" + resource, e);
			}
			return null;
		}
		
		return connection;
	}
	
	/**
	 * Adds all values of the named request parameter under the same name.
	 */
	protected void copyParameter(String name, Parameters parameters) {
		parameters.add(name, getParameterValues(name));
	}
}
