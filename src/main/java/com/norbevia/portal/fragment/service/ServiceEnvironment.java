package com.norbevia.portal.fragment.service;

import com.norbevia.caf.CAFLibrary;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.meta.Cookie;
import com.norbevia.portal.fragment.meta.Meta;
import com.norbevia.portal.fragment.server.DashboardContext;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.fragment.server.SOAPFaultException;
import com.norbevia.portal.fragment.validation.Validator;
import com.norbevia.portal.fragment.validation.ValidatorCacheEntry;
import com.norbevia.portal.soap.IXMLHandler;
import com.norbevia.portal.soap.SOAPConnection;
import com.norbevia.portal.soap.SOAPConnectionFactory;
import com.norbevia.portal.soap.SOAPFault;
import com.norbevia.portal.soap.impl.bus.cm.FormPost;
import com.norbevia.portal.soap.impl.xml.XMLAttachmentHandler;
import com.norbevia.portal.utils.DebugHelper;
import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.utils.IContext;
import com.norbevia.portal.utils.LocalizableException;
import com.norbevia.portal.utils.MessagesManager;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.utils.capability.UserCapabilities;
import com.norbevia.portal.utils.exceptions.InvalidCredentialsFault;
import com.norbevia.portal.xml.stream.PathIterator;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;
import com.norbevia.xts.ext.XTSExt;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.dom4j.Element;

/**
 * Each instance serves a single request. The envelope, request parameters and session values are
 * fixed at construction, while webContent, gateway and setCookieMap fill in lazily, and
 * discardParameters can reset the first two.
 */
public class ServiceEnvironment extends Environment
{
/**
 * Prefixes that getLocalTargetStream tests with startsWith; parseTargetContext drops them by their
 * length before splitting the rest.
 */
private static final String TARGET_PROTOCOL_BUS = "bus://";
private static final String TARGET_PROTOCOL_INTERNAL = "internal://";

protected MessageContext mc;
protected BIBusEnvelope envelope;
protected Parameters requestParams;
private String soapAction;
private String requestMethod;
/**
 * Pairs decoded from the cc_session cookie when it validated, otherwise an empty set. getUserID
 * and getUserName read e_hp and e_user from it and fall back to defaults when a pair is absent.
 */
private Parameters sessionParams;
/**
 * Stays null until the first addSetCookie, so getSetCookieList has to handle the null case.
 */
Map<String,String> setCookieMap;
/**
 * Names that acceptParameterName rejects before it consults the superclass. They are dropped
 * wherever a caller filters through that method, for example the meta-only request in
 * createValidationDocument.
 */
private List excludedParameters = Arrays.asList(new String[]{"encoding","b_action", "pathinfo"});
private ServiceLogger logger;
/**
 * The gateway and webContent caches, where null means not yet computed. discardParameters clears
 * both so the next getter recomputes them.
 */
private String gateway;
private String webContent;

public ServiceEnvironment(MessageContext mc, IContext context, ServiceLogger logger)
{
    super(context, logger);
	this.logger = (logger != null) ? logger.cloneForClass(ServiceEnvironment.class) : null;
    this.mc = mc;
    // The envelope must be present under request.envelope; the very next line dereferences it, so
    // a missing envelope fails construction with a NullPointerException.
    this.envelope = (BIBusEnvelope)mc.getProperty("request.envelope");
    this.soapAction = envelope.getDispatcherTransportValue("originalSOAPAction");
    // The original SOAP action from the dispatcher transport wins. The request.soapaction property
    // is used only when that value is null or empty.
    if (soapAction == null || soapAction.length() == 0) 
    {
        soapAction = (String)mc.getProperty("request.soapaction");
    }
    this.requestMethod = envelope.getEnvironmentValue("REQUEST_METHOD");
    this.userCapabilities = new UserCapabilities();
    // Capabilities are loaded from the optional cache that travels in the envelope, keyed by the
    // passport ID.
    this.userCapabilities.processUserCapabilityCache( envelope.getOptionalUserCapabilitiesCache(), envelope.getPassportID() );
    // Passing true keeps every form field, so excluded names such as b_action stay in
    // requestParams. Only frag-debug and frag-producer get special handling at this point.
    this.requestParams = createParameters(true);
    String session = envelope.getCookieValue("cc_session");
    boolean isCCSessionValid = false;
    try 
    {    	
        // Validation is delegated with '|' as the entry separator and ':' between name and value,
        // the same separators parseSessionCookie splits on.
        isCCSessionValid = XTSExt.isCCSessionValid(session, getPassportID(),"|", ":");
    } 
    catch (Exception e) 
    {
    	// Any exception leaves isCCSessionValid false, so a cookie that cannot be checked is
    	// discarded instead of failing construction.
    	if( logger != null && logger.isErrorEnabled())
        {           		
        	logger.error("Exception trying to validate the cc_session cookie" + e.getMessage());
        }
    }
    if(!isCCSessionValid)
    {
        if( logger != null && logger.isDebugEnabled())
        {           		
        	logger.debug("The cc_session cookie is not valid");
        }
        // An invalid cookie is treated exactly like a missing one, which leads to the empty
        // session set below.
        session = null;        
    }
    if (session != null)
    {
        sessionParams = parseSessionCookie(session);        
    }
    else
    {
        sessionParams = createSessionCookie();
    } 
}

/**
 * Builds the target from path_info by removing a leading "/" plus the SOAP action, then falls back
 * to the pathinfo request parameter when the result is empty. For example, with SOAP action cps,
 * "/cps/reports/x" gives "/reports/x", while a bare "/cps" gives "" and so the parameter is used.
 * Any value containing "://" is replaced by "", so this method never returns a scheme-qualified
 * URL.
 */
public String getTarget()
{
    String pathInfo = (String)mc.getProperty("path_info");
    if (pathInfo != null)
    {
        String startPath = "/"+soapAction;
        if (pathInfo.startsWith(startPath))
        {
            pathInfo = pathInfo.substring(startPath.length());
        }
    }
    else
    {
        pathInfo = "";
    }
    if ("".equals(pathInfo)) 
    {
        pathInfo = requestParams.getValue("pathinfo");
        if (pathInfo == null) 
        {
            pathInfo = "";
        }
    }
    if (pathInfo.contains("://"))
    {
        if (logger != null && logger.isErrorEnabled()) {
            logger.debug("getTarget() called with absolute URL: "+pathInfo+" resetting to empty string");
        }
        pathInfo = "";
    }
    return pathInfo;
}

public String getSoapAction()
{
    return soapAction;
}

public String getRequestMethod()
{
    return requestMethod;
}

/**
 * Reads /application.xml under the application path through the engine context and parses it with
 * getParsedDefaultTarget. Returns null when no engine is registered or the resource is missing.
 * The finally block closes the stream even if parsing throws.
 */
public String getDefaultTarget(DashboardContext context)
{
    InputStream in = null;
    PogoEngine engine = (PogoEngine) this.context.getProperty("popoEngine");
    if (engine != null)
    {
        in = engine.getContext().getResourceAsStream(getRealPath("/application.xml"));
    }
    if (in != null)
    {
        try
        {
            return getParsedDefaultTarget(in);
        }
        finally
        {
            try { in.close(); } catch (IOException ce) {}
        }
    }
    else
    {
        return null;
    }
}

public String getParameter(String name)
{
    return requestParams.getValue(name);
}

private void setParameter(String name, String value)
{
	requestParams.setValue(name, value);
}

public String[] getParameterValues(String name)
{
    return requestParams.getValues(name);
}

/**
 * Yields each pair's name in the iteration order of requestParams, one element per pair.
 */
public Enumeration getParameterNames()
{
    return new NamesEnumerator(requestParams);
}


/**
 * Returns the real path for a resource
 *
 * @param path the user path
 * @return the real path
 */
public String getRealPath(String path)
{
    // A relative path gets a leading slash, and an empty path maps to application.path itself. For
    // example, "x.xml" with application.path "/app" becomes "/app/x.xml".
    if (path.length() > 0 && path.charAt(0) != '/') {
        path = '/' + path;
    }
    if( logger != null && logger.isDebugEnabled())
    {
        logger.debug(path+" --> "+getProperty("application.path")+path);
    }
    return getProperty("application.path") + path;
}

/**
 * A function to get the webcontent of the gateway.
 * This is calculated off of the frag-webcontent parameter
 * or it's calculated off the Context root.
 *
 * @return the location of the webcontent
 */
public String getWebContent()
{
    // Takes the first non-null of the frag-webcontent parameter, the WEB_CONTENT_ROOT environment
    // value and "..". An empty parameter is kept as is, because only null falls through. The
    // result is cached until discardParameters runs.
    if (webContent == null)
    {
        webContent = getParameter("frag-webcontent");
        if (webContent == null)
        {
            webContent = envelope.getEnvironmentValue("WEB_CONTENT_ROOT");
        }
        if (webContent == null)
        {
        		webContent = "..";
        }
    }
    return webContent;
}

/**
 * returns the URI of the gateway.
 * @return the gateway
 */
public String getGatewayURI()
{
    // Prefers the frag-gateway parameter over SCRIPT_NAME. If both are null the field stays null
    // and the lookup repeats on every call.
    if (gateway == null)
    {
        gateway = getParameter("frag-gateway");
        if (gateway == null)
        {
            gateway = envelope.getEnvironmentValue("SCRIPT_NAME");
        }
    }
    return gateway;
}

/**
 * Methods to detect the current HTTP User Agent.
 */
public void setBrowser()
{
    String useragent = envelope.getEnvironmentValue("HTTP_USER_AGENT");
    super.setBrowser(useragent);
}

public String getApplicationGatewayURI()
{
    // SCRIPT_NAME and the SOAP action joined by a slash; for example "/gw" and "cps" give
    // "/gw/cps".
    return envelope.getEnvironmentValue("SCRIPT_NAME") + "/" + soapAction;
}

/**
 * A function to get the UserID
 *
 * @return The UserID
 */
public String getUserID()
{
    String value =  sessionParams.getValue("e_hp");
    return (value != null ? value : "__unknown__");
}

public String getUserName()
{
    String value = sessionParams.getValue("e_user");
    return (value != null ? value : "Anonymous");
}

/**
 * Removes one pair of surrounding double quotes. For example, "\"abc\"" becomes abc, while W/"abc"
 * is returned unchanged because it does not start with a quote.
 */
public String getRequestEtag()
{
    String etag = envelope.getEnvironmentValue("IF-NONE-MATCH");
    if ((etag != null) && !"".equals(etag) && (etag.charAt(0) == '"') && (etag.charAt(etag.length() - 1) == '"')) {
        etag = etag.substring(1, etag.length() - 1);
    }
    return etag;
}

public String getSkin()
{
    // An empty skin parameter counts as absent, so the user's skin preference is used instead.
    String skin = getParameter("skin");
    if (skin != null && !"".equals(skin)) {
        return skin;
    } else {
        return envelope.getUserPreferenceValue("skin");
    }
}

/**
 * A method to get the current locale string
 *
 * @return the ProductLocale
 */
public String getProductLocale()
{
    String locale = envelope.getUserPreferenceValue("productLocale");
    if (locale == null) {
        locale = "en";
    }
    return locale;
}

/**
 * A method to get the current content locale string
 *
 * @return the Content Locale
 */
public String getContentLocale()
{
    String locale = envelope.getUserPreferenceValue("contentLocale");
    if (locale == null) {
        locale = "en-us";
    }
    return locale;
}

public String getUserPreference(String name)
{
    return envelope.getUserPreferenceValue(name);
}

/**
 * Proxying resources is not supported by this environment; always fails.
 *
 * @param url
 * @throws DashboardException
 */
public void proxyResource(String url) throws DashboardException
{
    throw new DashboardException("pf.fragment.server.executionfailed");
}

protected InputStream getLocalTargetStream(String target, Parameters parameters) throws DashboardException{
	
	if (target.startsWith( TARGET_PROTOCOL_INTERNAL )) {
		return getInternalFragmentTargetStream(target, parameters);
	}
	else if (target.startsWith( TARGET_PROTOCOL_BUS ))
	{
		return getBiBusTargetStream(target, parameters);
	}

	PogoEngine engine = (PogoEngine)context.getProperty("popoEngine");
		
    if (engine != null)
    {
        InputStream in = engine.getContext().getResourceAsStream(getRealPath(target));
        if (in != null)
        {
            return in;
        }
    }
    throw new DashboardException("pf.fragment.server.notargetdocument");
}

/**
 * Forwards the caller's User-Agent, Accept-Language and merged cookies to the remote URL. A
 * non-empty parameter set turns the request into a form-encoded POST; otherwise a plain connect
 * sends a GET. A non-200 status fails with executionfailed, and a missing or non-XML content type
 * fails with expectingxmldocument. The caller owns the returned stream and must close it.
 */
protected InputStream getRemoteTargetStream(URL targetURL, Parameters parameters) throws DashboardException
{
    try {
        if( logger != null && logger.isDebugEnabled())
        {
            logger.debug("getRemoteTargetStream::Opening a url connection '"+ targetURL.toExternalForm() + "' with parameters '" + parameters.toString() +"'");
        }

        HttpURLConnection uc = (HttpURLConnection) targetURL.openConnection();
        
        // copy http header variables
        String userAgent = envelope.getEnvironmentValue( "HTTP_USER_AGENT" );
        if( userAgent != null )
        {
            uc.setRequestProperty("User-Agent", userAgent);
            if( logger != null && logger.isDebugEnabled())
            {
                logger.debug("User-Agent: " + userAgent );
            }
        }
        
        uc.setRequestProperty("Accept", "text/xml,application/xml");
        
        String acceptLanguage = envelope.getEnvironmentValue( "HTTP_ACCEPT_LANGUAGE" );
        if( acceptLanguage != null ) {
            uc.setRequestProperty("Accept-Language", acceptLanguage );
            if( logger != null && logger.isDebugEnabled()) {
                logger.debug("Accept-Language: " + acceptLanguage );
            }
        }

        // copy cookies 
        List cookies = new ArrayList();
        // Request cookies are merged with the set-cookie values already on the envelope, with a
        // set-cookie replacing a request cookie of the same name. The result is then joined as,
        // for example, "a=1; b=2".
        createCookieList(cookies);
        StringBuffer sb = new StringBuffer();
        buildCookies(sb, cookies);
        if (sb.length() > 0)
        {
            uc.setRequestProperty("Cookie", sb.toString());
            if( logger != null && logger.isDebugEnabled())
            {
                logger.debug("Cookie header set (" + cookies.size() + " cookies)" );
            }
        }
        
        // copy parameters (post or get)
        if( parameters != null && parameters.size() > 0 )
        {
            uc.setDoOutput(true);
            uc.setRequestMethod("POST");
            uc.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

            // Writing the body sends the request; getResponseCode below then reads the response in
            // either branch.
            parameters.writeAsFormUrlEncoded(uc.getOutputStream());
        }
        else
        {
            uc.connect();
        }
        
        if( uc.getResponseCode() != HttpURLConnection.HTTP_OK )
        {
            if( logger != null && logger.isErrorEnabled() )
            { logger.error("received http response code: " + uc.getResponseCode() ); }
            
            uc.disconnect();
            throw new DashboardException("pf.fragment.server.executionfailed");
        }

        InputStream input = uc.getInputStream();
        String respContentType = uc.getContentType();
        if( (respContentType == null) || !isFragmentContentType( respContentType ) )
        {
            if( logger != null && logger.isErrorEnabled() )
            {
                logger.error("received content-type: " + respContentType );

                byte[] b = new byte[4096];
                // Only one read is logged, so the dump can be shorter than 4096 bytes even when
                // more data follows.
                int l = input.read( b, 0, 4096 );
                String s = l > 0 ? new String(b, 0, l) : "";
                logger.error("received stream (first 4096 bytes): " + s );
            }
            String[] args = { respContentType };

            try { input.close(); } catch (IOException ce) {}
            uc.disconnect();
            throw new DashboardException("pf.fragment.server.expectingxmldocument", args);
        }

        return input;
        
    } catch (IOException e) {
        
        if( logger != null && logger.isErrorEnabled())
        {
            logger.error("io exception: " + e.getMessage());
        }
        throw new DashboardException("pf.fragment.server.executionfailed", e);
    }
}

private boolean isFragmentContentType( String contentType )
{
    // A substring match, so "text/xml; charset=UTF-8" is accepted as well as the bare types.
    return (contentType.indexOf("text/xml") != -1) || (contentType.indexOf("application/xml") != -1) || (contentType.indexOf("application/x-fragment+xml") != -1);
}

private Parameters parseTargetContext( String protocol, String target )
{
    String pathInfo = target.substring(protocol.length());
    // strip anything after '#'
    int sep = pathInfo.indexOf('#');
    if (sep != -1)
    {
        pathInfo = pathInfo.substring(0, sep);
    }
    if (pathInfo.length() > 0 && pathInfo.charAt(0) == '/')
    {
        pathInfo = pathInfo.substring(1);
    }
    sep = pathInfo.indexOf('/', 0);

    int query = pathInfo.indexOf('?');
    String reqSoapAction;
    // The SOAP action ends at whichever comes first, '/' or '?'. For example, "cps?a=/b" yields
    // action cps, query "a=/b" and an empty pathInfo.
    if (sep == -1)
    {
        sep = query;
    }
    else if ((query < sep) && (query != -1))
    {
        sep = query;
    }
    // With neither separator, the whole remainder is the SOAP action and pathInfo is empty.
    if (sep == -1)
    {
        reqSoapAction = pathInfo;
        pathInfo = "";
    }
    else
    {
        reqSoapAction = pathInfo.substring(0, sep);
        pathInfo = pathInfo.substring(sep);
    }
    String queryString = "";
    query = pathInfo.indexOf('?');
    if (query != -1)
    {
        queryString = pathInfo.substring(query + 1);
        pathInfo = pathInfo.substring(0, query);
    }

    if (pathInfo.length() > 0 && pathInfo.charAt(0) != '/')
    {
        pathInfo = "/" + pathInfo;
    }
    Parameters targetContext = new Parameters();
    targetContext.add("soap-action", reqSoapAction);
    targetContext.add("pathInfo", pathInfo);
    targetContext.add("query", queryString);
    return targetContext;
}

/**
 * Connects to a proper location in the norbevia gateway to retrieve a stream representating a fragment.
 */
private InputStream getBiBusTargetStream(String target, Parameters parameters)
throws DashboardException
{
    // parse the target
    Parameters targetContext = parseTargetContext(TARGET_PROTOCOL_BUS, target);
    String reqSoapAction = targetContext.getValue("soap-action");
    String pathInfo = targetContext.getValue("pathInfo");
    // The query string from the target is appended to the caller's Parameters object, so that
    // caller-supplied object is changed as a side effect.
    parameters.add(Parameters.parse(targetContext.getValue("query")));
    
    // make the request
    try 
    {
        // The request carries this envelope's bus header and the target's SOAP action and is sent
        // to the internalDispatcher property plus pathInfo. The XML attachment of the response
        // becomes the returned stream, and set-cookies in the response header flow into
        // addSetCookie.
        SOAPConnection connection = ((SOAPConnectionFactory)this.getProperty("SoapConnectionFactory")).createConnection(logger);
        FormPost post = new FormPost();

        XMLAttachmentHandler handler = new XMLAttachmentHandler();

        post.setBusHeader(envelope.getBIBusHeader());
        post.setResponseAttachmentHandler(handler);
        BusHeaderHandler busHeaderHandler = new BusHeaderHandler(this);
        post.setResponseHeaderHandler( busHeaderHandler );        
        post.setSOAPAction(reqSoapAction);
        post.setFormParams(parameters);
        post.setPathInfo(pathInfo);

        String dispatcherUrl = (String)getProperty("internalDispatcher");
        connection.execute(post, dispatcherUrl+pathInfo);

        return handler.getInputStream();        
    } 
    catch(MalformedURLException e) 
    {
        if( logger != null && logger.isErrorEnabled() )
        {    		
            logger.error( "malformed url", e);
        }
        throw new DashboardException("pf.fragment.server.notargetdocument", null, e);
        
    }
    catch (SOAPFault e) 
    {    	
    	    String detail = e.getDetail();
    	    String code = ((e.getFaultCode() != null) ? e.getFaultCode().getLocalPart() : null);
    	    // A detail containing CM-REQ-4159, or a fault code of InvalidCredentials with or
    	    // without the nav: prefix, becomes an InvalidCredentialsFault. Every other fault is
    	    // logged and rethrown with its fault string as the message argument.
    	    if( (detail != null && detail.indexOf( "CM-REQ-4159" ) != -1) || "nav:InvalidCredentials".equals(code) || "InvalidCredentials".equals(code) )
    	    {    	    
                throw new InvalidCredentialsFault("pf.fragment.server.invalidcredentials", null, e);    			
    		}
    		else
    		{
                if( logger != null && logger.isErrorEnabled() )
                {
                    logger.error( "got a fault response", e);    	    		
                }         
                String msgArgs[] = { e.getFaultString() };
                throw new SOAPFaultException("pf.fragment.server.receivedfault", msgArgs, e);
    		}        
    }
    catch (IOException iox)
    {
        if( logger != null && logger.isErrorEnabled() )
        {       		
        	logger.error( "got an input/output error", iox);
        }
        String messageArgument[] = { iox.getLocalizedMessage() };
        throw new DashboardException("pf.fragment.server.receivedfault", messageArgument, iox);        
    }
    catch (XMLStreamException xse)
    {
        Location loc = xse.getLocation();
        // When the parser reports a position, the line, column and offset are passed as message
        // arguments. Without a position, the generic invalid-XML message is used instead.
        if( loc != null )
        {
            if( logger != null && logger.isErrorEnabled() )
            {                
                // log where in the stream the stax parser failed
                StringBuffer sb = new StringBuffer( "got an xml stream error" );
                sb.append(" (Line=").append(loc.getLineNumber());
                sb.append(", Column=").append(loc.getColumnNumber());
                sb.append(", Offset=").append(loc.getCharacterOffset()).append(")");
                logger.error( sb.toString(), xse );
            }
            String[] errorData = new String[] {Integer.toString(loc.getLineNumber()), Integer.toString(loc.getColumnNumber()), Integer.toString(loc.getCharacterOffset())};
            throw new DashboardException("pf.fragment.server.invalidxmldocument.details", errorData, xse);
        }
        else
        {
            throw new DashboardException("pf.fragment.server.invalidxmldocument", null, xse);
        }
    }
}



private InputStream getInternalFragmentTargetStream(String target, Parameters parameters)
throws DashboardException 
{
    // parse the target
    Parameters targetContext = parseTargetContext(TARGET_PROTOCOL_INTERNAL, target);
    String reqSoapAction = targetContext.getValue("soap-action");
    String pathInfo = targetContext.getValue("pathInfo");
    parameters.add(Parameters.parse(targetContext.getValue("query")));
    
    InputStream is = null;
    try
    {
	    // The service is looked up from the context on each call. Its LocalizableException is
	    // wrapped as notargetdocument, keeping the original as the cause.
	    InternalFragmentService ifs = (InternalFragmentService)context.getProperty("internalFragmentService");
		is = ifs.handleRequest(reqSoapAction, pathInfo, parameters, envelope.getBIBusHeader());    	
	}    
    catch(LocalizableException e)
    {
		if( logger != null && logger.isErrorEnabled() )
		{       		
			logger.error( "Error while calling the internal fragment service", e);
		}
		throw new DashboardException("pf.fragment.server.notargetdocument", null, e);    
	}

    return is;
}

/**
 * This method has been overridden so that excluded parameters can be removed
 */
protected boolean acceptParameterName(String name) 
{
    // Excluded names are rejected before the superclass gets a say.
    if( excludedParameters.contains(name) )
    {
        return false;
    }  
    return super.acceptParameterName(name); 
}

/**
 * Adapts the Parameters iterator to Enumeration, exposing only the name of each NameValuePair.
 */
private class NamesEnumerator implements Enumeration
{
    private Iterator it;

    NamesEnumerator(Parameters parameters)
    {
        it = parameters.iterator();
    }

    public Object nextElement()
    {
        return ((Parameters.NameValuePair)it.next()).getName();
    }

    public boolean hasMoreElements()
    {
        return it.hasNext();
    }
}

/**
 * Walks the item elements of the envelope's form field vars. Items without a name element are
 * skipped, and a missing value element gives a null value.
 */
private Parameters createParameters(boolean acceptAllParameters)
{
    Parameters parameters = new Parameters();
    Element formFieldsVars = this.envelope.getFormFieldVars();
    String name;
    Element anElement;
    Iterator it = formFieldsVars.elements().iterator();
    while (it.hasNext())
    {
        Element itemElement = (Element)it.next();
        anElement = itemElement.element("name");
        if (anElement == null) continue;
        name = anElement.getText();
        anElement = itemElement.element("value");
        // frag-debug is dropped unless remote debugging is enabled for this envelope.
        if (("frag-debug".equals(name)) && !DebugHelper.getInstance().isRemoteDebugEnabled(this.envelope)) continue;
        // frag-producer is passed through staticUnsign. A missing value or a DashboardException
        // replaces it with the fixed marker "+++PRODUCER_IS_INVALID+++" rather than the raw text,
        // so the name stays present either way.
        if ("frag-producer".equals(name))
        {
            String value = null;
            if (anElement != null)
            {
                try
                {
                    value = getValidationManager().staticUnsign(anElement.getText());
                }
                catch (DashboardException e) {}
            }
            parameters.add(name, (value == null) ?
                "+++PRODUCER_IS_INVALID+++" : value);
        }
        else if (acceptAllParameters || acceptParameterName(name))
        {
            parameters.add(name, anElement != null ? anElement.getText() : null);
        }
    }
    // frag-agent defaults to the request's User-Agent when the form does not supply it.
    if (parameters.getValue("frag-agent") == null &&
        this.envelope.getEnvironmentValue("HTTP_USER_AGENT") != null)
    {
        parameters.setValue("frag-agent", this.envelope.getEnvironmentValue("HTTP_USER_AGENT"));
    }
    return parameters;
}

/**
 * Each parameter is checked against the target on its own and cleared if verification throws. The
 * webContent and gateway caches are reset so their getters recompute from whatever parameters
 * remain.
 */
public void discardParameters(String target)
{
    discardParameter(target, "frag-id");
    discardParameter(target, "skin");
    webContent = null;
    discardParameter(target, "frag-webcontent");
    gateway = null;
    discardParameter(target, "frag-gateway");
}

private void discardParameter(String target, String paramName)
{
	String value = getParameter(paramName);
	if (value != null)
	{
		Parameters tempParams = new Parameters();
		tempParams.add(paramName, value);
		try
		{
			// Unknown parameters are ignored here. Because verify does nothing when validation is
			// disabled or the target has no validator, the parameter is kept in those cases.
			verify(target, tempParams, true);
		}
		catch (DashboardException e)
		{
			setParameter(paramName, null);
		}
	}
}



/**
 * Joins cookies as name=value pairs separated by "; ". A separator is added only once sb is
 * non-empty, so callers pass an empty buffer to avoid a leading separator.
 */
private static void buildCookies(StringBuffer sb, List cookies)
{
    if (cookies != null)
    {
        Iterator it = cookies.iterator();
        while (it.hasNext())
        {
            Cookie c = (Cookie)it.next();
            if (sb.length() > 0)
            {
                sb.append(';');
                sb.append(' ');
            }
            sb.append(c.getName()).append('=').append(c.getValue());
        }
    }
}

// The element parameter is an element that contains 0 or more item elements each
// of which contains name and value elements.
private static void buildCookies(List cookies, Element cookiesVars)
{
    if (cookiesVars != null)
    {
        Iterator cookiesIterator = cookiesVars.elementIterator();
        while (cookiesIterator.hasNext())
        {
            Element item = (Element)cookiesIterator.next();
            // element is an item
            
            Element nameElement = item.element("name");
            String name = nameElement.getTextTrim();
            // An earlier cookie with the same trimmed name is removed before the new one is
            // appended. Later vars therefore override earlier ones and move to the end of the
            // list.
            Iterator it = cookies.iterator();
            while (it.hasNext())
            {
                Cookie c = (Cookie)it.next();
                if (c.getName().equals(name))
                {
                    it.remove();
                    break;
                }
            }
            Element valueElement = item.element("value"); 
            Cookie cookie = new Cookie(nameElement.getText(), valueElement.getText());
            cookies.add(cookie);
        }
    }
}

/**
 * Splits on '|' and decodes each piece. For example, "a:1|b:x*20y|c" gives a=1, b="x y" and c with
 * a null value.
 */
private static Parameters parseSessionCookie(String cookieValue)
{
    Parameters params = new Parameters();
    if (cookieValue != null)
    {
        int i = cookieValue.indexOf('|');
        while (i >= 0)
        {
            String temp = cookieValue.substring(0, i);
            parseSessionValue(params, temp);
            cookieValue = cookieValue.substring(i + 1);
            i = cookieValue.indexOf('|');
        }
        parseSessionValue(params, cookieValue);
    }
    return params;
}


private static void parseSessionValue(Parameters params, String value)
{
    int p = value.indexOf(':');
    if (p > 0)
    {
        // '*' is first turned into '%' and then "%%" back into '*', before UTF-8 URL-decoding. So
        // "*20" decodes to a space and "**" to a literal '*'. A piece whose ':' is at position 0
        // is stored whole as a name.
        params.add(value.substring(0, p), EncodingUtils.urldecode(value.substring(p + 1).replace('*', '%').replaceAll("%%", "*"), "UTF-8"));
    }
    else
    {
        params.add(value, (String) null);
    }
}

private Parameters createSessionCookie()
{
    // An empty set, so getUserID and getUserName fall back to their defaults.
    return new Parameters();
}

public BIBusEnvelope getEnvelope()
{
    return this.envelope;
}

public void createCookieList(List cookies)
{
    // Request cookies are added first and set-cookie vars second, which gives set-cookies
    // precedence through the de-duplication in buildCookies.
    buildCookies(cookies, envelope.getCookieVars());
    buildCookies(cookies, envelope.getSetCookieVars());
}

public String getBusHeader()
{
    return envelope.getBIBusHeader().asXML();
}

public String getPassportID()
{
    return envelope.getPassportID();
}

public String getPassportCookie()
{
    // A non-empty set-cookie value from this exchange wins over the incoming cookie; an empty one
    // falls back to the request cookie.
    String camCookie = this.envelope.getSetCookieValue("cam_passport");
    if (camCookie != null && camCookie.length() > 0)
    {
        return camCookie;
    }
    return this.envelope.getCookieValue("cam_passport");
}

public String getUserSessionIdCookie()
{
    String userSessionIdCookie = this.envelope.getSetCookieValue("usersessionid");
    if (userSessionIdCookie != null && userSessionIdCookie.length() > 0)
    {
        return userSessionIdCookie;
    }
    return this.envelope.getCookieValue("usersessionid");
}

//
//
// Validation related methods
//
//
public void verify(String target, boolean ignoreUnknownParams)
    throws DashboardException
{
    verify(target, requestParams, ignoreUnknownParams);
}

/**
 * Does nothing when validation is disabled, the parameter set is null or empty, or no validator
 * exists for the target.
 */
public void verify(String target, Parameters parameters, boolean ignoreUnknownParams)
    throws DashboardException
{
    if (getValidationManager().isValidationEnabled() && parameters != null && parameters.size() > 0)
    {
        Validator validator = getValidationDocument(target, parameters);
        if (validator != null)
        {
            validator.verify(this, parameters, ignoreUnknownParams);
        }
    }        
}

/**
 * Returns null when validation is disabled, the target is empty or the request is a meta-only
 * directive. Otherwise the validator comes from, in order: the default page namespace, a
 * frag-validator blob, the validator cache, or a meta-only skeleton fetched from the target. Each
 * path that builds a validator compiles and stores it for the target.
 */
public Validator createValidationDocument(String target, Parameters params) throws DashboardException
{
    if (!getValidationManager().isValidationEnabled() || target == null || "".equals(target))
    {
        return null;
    }

    if ("meta-only".equals(params.getValue("frag-directive")))
    {
        return null;
    }
         
    Validator validator;
    if (getValidationManager().useDefaultValidation(target))
    {
        validator = getValidationManager().createValidatorFromNamespace(this, "urn:norbevia:fragments:validator:page", target);
        if (validator != null)
        {
            validator.compile();
        }
        setValidationDocument(target, validator);
        return validator;
    }
    else
    {
        validator = null;                    
        // check if there is validator blob on the URL given to us,
        // if so, then create and store the validator
        String fragValidator = params.getValue("frag-validator");
        if (fragValidator != null && !"".equals(fragValidator))
        {
            validator = getValidationManager().createValidatorFromValidationBlob(this, fragValidator, target);
            if (validator != null)
            {
                validator.compile();
                setValidationDocument(target, validator);
                // The blob is removed from the caller's params once used, so it is not forwarded
                // further.
                params.remove("frag-validator");
                return validator;
            }
        }
        
        String routingResolvedTarget = getRoutingInfo(target);
        
        // check cache for the validator first!
        String validatorCacheKey = getValidationManager().buildValidatorCacheKey(routingResolvedTarget, params);
        ValidatorCacheEntry validatorCacheEntry = getValidationManager().getCachedValidator(validatorCacheKey);                
        if (validatorCacheEntry != null)
        {
            if (ValidatorCacheEntry.TYPE_NO_VALIDATOR == validatorCacheEntry.cacheType)
            {
                validator = null;
            }
            else if (ValidatorCacheEntry.TYPE_DEFAULTNAMESPACE == validatorCacheEntry.cacheType)
            {
                validator = getValidationManager().createValidatorFromNamespace(this, validatorCacheEntry.validatorNS, target);
            }
            else if (ValidatorCacheEntry.TYPE_VALIDATORXML == validatorCacheEntry.cacheType)
            {
                validator = getValidationManager().createValidatorFromValidatorXML(this, validatorCacheEntry.validatorNS, validatorCacheEntry.validatorXML, target);
            }
            if (validator != null)
            {
                validator.compile();
            }
            // A no-validator entry still stores null for the target, so the cached outcome is
            // reused without another fetch.
            setValidationDocument(target, validator);
            return validator; // ok, no more stuff needs to be done
        }
        
        // not cached: ask for a skeleton (meta-only) of the target and derive the validator from it;
        // a page root uses the page namespace, a meta element supplies its own validator,
        // anything else yields no validator
        try
        {
            Parameters target_params = new Parameters();
            target_params.add("frag-directive", "meta-only");
            target_params.add("frag-id", "VAL_ID");
            
            // Check parameter names against the acceptable list
            for (Iterator it = params.iterator(); it.hasNext();)
            {
                Parameters.NameValuePair nvp = (Parameters.NameValuePair)it.next();
                String name = nvp.getName();

                // Only frag-* and path* names are forwarded, excluding frag-validator and
                // frag-state and anything acceptParameterName rejects. This means pathinfo,
                // although it starts with "path", is not sent.
                if ((name.startsWith("frag-") || name.startsWith("path")) && 
                    !"frag-validator".equals(name) &&
                    !"frag-state".equals(name) &&
                    acceptParameterName(name))
                {
                    target_params.add(name, nvp.getValues());
                }
            }
           
            InputStream inStream = getTargetStream(routingResolvedTarget, target_params);                           
            XMLStreamReader xsr = null;
            try
            {
            xsr = XMLStreamFactory.createXMLStreamReader(inStream);
            StaxUtils.moveToNextElement(xsr); // move to root
            String rootName = xsr.getLocalName();                                                           
            // A page root uses the page namespace and is cached by namespace alone. A meta element
            // fills the validator through Meta.read, and its resulting XML is cached so later
            // requests can rebuild it without fetching.
            if ("page".equals(rootName))
            {
                validator = getValidationManager().createValidatorFromNamespace(this, "urn:norbevia:fragments:validator:page", target);
                getValidationManager().putCacheValidator(validatorCacheKey, ValidatorCacheEntry.TYPE_DEFAULTNAMESPACE, "urn:norbevia:fragments:validator:page", null);
            }
            else if (StaxUtils.moveToElement("meta", xsr))
            {
                String bypassAttr = xsr.getAttributeValue("", "bypassValidation");
                // bypassValidation="true" selects the bypass namespace; any other value leaves the
                // namespace null.
                String validationNS = "true".equals(bypassAttr) ? "urn:norbevia:fragments:validator:bypass" : null;
                validator = getValidationManager().createValidatorFromNamespace(this, validationNS, target);
                Meta meta = new Meta(validator);
                meta.read(xsr);
                String validatorXML = validator.getValidatorXML();
                getValidationManager().putCacheValidator(validatorCacheKey, ValidatorCacheEntry.TYPE_VALIDATORXML, validationNS, validatorXML);
            }
            else
            {
                getValidationManager().putCacheValidator(validatorCacheKey, ValidatorCacheEntry.TYPE_NO_VALIDATOR, null, null);
            }

            if (validator != null)
            {
                validator.compile();
            }
            setValidationDocument(target, validator);
            }
            finally
            {
                // The reader and the stream are closed separately, since closing the reader is not
                // relied on to close the underlying stream.
                if (xsr != null)
                {
                    try { xsr.close(); } catch (XMLStreamException ce) {}
                }
                if (inStream != null)
                {
                    try { inStream.close(); } catch (IOException ce) {}
                }
            }
        }
        catch (XMLStreamException e)
        {
            if( logger != null && logger.isErrorEnabled() )
            {
                logger.error( "Error attempting to retrieve the target validator " + e.getMessage());                
            }
            throw new DashboardException("pf.fragment.validation.metaretrievalerror", e);
        }
        return validator;
    }                
}

/**
 * Wraps a single pair, signs it in place and returns its value, which may have been rewritten by
 * the validator.
 */
public String sign(String target, String name, String value)
    throws DashboardException
{
    Parameters params = new Parameters();
    params.add(name, value);

    sign(target, params);

    return params.getValue(name);
}

public void sign(String target, Parameters inParams)
    throws DashboardException
{
    if (getValidationManager().isValidationEnabled())
    {
        // The validator is looked up with requestParams, not with the parameters being signed.
        Validator validator = getValidationDocument(target, requestParams);
        if (validator != null)
        {
            validator.sign(inParams);
        }
    }
}

public String unsign(String target, String name, String value)
    throws DashboardException
{
    if (getValidationManager().isValidationEnabled())
    {
        // Returns the value unchanged when validation is disabled or no validator exists for the
        // target.
        Validator validator = getValidationDocument(target, requestParams);
        if (validator != null)
        {
            return validator.unsign(name, value);
        }
    }

    return value;
}

/**
 * Any Throwable, including one from message lookup, is swallowed and null is returned. When
 * secureError returns an id, the localized message takes it as its argument; otherwise the no-id
 * message is used.
 */
public String secureLogError(String error)
{
    String securedErrorMsg = null;
    
    try
    {
        securedErrorMsg = CAFLibrary.secureError(error, this.getEnvelope());

        if( securedErrorMsg != null )
        {
            securedErrorMsg = MessagesManager.getInstance().getMessage(this.getProductLocale(), "pf.common.securelog.errormsg", new String[]{securedErrorMsg});
        }
        else
        {
            securedErrorMsg = MessagesManager.getInstance().getMessage(this.getProductLocale(), "pf.common.securelog.errormsg.noid");
        }
    }
    catch(Throwable t){}
    
    return securedErrorMsg;
}

protected void copyParameter(String name, Parameters parameters)
{
    // Copies the values and flag of the first pair with that name only. Nothing is added when the
    // name is absent.
    for (Iterator it =requestParams.iterator(); it.hasNext();)
    {
        Parameters.NameValuePair nvp = (Parameters.NameValuePair)it.next();
        if (nvp.getName().equals(name))
        {
            parameters.add(name, nvp.getValues()).setFlag(nvp.getFlag());
            break;
        }
    }
}

public String getControllerAgent()
    {
        return envelope.getEnvironmentValue("X-Controller-Agent");
    }

public void addSetCookie(String name, String value)
{
    if (setCookieMap == null)
    {
        setCookieMap = new HashMap<String,String>();
    }
    // A later value for the same name replaces the earlier one.
    setCookieMap.put(name, value);
}

public Map<String,String> getSetCookieList()
{
    if (setCookieMap == null)
    {
        // Returns an immutable empty map when nothing has been set. Otherwise it returns the live
        // map itself, so callers see later additions.
        return Collections.emptyMap();
    }
    else
    {
        return setCookieMap;
    }
}

public String getSessionParameter(String name)
{
    return sessionParams.getValue(name);
}

/**
 * Reads set-cookie name and value pairs out of a bus response header and records each one on the
 * given environment.
 */
public static class BusHeaderHandler implements IXMLHandler
{
    private Environment env;
    
    public BusHeaderHandler(Environment env)
    {
        this.env = env;
    }
    
    /**
     * Index 0 matches an item name and index 1 an item value; handle switches on these positions.
     */
    static String[] PATHARRAY = { "/Header/biBusHeader/hdrSession/setCookieVars/item/name", "/Header/biBusHeader/hdrSession/setCookieVars/item/value" };
    
    public void handle(XMLStreamReader reader) throws XMLStreamException
    {
        PathIterator pathIt = new PathIterator(reader, PATHARRAY);        
        int path;
        String name = null;
        String value = null;        
        while( (path = pathIt.moveToNextPath()) != -1)
        {            
            switch(path)
            {
                case 0:
                    name = pathIt.getElementText();                    
                    break;
                case 1:
                    // A value that arrives before any name is ignored. For example, the sequence
                    // name A, value 1, name B, value 2 records A=1 and then B=2.
                    if( name != null )
                    {
                        value = pathIt.getElementText();
                        env.addSetCookie(name, value);
                    }
                    break;
            }
        }
    }
}
}
