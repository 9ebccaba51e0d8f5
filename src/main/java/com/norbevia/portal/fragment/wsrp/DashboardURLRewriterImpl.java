package com.norbevia.portal.fragment.wsrp;

import com.norbevia.portal.fragment.server.rewriters.URLRewriteException;
import com.norbevia.portal.fragment.service.WSRPEnvironment;
import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.xml.stream.XMLTransactionalStreamWriter;

import java.util.Iterator;

import javax.xml.stream.XMLStreamException;

/**
 * URL rewriter used for the WSRP environment.
 */
public class DashboardURLRewriterImpl extends com.norbevia.portal.fragment.server.DashboardURLRewriterImpl
{
	private WSRPEnvironment env;
	
	@Override
	protected void rewriteGatewayURLType(String urlType, Parameters urlParams, XMLTransactionalStreamWriter result) throws URLRewriteException 
	{
		
		// The norbevia portal agents keep the base class URL format.
		if( isNorbeviaAgent() ) {
			super.rewriteGatewayURLType(urlType, urlParams, result);
			return;
		}
		
		// Rebuild the gateway url with its query string, then write it either
		// as a proxy url or through the redirect url.
		StringBuffer buffer = new StringBuffer();
		buffer.append(gateway);
		
    	// Removed so it does not show up in the rebuilt query string. This modifies the caller's
    	// Parameters.
    	urlParams.remove("frag-urlType");

		if( urlParams.size() > 0 )
		{
			Iterator it = urlParams.iterator();
	        boolean firstParam = true;
	        while( it.hasNext() )
	        {
	            Parameters.NameValuePair nvp = (Parameters.NameValuePair) it.next();
	            String[] values = nvp.getValues();
	            
	            // put back in the url encoded form
	            for( int i = 0; i < values.length; i++ )
	            {
	                // Each value repeats the name. For example, a with values 1 and 2, plus b=3,
	                // gives gateway?a=1&a=2&b=3.
	                if( firstParam )
	                {
	                    buffer.append("?");
	                    firstParam = false;
	                }
	                else
	                {
	                    buffer.append("&");
	                }
	                buffer.append(nvp.getName());
	                buffer.append("=");
	                buffer.append(values[i]);
	            }
	        }
		}
		try
		{
			//if we're passing a proxy request, we'll write out the url differently
			if( "gatewayproxy".equals(urlType) ) {
				writeProxyUrl(result, buffer.toString());
			} 
			else {
				
				// The whole gateway URL is encoded into the url parameter of the redirect URL,
				// together with the passport and both locales.
				result.writeCharacters(env.getRedirectURL());
				result.writeCharacters("?url=");
				result.writeCharacters(EncodingUtils.urlencode(buffer.toString(), "UTF-8", false));
				result.writeCharacters("&m_passportID=");
				result.writeCharacters(EncodingUtils.urlencode(env.getPassportCookie(), "UTF-8", false));
				result.writeCharacters("&m_contentLocale=");
				result.writeCharacters(EncodingUtils.urlencode(env.getContentLocale(), "UTF-8", false));
				result.writeCharacters("&m_productLocale=");
				result.writeCharacters(EncodingUtils.urlencode(env.getProductLocale(), "UTF-8", false));
			}
		}
		catch (XMLStreamException e)
		{
			throw new URLRewriteException("pf.fragment.server.rewritefailed", null, e);
		}
		
	}
	
 
	/**
	 * Writes out a url to a proxy service.
	 */
	private void writeProxyUrl(XMLTransactionalStreamWriter result, String url) throws XMLStreamException
	{
		// The URL is wrapped in wsrp_rewrite tokens as a resource URL, with the target
		// URL-encoded.
		result.writeCharacters("wsrp_rewrite?wsrp-urlType=resource&wsrp-url="
				+ EncodingUtils.urlencode(url, "UTF-8", false) + "/wsrp_rewrite");
	}

	@Override
	protected void rewriteResourceURLType(String urlResource, XMLTransactionalStreamWriter result, boolean isProxy) throws URLRewriteException 
	{
		// If we are either running in the controller scenario
		// or rendering against the norbevia fragment
		if( isNorbeviaAgent() ) {
			super.rewriteResourceURLType(urlResource, result, isProxy);
			return;
		}
		
		try
		{
			StringBuilder buffer = new StringBuilder();
			if (urlResource.startsWith( "http://") || urlResource.startsWith( "https://")) {
				buffer.append(appGateway);	
				
				// absolute resources go through the application gateway
				buffer.append("?");
				buffer.append("frag-resource");
				buffer.append("=");
				buffer.append(EncodingUtils.urlencode(urlResource, "UTF-8", true));					
			} else {
				buffer.append(webContent);
				// A missing leading slash is added, for example "img/a.gif" becomes webContent +
				// "/img/a.gif". An empty resource yields webContent alone.
				if (urlResource.length() > 0 && urlResource.charAt(0) != '/')
				{
					buffer.append("/");
				}
				buffer.append(urlResource);			
			}
			
			//if we're passing a proxy request, we'll write out the url differently
			if( isProxy ) {
				writeProxyUrl(result, buffer.toString());
			} 
			else {
				result.writeCharacters(buffer.toString());
			}
			

		}
		catch (XMLStreamException e)
		{
			throw new URLRewriteException("pf.fragment.server.rewritefailed", null, e);
		}
	}

	/**
	 * Reads frag-portalAgent from the request environment. Only "norbevia" and
	 * "norbeviaFragmentServer" match.
	 */
	private boolean isNorbeviaAgent() {
		String portalAgent = env.getParameter("frag-portalAgent");
		return ("norbevia".equals(portalAgent) || "norbeviaFragmentServer".equals(portalAgent));
	}
	
	public DashboardURLRewriterImpl(String uniqueID, WSRPEnvironment env) 
	{
		// gateway, appGateway and webContent used by the rewrite methods come from env here.
		super(uniqueID, env.getGatewayURI(), env.getApplicationGatewayURI(), env.getWebContent());
		this.env = env;
	}
	

}
