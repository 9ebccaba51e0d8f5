package com.norbevia.portal.fragment.wsrp;

import com.norbevia.portal.fragment.server.document.DashboardDocument;
import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.utils.RandomGUID;
import com.norbevia.portal.utils.UnmodifiableParameters;
import com.norbevia.portal.utils.WSRPParamUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * A class that obtains and exposes portlet request information.
 *
 */
class WSRPRequestHelper
{
	/**
	 * Shared by all instances and unmodifiable, so callers cannot change the empty result.
	 */
	private static final Parameters EMPTY_PARAMETERS = new UnmodifiableParameters(new Parameters());
		
	private Parameters  interactions;
	private String portletHandle;
	private String portletState;
	private String portletInstanceKey;
	private String portletSessionID;
	private String registrationHandle;
	private String namespacePrefix;
	private List    locales;
	private String  mode;
	private String  windowState;
	private String  userAgent;
	private String  webContentURL;
	private String  gatewayURL;
	private String  navigationalState;
	private String  portalAgent;
	private List    events;

	/**
	 * Initialize the class. 
	 * 
	 * @param wsrpOp WSRP operation request.
	 */
	public WSRPRequestHelper(Element wsrpOp) throws BridgeException
	{
		initialize(wsrpOp);
	}
	
	private void initialize(Element wsrpOp) throws BridgeException
	{
		// These prefixes must be bound before any XPath call below, or the wsrp, cps and cpsext
		// steps would not resolve.
		wsrpOp.addNamespace("wsrp", "urn:oasis:names:tc:wsrp:v1:types");
		wsrpOp.addNamespace("cps", "http://developer.norbevia.com/schemas/cps/asm/objects/1/");
		wsrpOp.addNamespace("cpsext", "http://developer.norbevia.com/schemas/cps/wsrp/extensions/1/");

		
		portletHandle = wsrpOp.valueOf("./wsrp:portletContext/wsrp:portletHandle");
		// Must run after portletHandle is read, because the unencoded-state branch stores the
		// handle.
		readPortletState(wsrpOp);
		portletInstanceKey = wsrpOp.valueOf("./wsrp:runtimeContext/wsrp:portletInstanceKey");
		portletSessionID = wsrpOp.valueOf("./wsrp:runtimeContext/wsrp:sessionID");
		namespacePrefix = wsrpOp.valueOf("./wsrp:runtimeContext/wsrp:namespacePrefix");
		locales = wsrpOp.selectNodes("./wsrp:markupParams/wsrp:locales");
		
		// Retrieve display mode
		mode = WSRPParamUtils.fragmentModeFromWSRP(wsrpOp.valueOf("./wsrp:markupParams/wsrp:mode"));
		// Retrieve window state
		windowState = WSRPParamUtils.fragmentWindowStateFromWSRP(wsrpOp.valueOf("./wsrp:markupParams/wsrp:windowState"));
		// Retrieve user agent
		userAgent = wsrpOp.valueOf("./wsrp:markupParams/wsrp:clientData/wsrp:userAgent");
		
		// Retrieve webcontentURL
		Element webContentParam = (Element)wsrpOp.selectSingleNode("./wsrp:markupParams/wsrp:extensions/cps:portalContext/cps:param[@name='webContentURL']"); 
		if (webContentParam != null)
		{
			webContentURL = webContentParam.getTextTrim();
		}
		else
		{
			// Unlike the other fields, this one is null when the parameter is missing, not the
			// empty string from valueOf.
			webContentURL = null;
		}
		
		gatewayURL = wsrpOp.valueOf("./wsrp:markupParams/wsrp:extensions/cps:portalContext/cps:param[@name='gatewayURL']");
		portalAgent = wsrpOp.valueOf("./wsrp:markupParams/wsrp:extensions/cps:portalContext/cps:portalAgent");		
		navigationalState = wsrpOp.valueOf("./wsrp:markupParams/wsrp:navigationalState");

		// Extract the registration handle
        registrationHandle = wsrpOp.valueOf("./wsrp:registrationContext/wsrp:registrationHandle");
        
		// Extract the interaction parameters        
		List formParams = wsrpOp.selectNodes("./wsrp:interactionParams/wsrp:formParameters");

		Iterator iterator = formParams.iterator();
		
		// interactions stays null when there are no form parameters. The getter then returns the
		// shared empty set.
		if (iterator.hasNext())
		{
			interactions = new Parameters();
			Element e;
						
			while (iterator.hasNext())
			{
				e = (Element)iterator.next();
				interactions.add(e.valueOf("@name"), e.valueOf("./wsrp:value"));
			}
		}
		
		
		// Get the events from the request
		List eventExtensions = wsrpOp.selectNodes("./wsrp:markupParams/wsrp:extensions/cpsext:events/cpsext:event");
		iterator = eventExtensions.iterator();

		// events stays null when the request has no events, so getEventsList may return null.
		if(iterator.hasNext())
		{
			events = new ArrayList();
			Element event;

			while(iterator.hasNext())
			{
				event = (Element)iterator.next();
				events.add(event.getText());
			}
		}		
	}

	private void readPortletState(Element wsrpOp) throws BridgeException
	{
		portletState = wsrpOp.valueOf("./wsrp:portletContext/wsrp:portletState");
		
		// An empty or missing state is kept unchanged and not packed.
		if (portletState != null && portletState.length() > 0)
		{
			Parameters customs = DashboardDocument.decodeCustoms(portletState);
			// A non-null decode means the state is already encoded customs. Each named externalRef
			// then overrides the custom of that name.
			if (customs != null)
			{
				List extensionExternalRefs = wsrpOp.selectNodes("./wsrp:portletContext/wsrp:extensions/cpsext:state/cpsext:externalRef");
				customs = DashboardDocument.decodeCustoms(portletState);

				// The state is re-encoded only when at least one externalRef is present. Otherwise
				// the incoming string is kept as it is.
				if (extensionExternalRefs != null && extensionExternalRefs.size() > 0)
				{
					Element externalRef;
					Iterator it = extensionExternalRefs.iterator();
					String name;
					while (it.hasNext())
					{
						externalRef = (Element)it.next();
						name = externalRef.attributeValue("name");
						// Refs without a name attribute are ignored.
						if (name != null)
						{
							customs.setValue(name, externalRef.getTextTrim());
						}
					}
					portletState = DashboardDocument.encodeCustoms(customs);
				}
			}
			else
			{
				// We got a state from WSRP that is not URL encoded
				// so it is a portlet state, let's pack it in.
				customs = new Parameters();
				// A raw WSRP state is wrapped together with its handle, so later code always
				// receives encoded customs.
				customs.add("wsrp_portlet_context", portletState);
				customs.add("wsrp_portlet_handle", portletHandle);
				Element externalRefElem = (Element)wsrpOp.selectSingleNode("./wsrp:portletContext/wsrp:extensions/cpsext:state");
				if (externalRefElem != null)
				{
					try
					{
						// The extension element is kept as its XML text, UTF-8 encoded and then
						// base64 encoded.
						customs.add("wsrp_portlet_state_extension.xml", EncodingUtils.base64encode(externalRefElem.asXML().getBytes("UTF-8"), true));
					}
					catch (UnsupportedEncodingException e)
					{
						throw new BridgeException("pf.fragment.bridge.executionfailed", e);
					}					
				}
				portletState = DashboardDocument.encodeCustoms(customs);
			}
		}
	}
	
	/**
	 * Obtain the encoded portlet state value.
	 * @return The portlet state.
	 */		
	public String getPortletState()
	{
		return portletState;
	}
	
	/**
	 * Get the WSRP interaction parameters.
	 * @return parameters The WSRP interaction params
	 */	
	public Parameters getWSRPInteractionParams()
	{
		return (interactions != null)? interactions : EMPTY_PARAMETERS;
	}

	/**
	 * Get all events that have been set by the request
	 * @return events the wsrp events that were set in this request
	 */
	public List getEventsList()
	{
		return events;
	}	

	/**
	 * Obtain the gateway URL.
	 * @return The gateway URL.
	 */		
	public String getGatewayURL()
	{
		return gatewayURL;
	}

	/**
	 * Obtain the locales.
	 * @return The locales.
	 */		
	public List getLocales()
	{
		return locales;
	}
	
	/**
	 * Obtain the mode.
	 * @return The mode.
	 */		
	public String getMode()
	{
		return mode;
	}

	/**
	 * Obtain the namespace prefix.
	 * @return The namespace prefix.
	 */		
	public String getNamespacePrefix()
	{
		return namespacePrefix;
	}
	
	/**
	 * Obtain the navigational state.
	 * @return The navigational state.
	 */		
	public String getNavigationaState()
	{
		return navigationalState;
	}	

	/**
	 * Obtain the portletHandle.
	 * @return The portlet handle.
	 */		
	public String getPortletHandle()
	{
		return portletHandle;
	}
	
	/**
	 * Obtain the portlet instance key.
	 * @return The portlet instance key.
	 */				
	public String getPortletInstanceKey()
	{
		return portletInstanceKey;
	}
	
	/**
	 * Obtain the registration handle.
	 * @return The registration handle.
	 */				
	public String getRegistrationHandle()
	{
		return registrationHandle;
	}
	
	/**
	 * Obtain the portlet session ID.
	 * @return The portlet session ID.
	 */					
	public String getPortletSessionID()
	{
		// Generated on first call and cached, so later calls on this helper return the same id.
		if ((portletSessionID == null) || ("".equals(portletSessionID)))
		{
			 // Generate a session id if there was none in the request.
			 portletSessionID = new RandomGUID(true).toString();
		}
		return portletSessionID;
	}

	/**
	 * Obtain the user agent.
	 * @return The user agent.
	 */							
	public String getUserAgent()
	{
		return userAgent;
	}

	/**
	 * Obtain the web content URL.
	 * @return the web content URL.
	 */							
	public String getWebContentURL()
	{
		return webContentURL;
	}
	
	/**
	 * Obtain the window state.
	 * @return the window state.
	 */							
	public String getWindowState()
	{
		return windowState;
	}

	public String getPortalAgent() 
	{
		return portalAgent;
	}
	
	public boolean isCallerFragmentServer()
	{
		// Exact, case-sensitive match. A missing portal agent gives false.
		return "norbeviaFragmentServer".equals(getPortalAgent());

	}
}
