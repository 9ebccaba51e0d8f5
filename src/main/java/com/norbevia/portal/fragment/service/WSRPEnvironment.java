package com.norbevia.portal.fragment.service;

import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.autoregistration.FragmentProducer;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.fragment.validation.Validator;
import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.utils.IContext;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.utils.web.WebUtils;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The wsrp request
 */
public class WSRPEnvironment extends ServiceEnvironment
{  
	private static final String BRIDGE_FRAGMENT_ID_PARAM = "bridge-fid";
    public static final String RESOURCE_PATH_INFO = "/wsrp/fragments/resource";
    private static final String REDIRECT_PATH_INFO = RESOURCE_PATH_INFO + "/redirect";
    
    private String redirectURI;
    private String applicationGateway;
    private String gatewayOverride;
    private String webContentOverride;
    private boolean isSubFragmentParamsModified;
    private ServiceLogger logger;
    private List events;
    private String target;
    private String sessionId;
    private boolean isSoapRequest;

	public WSRPEnvironment(MessageContext mc, IContext context, ServiceLogger logger, boolean isSoapRequest)
	{
		super(mc, context, logger);
		this.logger = logger != null ? logger.cloneForClass(WSRPEnvironment.class) : null;
		this.isSoapRequest = isSoapRequest;
		
		// SOAP requests start with empty parameters, and their session id and overrides stay null.
		if (isSoapRequest)
		{
			//It's a SOAP request
			requestParams = new Parameters();
		}
		else
		{
			initializeEnvForHttpRequest();
		}
		
		isSubFragmentParamsModified = false;
	}

	private void initializeEnvForHttpRequest ()
	{
		// The bridge parameters are taken out of requestParams, so they are not passed on as
		// ordinary fragment parameters.
		sessionId = getParameter(BRIDGE_FRAGMENT_ID_PARAM);
		if (sessionId != null)
		{
		    requestParams.remove(BRIDGE_FRAGMENT_ID_PARAM);
		}
		    
		// The override arrives signed. A value whose signature fails verification is discarded,
		// and the parameter is still removed.
		gatewayOverride = getParameter("bridge-gatewayURL");
		if (gatewayOverride != null)
		{
			try
			{
				// unsign the parameter
				gatewayOverride = getValidationManager().staticUnsign(gatewayOverride);
			}
			catch (DashboardException e)
			{
				// the signature could not be verified, so the override is dropped
				gatewayOverride = null;
			}
		    requestParams.remove("bridge-gatewayURL");
		}
		    
		webContentOverride = getParameter("bridge-webContentURL");
		if (webContentOverride != null) 
		{
			try
			{
				// unsign the parameter
				webContentOverride = getValidationManager().staticUnsign(webContentOverride);
			}
			catch (DashboardException e)
			{
				// the signature could not be verified, so the override is dropped
				webContentOverride = null;
			}
		    requestParams.remove("bridge-webContentURL");
		}
	}
	
	public boolean isSoapRequest ()
	{
		return isSoapRequest;
	}
    
    /**
     * Gets the session id.
     *
     */
    public String getSessionId()
    {
        return sessionId;
    }
    
    public void addSubFragmentParam(String fragmentID, String name, String value)
    {
        isSubFragmentParamsModified = true;
        Parameters parameters = getParametersForSubFragment(fragmentID);
        if(parameters == null)
            parameters = createSubFragmentParameters(fragmentID);
		parameters.add(name, value);
    }
    /**
     * Every existing frag-sub value is replaced with one serialized entry per sub-fragment. The
     * modified flag is cleared even when there is no map.
     */
    private void saveSubfragmentParams()
	{
    	if (subFragmentParameters != null)
    	{
    		requestParams.remove("frag-sub");
    		Iterator it = subFragmentParameters.values().iterator();
    		while (it.hasNext())
    		{
    			Parameters p = (Parameters) it.next();
    			addParameter("frag-sub", p.toString());
    		}
    	}
    	isSubFragmentParamsModified = false;
	}
    
    // Creates a producer fragment for the given path, or null if no engine is available
    public FragmentProducer createProducerFragment(String handle)
    {
        PogoEngine engine = (PogoEngine)context.getProperty("popoEngine");
        if (engine != null && engine.getContext() != null)
        {
         return new FragmentProducer(engine.getContext(), handle, logger);
        }
        return null;
    }
    
	public void setWebContentOverride(String webContent) {
		this.webContentOverride = webContent; 
	}
	
    public String getWebContentOverride() {
    	return webContentOverride;
    }

	public void setGatewayOverride(String gateway) {
		this.gatewayOverride = gateway;
	}
	
    public String getGatewayOverride() {
    	return gatewayOverride;
    }
	
	public void addParameter(String key, String value)
	{
		requestParams.add(key, value);
	}
	
	public void addParameters(String key, String values[])
	{
		requestParams.add(key, values);
	}
	
	public void setParameter(String key, String value)
	{
		requestParams.setValue(key, value);
	}

	public Parameters createParameters()
	{
		// Pending sub-fragment changes must be written into requestParams before the base class
		// builds from them.
		if(isSubFragmentParamsModified)
			saveSubfragmentParams();
		return super.createParameters();
	}
	
	public void setTarget(String target)
	{
		this.target = target;
	}
	
	/**
	 * The target is computed once and cached. For example, path_info
	 * "/wsrp/fragments/resource/abc" gives "/abc". Any other path gives "". Calling
	 * setTarget(null) forces it to be derived again.
	 */
	public String getTarget()
	{
		if(target == null)
		{
			String pathInfo = (String)mc.getProperty("path_info");
			if(pathInfo != null && pathInfo.startsWith(RESOURCE_PATH_INFO))
				target = pathInfo.substring("/wsrp/fragments/resource".length());
			
			if(target == null)
				target = "";
		}
		return target;
	}
	
	public String getRedirectURL() {
		if ((redirectURI == null) || redirectURI.length() == 0)
			redirectURI = getGatewayURI() + REDIRECT_PATH_INFO;
		return redirectURI;
	}
	
	public String getApplicationGatewayURI() {
		if ((applicationGateway == null) || applicationGateway.length() == 0)
			applicationGateway = getGatewayURI() + RESOURCE_PATH_INFO;
		return applicationGateway;
	} 
	
	/**
	 * An override wins only when it is non-empty. Otherwise the norbevia agents use the base
	 * gateway, and every other agent uses the "gateway" property.
	 */
	public String getGatewayURI()
	{
		if((gatewayOverride != null) && (gatewayOverride.length() > 0))
			return gatewayOverride;
		
	    String portalAgent = getParameter("frag-portalAgent");
        if(portalAgent != null && (portalAgent.equals("norbevia") || portalAgent.equals("norbeviaFragmentServer")))
        	return super.getGatewayURI();
        else return (String) getProperty("gateway");
	} 
	
	// Builds the WSDL URI from the server name, port and script name of the request
	public String getWsdlURI(String path)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("http://").append(envelope.getEnvironmentValue("SERVER_NAME"));
		String port = envelope. getEnvironmentValue("SERVER_PORT");
		if(port != null && !"".equals(port))
			sb.append(':').append(port);
		sb.append(envelope.getEnvironmentValue("SCRIPT_NAME"));
		sb.append(path);
		return sb.toString();
	}
	
	public String getWebContent()
	{
		// Any non-null override is returned, even an empty one.
		if(webContentOverride != null)
			return webContentOverride;
		
	    String portalAgent = getParameter("frag-portalAgent");
        if(portalAgent != null && (portalAgent.equals("norbevia") || portalAgent.equals("norbeviaFragmentServer")))
        	return super.getWebContent();
        else return WebUtils.getAbsoluteURI(super.getWebContent(), (String) getProperty("gateway"));
	}
	
	public String getBusHeaderString()
	{
		return envelope.getBIBusHeader().asXML();
	}
	
	public String getPathInfo()
	{
		return (String)mc.getProperty("path_info");
	}

	public void patchUserAgent(String userAgent) 
	{
		envelope.setEnvironment("HTTP_USER_AGENT", userAgent);
	}
	
	// Return the producerXML endPoint for this producer fragment, or null if not set
	public String getProducerXMLEndPoint()
	{
		String endpoint = null;
		String producerxml = WebUtils.getPathInfoParameter(getPathInfo(), "producerxml", '/');
		if (producerxml != null)
		{
			// The producerxml path segment is web64-encoded. Its bytes are read as UTF-8, which
			// every Java platform supports.
			byte[] producerXMLBytes = EncodingUtils.web64decode(producerxml, true);
			try
			{
				endpoint = new String(producerXMLBytes,"UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				// This does not happen, so ignore it
			}
		}
		return endpoint;
	}
	
	// Return the handle of this producer, or the empty string if no handle is set
	public String getProducerHandle()
	{
		String handle = WebUtils.getPathInfoParameter(getPathInfo(), "handle", '/');
		if (handle != null)
			return handle;
		else
			return "";
	}
	
	public boolean isGenericEdit()
	{
		String pathInfo = getPathInfo();
		// Accept either the edit parameter ending in ':' or the editmode parameter ending in '/'
		return "generic".equals(WebUtils.getPathInfoParameter(pathInfo, "edit", ':')) ||
		       "generic".equals(WebUtils.getPathInfoParameter(pathInfo, "editmode", '/'));
    }

	/**
	 * Each event goes into the request parameters and into every loaded sub-fragment. The list is
	 * kept so that sub-fragments created later also receive the events.
	 */
	public void setEvents(List eventsList)
	{
		events = eventsList;
        if(events != null)
        {
            Iterator it = events.iterator();
            while (it.hasNext())
            {
				String value = (String) it.next();
				addParameter("frag-event", value);

				Map subFragmentParams = getLoadedSubFragmentParameters();
				Set keys = subFragmentParams.keySet();
				Iterator keysIt = keys.iterator();
				while (keysIt.hasNext())
				{
					addSubFragmentParam((String)keysIt.next(), "frag-event", value);
				}
			}
		}
	}

	public Parameters getParametersForSubFragment(String subFragmentId)
	{
		// This never returns null. A missing entry is created with its frag-id and the current
		// events, then registered.
		Parameters p = super.getParametersForSubFragment(subFragmentId);
		if (p == null)
			p = createSubFragmentParameters(subFragmentId);
		return p;
	}

	private Parameters createSubFragmentParameters(String subFragmentId)
	{
		Parameters p = new Parameters();
		p.setValue("frag-id", subFragmentId);
		if(events != null)
		{
			Iterator it = events.iterator();
			while (it.hasNext())
				p.add("frag-event", (String) it.next());
		}
		getLoadedSubFragmentParameters().put(subFragmentId, p);
		return p;
	}
	
	private Map getLoadedSubFragmentParameters()
	{
		// The map is loaded on first use, so callers may rely on it being non-null afterwards.
		if ( subFragmentParameters == null )
		{
			loadsubFragmentParameters();
		}
		return subFragmentParameters;
	}

	/**
	 * Is the parameterName a parameter name for the current fragment?
	 * @param parameterName name of the parameter to check.
	 * @return true - parameter found in the fragment. false could be either the fragment does
	 * not support that parameter or there is not enough information to determined whether the parameter
	 * is defined on this fragment.
	 */
	private boolean isFragmentParameter(String parameterName) throws DashboardException
	{
		Validator validator = getValidationDocument(getTarget(), requestParams);
		// This returns false when the target has no validation document.
		return (validator != null) && validator.isParameter(parameterName);
	}
	
	
	/**
	 * Copy the webcontent override and gateway override, signed, into the request parameters
	 * as bridge-webContentURL and bridge-gatewayURL when the current fragment defines those parameters.
	 */
	public void copyGatewayAndWebcontentOverrideToEnvParams() throws DashboardException
	{
		if (webContentOverride != null && isFragmentParameter("bridge-webContentURL"))
		{
			// Overrides are signed again here, matching the unsigning done when the request was
			// read.
			requestParams.add("bridge-webContentURL", getValidationManager().staticSign(webContentOverride));
		}
		if (gatewayOverride != null && isFragmentParameter("bridge-gatewayURL"))
		{
			requestParams.add("bridge-gatewayURL", getValidationManager().staticSign(gatewayOverride));
		}
	}
}
