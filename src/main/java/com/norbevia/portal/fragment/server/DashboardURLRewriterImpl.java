/*
 * Rewrites the fragment URLs met in output markup and writes the client script that starts the
 * fragment's browser controller. generateURL reads the frag-* parameters and handles the first
 * case that matches. A resource is sent through the app gateway or the web-content path. A
 * subfragment reserves an internal output buffer and records it in a map. A sign name writes one
 * signed value. Gateway types write a gateway query. Any other link becomes a generated JavaScript
 * fetch function, collected in a script buffer that callers read with getAdditionalScripts and
 * clear with resetScripts. writeControllerScripts then writes a script element that passes a JSON
 * configuration to the controller.
 */
package com.norbevia.portal.fragment.server;

import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.meta.Info;
import com.norbevia.portal.fragment.meta.Meta;
import com.norbevia.portal.fragment.meta.MetaProperty;
import com.norbevia.portal.fragment.server.document.DashboardDocument;
import com.norbevia.portal.fragment.server.rewriters.IDashboardURLRewriter;
import com.norbevia.portal.fragment.server.rewriters.URLRewriteException;
import com.norbevia.portal.fragment.validation.Validator;
import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.utils.JSONObject;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.xml.stream.XMLTransactionalStreamWriter;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class DashboardURLRewriterImpl implements IDashboardURLRewriter {
	/**
	 * Placeholder text that generateURL removes from frag-id values before they are used as map
	 * keys.
	 */
	private static final String _THIS_ = "_THIS_";
	/**
	 * Prefix for each generated fetch function name and the name of the client-side controller
	 * variable.
	 */
	private String uniqueID;
	protected String appGateway;
	protected String gateway;
	protected String webContent;
	/**
	 * Holds the fetch function definitions from generateURL until resetScripts replaces it with an
	 * empty buffer.
	 */
	private StringBuffer scripts;	
	/**
	 * Suffix for fetch function names. resetScripts does not reset it, so names stay distinct for
	 * the life of the instance.
	 */
	private int counter;
	/**
	 * Created on the first subfragment and null until then. It mixes two kinds of entry:
	 * subfragment name to cleaned frag-id, and frag-id (or the name when there is no frag-id) to
	 * an Integer buffer identifier.
	 */
	private Map subfragments;
	/**
	 * Set through setValidationDocument. While it is null, generateURL writes sign values and link
	 * parameters unsigned.
	 */
	private Validator validator;
	
	public DashboardURLRewriterImpl( String uniqueID, String gateway, String appGateway, String webContent ) {
		this.uniqueID = uniqueID;
		this.webContent = webContent;
		scripts = new StringBuffer();
		subfragments = null;
		validator = null;
		this.appGateway = appGateway;
		this.gateway = gateway;
	}

	/**
	 * The tests run in order: frag-resource, then frag-subfragment, then frag-signname, then a
	 * gateway frag-urlType. Only the first that matches is handled, and everything else falls to
	 * the JavaScript fetch case.
	 */
	public void generateURL( Parameters urlParams, XMLTransactionalStreamWriter result ) throws URLRewriteException {
		String urlEncodedResource = urlParams.getValue( "frag-resource" );
		String urlType = urlParams.getValue( "frag-urlType" );
		
		if ( urlEncodedResource != null ) {
			// The resource is URL-decoded as UTF-8 before rewriting. The proxy flag is true only
			// when frag-urlType is exactly "resourceproxy".
			rewriteResourceURLType( EncodingUtils.urldecode( urlEncodedResource, "UTF-8"), result, "resourceproxy".equals( urlType ) );
		} else {			
			String subfragment = urlParams.getValue( "frag-subfragment" );
			
			if (subfragment != null) {
				try {
					result.flush();
					// This buffer's identifier is the value stored in subfragments for the
					// fragment.
					int identifier = result.getInternalBuffers().createBuffer( 4096 );
					if (subfragments == null) {
						subfragments = new HashMap();
					}

					String fragID = urlParams.getValue( "frag-id" );
					if (fragID == null) {
						// Fallback for a name split from an HTML-escaped "&amp;" query, which
						// arrives as "amp;frag-id".
						fragID = urlParams.getValue( "amp;frag-id" );
					}
					if (fragID != null) {
						// strip every occurrence of the _THIS_ placeholder
						int i = fragID.indexOf(_THIS_);
				        // Each pass searches again from the start, so "a_THIS_b_THIS_" becomes
				        // "ab" and "_THIS_frag1" becomes "frag1".
				        while (i != -1)
				        {
				        	fragID = fragID.substring(0, i) + fragID.substring(i + _THIS_.length());
				            i = fragID.indexOf(_THIS_);
				        }
						// With subfragment "side" and frag-id "frag1", the map gains "side" ->
						// "frag1" and then "frag1" -> the buffer id.
						subfragments.put( subfragment, fragID );
					}
					// Without a frag-id, the subfragment name itself keys the buffer id.
					subfragments.put( (fragID != null) ? fragID : subfragment, new Integer(identifier));
					
					result.getInternalBuffers().createBuffer( 4096 );					
				} catch ( XMLStreamException e) {
					throw new URLRewriteException( "pf.fragment.server.rewritefailed", null, e );
				}
			} else  {
				String frag_Signname = urlParams.getValue( "frag-signname" );
				// In this branch only the value is written as character data, not a URL.
				if ( frag_Signname != null ) {
					String frag_Signvalue = urlParams.getValue( "frag-signvalue" );					
					if ( validator != null ) {
						try {
							// Throwable is caught, so any validator failure is reported with the
							// same message key as the other rewrite failures.
							frag_Signvalue = validator.sign(frag_Signname, frag_Signvalue);
						} catch (Throwable e) {
							throw new URLRewriteException( "pf.fragment.server.rewritefailed", null, e );
						}
					}
					try {
						result.writeCharacters(frag_Signvalue);
					} catch (XMLStreamException e) {
						throw new URLRewriteException( "pf.fragment.server.rewritefailed", null, e );
					}
				} else if ( urlType != null && ("gateway".equals( urlType ) || "gatewayproxy".equals( urlType ))) {
					rewriteGatewayURLType( urlType, urlParams, result );
				} else {										
					// This case is the default for any link that is not a resource, subfragment,
					// sign or gateway URL.
					StringBuffer content = new StringBuffer();
					if ( validator != null ) {
						try {
							// Signing runs before the query string is built, so the query reflects
							// urlParams as they stand after this call.
							validator.sign( urlParams );
						} catch (Throwable e) {
							throw new URLRewriteException( "pf.fragment.server.rewritefailed", null, e );
						}
					}
					Iterator it = urlParams.iterator();
					while ( it.hasNext() ) {
						Parameters.NameValuePair nvp = (Parameters.NameValuePair)it.next();
						String[] values = nvp.getValues();
						// Each value of a repeated name becomes its own pair. For a=1 and b=2,3
						// the content is "a=1&b=2&b=3", with values added unencoded.
						for ( int i = 0; i < values.length; i++ ) {
							if ( content.length() > 0 ) {
								content.append( '&' );
							}					
							content.append( nvp.getName() );
							content.append( '=' );
							content.append( values[i] );
						}
					}
					// For uniqueID "p1" and counter 0 this appends: function p1fetch0() {
					// p1.performAction("<query>" + _F_Form.getActionParams("p1fetch0()")); }. The
					// query is JavaScript-encoded because it sits inside a double-quoted literal.
					scripts.append( "function " ).append( uniqueID ).append( "fetch" ).append( counter ).append( "() { " ).append( uniqueID ).append( ".performAction(\"" ).append( EncodingUtils.javascriptencode(content.toString()) ).append( "\" + _F_Form.getActionParams(\"" ).append( uniqueID ).append( "fetch" ).append( counter ).append( "()\")); }\n" );
					try {
						// Writes "javascript:p1fetch0()", which calls the function just appended
						// to scripts.
						result.writeCharacters("javascript:");
						result.writeCharacters(uniqueID);
						result.writeCharacters("fetch");
						result.writeCharacters(Integer.toString(counter));
						result.writeCharacters("()");						
					} catch (XMLStreamException e) {
						throw new URLRewriteException( "pf.fragment.server.rewritefailed", null, e );		
					}
					// The counter is raised only after both steps, so the next call produces
					// p1fetch1.
					counter++;					
				}
			}
		}
	}
		
	protected void rewriteResourceURLType( String urlResource, XMLTransactionalStreamWriter result, boolean isProxy ) throws URLRewriteException {
		try {
			if ( urlResource.startsWith("http://") || urlResource.startsWith("https://")) {
				result.writeCharacters(appGateway);
				result.writeCharacters("?");
				result.writeCharacters("frag-resource");
				result.writeCharacters("=");
				result.writeCharacters(EncodingUtils.urlencode(urlResource, "UTF-8", true));
			} else {
				result.writeCharacters(webContent);
				if ( urlResource.length() > 0 && urlResource.charAt(0) != '/' ) {
					result.writeCharacters("/");
				}
				result.writeCharacters(urlResource);
			}
		} catch (XMLStreamException e) {
			throw new URLRewriteException( "pf.fragment.server.rewritefailed", null, e );		
		}		
	}

	protected void rewriteGatewayURLType( String urlType, Parameters urlParams, XMLTransactionalStreamWriter result ) throws URLRewriteException  {
		try {
			result.writeCharacters(gateway);
			// frag-urlType is removed from the caller's Parameters object itself, so it stays out
			// of the query and is also gone for the caller.
			urlParams.remove("frag-urlType");
			
			// With gateway "/gw" and remaining x=1, y=2 the output is "/gw?x=1&y=2". With no other
			// parameters only the gateway is written, with no "?".
			if (urlParams.size() > 0)
			{
				Iterator it = urlParams.iterator();
				boolean firstParam = true;
				while ( it.hasNext() ) {
					Parameters.NameValuePair nvp = (Parameters.NameValuePair)it.next();
					String[] values = nvp.getValues();
					for ( int i = 0; i < values.length; i++ ) {
						if ( firstParam ) {
							result.writeCharacters("?");
							firstParam = false;
						} else {
							result.writeCharacters("&");
						}					
						result.writeCharacters(nvp.getName());
						result.writeCharacters("=");
						result.writeCharacters(values[i]);
					}
				}
			}
		} catch (XMLStreamException e) {
			throw new URLRewriteException( "pf.fragment.server.rewritefailed", null, e );		
		}		
	}
	
	public void generateUniqueFragmentId( XMLStreamWriter result ) throws URLRewriteException {
		try {
			result.writeCharacters(uniqueID);
		} catch (XMLStreamException e) {
			throw new URLRewriteException( "pf.fragment.server.rewritefailed", null, e );		
		}		
	}

	/**
	 * Becomes true once generateURL has generated a fetch function since the last resetScripts.
	 */
	public boolean isAdditionalScripts() {
		return scripts.length() > 0;
	}

	public String getAdditionalScripts() {
		return scripts.toString();
	}
	
	public void resetScripts() {
		scripts = new StringBuffer();
	}
	
	/**
	 * Returns null if generateURL has never seen a frag-subfragment.
	 */
	public Map getSubfragmentBuffers() {
		return subfragments;
	}
	
	/**
	 * Used only by generateURL. writeControllerScripts fetches its own validator from env.
	 */
	public void setValidationDocument( Validator validator ) {
		this.validator = validator;
	}

	/**
	 * Writes one script element as a single text write. When isAttach is true it has the form "var
	 * <id>=_F_attach({...});", otherwise "<id>.attach({...});". Failures from most env.sign calls
	 * are held back: the first DashboardException is kept, the script is still written, and that
	 * exception is thrown afterwards.
	 */
	public void writeControllerScripts( XMLStreamWriter xsw, String fragmentPath, String uniqueId, Info info, Meta meta, Parameters parameters, Parameters customs, Parameters transients, String target, Environment env, boolean isPage, String newWindowState, String newMode, String preferredTitle, String state, boolean isAttach, FragmentTransients globalTransients ) throws DashboardException, XMLStreamException {
		DashboardException delayedException = null;
		StringBuffer sb = new StringBuffer(1024);
		sb.append("<script type=\"text/javascript\">");
		
		JSONObject obj = new JSONObject();
		String channel = null;
		if (parameters != null) {
			// The channel is added as the last member of the JSON object in both branches, and it
			// is the key under which recovered transients are recorded.
			channel = parameters.getValue("frag-channel");
		}
		if (isAttach)
		{
			sb.append("\nvar ").append(uniqueID).append("=_F_attach(");
			// Uses preferredTitle, else the info title, else null. Only the nested info object
			// below always uses the info title.
			obj.addMember("title", preferredTitle != null ? preferredTitle : (info != null ? info.getTitle().getString() : null));
			obj.addMember("id", uniqueID);						
			if (fragmentPath != null)
			{				
				// A path such as "/frag?a=1" keeps "/frag?", and its parsed query is signed for
				// target and appended again with params.toString(). If signing fails, the failure
				// is kept and the params are still appended.
				int idx = fragmentPath.indexOf("?");
				if(idx != -1)
				{
				       String urlParams = fragmentPath.substring(idx+1);
				       fragmentPath = fragmentPath.substring(0,idx+1); 
				       Parameters params = Parameters.parse(urlParams);
				       try {
				    	   env.sign(target, params);
				       } catch (DashboardException e) {
					        if (delayedException == null) { delayedException = e; }
				       }
					   fragmentPath += params.toString();
				}
			}
			obj.addMember("path", fragmentPath);
			obj.addObjectMember("info");
			obj.addMember("title", info != null ? info.getTitle().getString() : null);
			obj.endObject();
			if (meta != null)
			{
				obj.addObjectMember("transientState");
				Enumeration transientsEnum = meta.getTransientProperties();
				boolean missingTransient = false;
				// A value is looked up in transients, then in parameters, then in the property
				// default, and is "" if none is found. missingTransient is set only when the value
				// came from parameters or the default and is non-empty. Such a value is also
				// recorded in globalTransients under the channel after signing, while values found
				// in transients are never recorded.
				while (transientsEnum.hasMoreElements())
				{
					MetaProperty prop = (MetaProperty)transientsEnum.nextElement();
					String value = null;
					if (transients != null)
					{
						value = transients.getValue(prop.getName());
					}
					if (value == null)
					{
						if (parameters != null)
						{
							value = parameters.getValue(prop.getName());
						}
						if (value == null)
						{
							if (prop.getDefault() != null && prop.getDefault().getValue() != null)
							{
								value = prop.getDefault().getValue().getString();
							}
							if (value == null)
							{
								value = "";
							}
						}
						if (value.length() > 0)
						{
							missingTransient = true;
						}
					}
					try {
						String name = prop.getName();
						// The signed value, not the raw one, goes into both the JSON and
						// globalTransients.
						value = env.sign(target, name, value);
						obj.addMember(name, value);
						if (missingTransient)
						{
							globalTransients.addTransient(channel, name, value);
							missingTransient = false;
						}
					}
					catch (DashboardException e) {
						// The flag is cleared so the next property does not inherit it. The
						// property whose signing failed is left out of transientState.
						missingTransient = false;
						if (delayedException == null)
						{
							delayedException = e;
						}
					}
				}
				obj.endObject();
				obj.addArrayMember("transients");
				// A second pass over the properties lists every transient name, including any left
				// out of transientState because signing failed.
				transientsEnum = meta.getTransientProperties();
				while (transientsEnum.hasMoreElements())
				{
					MetaProperty prop = (MetaProperty)transientsEnum.nextElement();
					obj.addValue(prop.getName());
				}
				obj.endArray();
				obj.addArrayMember("modes");
				Enumeration modes = meta.getModes();
				while (modes.hasMoreElements())
				{
					String mode = (String)modes.nextElement();
					obj.addValue(mode);
				}
				obj.endArray();
				obj.addArrayMember("windowStates");
				Enumeration windowStates = meta.getWindowStates();
				while (windowStates.hasMoreElements())
				{
					String windowState = (String)windowStates.nextElement();
					obj.addValue(windowState);
				}
				obj.endArray();
			}
			if (customs != null)
			{
				try {
					// Customs are encoded by DashboardDocument and signed under the name
					// "frag-custom".
					obj.addMember("custom", env.sign(target, "frag-custom", DashboardDocument.encodeCustoms(customs)));
				}
				catch (DashboardException e) {
					if (delayedException == null)
					{
						delayedException = e;
					}
				}
			}
			// The window state is chosen in this order: newWindowState, then the frag-windowState
			// parameter, then the value parsed from the query of fragmentPath, which by now may
			// hold the signed parameters.
			if (newWindowState != null) {
				obj.addMember("windowState", newWindowState);
			}
			else if (parameters != null && parameters.getValue("frag-windowState") != null) {
				obj.addMember("windowState", parameters.getValue("frag-windowState"));
			}
			else if (fragmentPath != null && fragmentPath.indexOf("frag-windowState") > -1) {
				// If fragmentPath has no "?", indexOf gives -1, so the whole path is parsed.
				String urlParams = fragmentPath.substring(fragmentPath.indexOf("?")+1);
	            Parameters parms = Parameters.parse(urlParams);
				obj.addMember("windowState", parms.getValue("frag-windowState"));
			}

			// The mode uses the same order as the window state: newMode, then frag-mode, then the
			// path query.
			if (newMode != null) {
				obj.addMember("mode", newMode);
			}
			else if (parameters != null && parameters.getValue("frag-mode") != null) {
				obj.addMember("mode", parameters.getValue("frag-mode"));
			}
			else if (fragmentPath != null && fragmentPath.indexOf("frag-mode") > -1) {
				String urlParams = fragmentPath.substring(fragmentPath.indexOf("?")+1);
	            Parameters parms = Parameters.parse(urlParams);
				obj.addMember("mode", parms.getValue("frag-mode"));
			}
			if (isPage)
				obj.addMember("page", true);
			if (state != null)
			{
				// This state signing, and the one below, sit outside any try block. A failure here
				// propagates at once, and no script is written.
				obj.addMember("state", env.sign(target, "frag-state", state));
			}
			else if (parameters != null)
			{
				String fragState = parameters.getValue("frag-state");
				if (fragState != null)
				{
					obj.addMember("state", env.sign(target, "frag-state", fragState));
				}
			}
			// This local variable hides the validator field.
			Validator validator = env.getValidationDocument(target, null);
			if (validator != null)
			{
				String remote = validator.getCompiledString();	
				String client = validator.getClientValidationData();
				obj.addObjectMember("validator");
				obj.addMember("remote", remote);
				obj.addScriptMember("client", client);
				obj.endObject();
			}
		}
		else
		{
			// When re-attaching, the object carries only the channel, if there is one.
			sb.append("\n").append(uniqueID).append(".attach(");
		}
		if (channel != null)
		{
			obj.addMember("channel", channel);
		}
		obj.write(sb);
		sb.append(");\n</script>\n");
		xsw.writeCharacters(sb.toString());
		if (delayedException != null)
		{
			// Thrown only after the script has been written, so the page still gets the controller
			// script.
			throw delayedException;
		}
	}

}
