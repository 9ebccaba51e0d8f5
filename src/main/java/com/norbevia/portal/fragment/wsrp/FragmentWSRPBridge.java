/*
 * Bridges WSRP SOAP operations to the fragment dashboard and the content manager. Markup and
 * blocking interaction calls each wrap the WSRP operation element in a WSRPRequestHelper, run a
 * new Fragment against the shared DashboardProcessor, save the fragment state, and then stream the
 * WSRP response through StAX into the caller's writer. Registration, service description and WSDL
 * calls build a FragmentProducer from a producer XML endpoint and let it supply identifiers,
 * descriptions and endpoint addresses. Cookie initialisation and redirects send a query to the
 * content manager through sendCMRequest, whose response header handler copies headers into the
 * caller's response envelope. Failures are rethrown as BridgeException with message keys.
 */
package com.norbevia.portal.fragment.wsrp;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.autoregistration.FragmentProducer;
import com.norbevia.portal.fragment.meta.Meta;
import com.norbevia.portal.fragment.meta.MetaProperty;
import com.norbevia.portal.fragment.server.Constants;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.fragment.server.DashboardProcessor;
import com.norbevia.portal.fragment.server.document.DashboardDocument;
import com.norbevia.portal.fragment.service.WSRPEnvironment;
import com.norbevia.portal.soap.SOAPConnection;
import com.norbevia.portal.soap.SOAPConnectionFactory;
import com.norbevia.portal.soap.SOAPFault;
import com.norbevia.portal.soap.SOAPMessage;
import com.norbevia.portal.soap.impl.bus.cm.Query;
import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.utils.IContext;
import com.norbevia.portal.utils.LocalizableException;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.utils.WSRPParamUtils;
import com.norbevia.portal.utils.exceptions.InvalidCredentialsFault;
import com.norbevia.portal.utils.io.SharedByteArrayOutputStream;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Element;

/**
 * Only the dashboard, the markup rewriter, the logger and cmUrl live on the instance. All
 * per-request state lives in the Fragment, WSRPRequestHelper and Query objects that each method
 * creates.
 */
public class FragmentWSRPBridge {
	
	/**
	 * Package-visible namespace for the extension elements written in blocking interaction and
	 * register responses.
	 */
	static final String CPS_EXT_NAMESPACE_URI = "http://developer.norbevia.com/schemas/cps/wsrp/extensions/1/";
	static final String CPS_EXT_NAMESPACE_PREFIX = "cpsext";
    /**
     * Passed to env.getWsdlURI in getWSDL to form the producer's WSRP endpoint base URI.
     */
    private static final String WSRP_PATH_INFO = "/wsrp/fragments";
    private static final String WSRP_NAMESPACE_URI = "urn:oasis:names:tc:wsrp:v1:types";
    private static final String WSRP_NAMESPACE_PREFIX = "wsrp";
    private static final String WSDL_NAMESPACE_URI = "http://schemas.xmlsoap.org/wsdl/";
    private static final String WSDL_NAMESPACE_PREFIX = "wsdl";
    private static final String BIND_NAMESPACE_URI = "urn:oasis:names:tc:wsrp:v1:bind";
    private static final String BIND_NAMESPACE_PREFIX = "bind";
    private static final String SOAP_NAMESPACE_URI = "http://schemas.xmlsoap.org/wsdl/soap/";
    private static final String SOAP_NAMESPACE_PREFIX = "soap";

    /**
     * Written as the targetNamespace attribute of the generated WSDL definitions element.
     */
    private static final String TARGET_NAMESPACE_URI = "urn:oasis:names:tc:wsrp:v1:wsdl";
	
	
	
	/**
	 * Set by init from the "contentManager" context property; sendCMRequest reads that property
	 * from the environment passed to it rather than from this field.
	 */
	private String cmUrl;
	private DashboardProcessor dashboard;
	private MarkupRewriter markupRewriter;
	private ServiceLogger logger;
	
	/**
	 * A given logger is cloned for this class, otherwise the logger stays null; every logging call
	 * below checks for null first. The MarkupRewriter receives the same possibly-null logger.
	 */
	public FragmentWSRPBridge(DashboardProcessor dashboard, ServiceLogger logger) {
		this.dashboard = dashboard;
		this.logger = (logger != null) ? logger.cloneForClass(FragmentWSRPBridge.class) : null;		
		markupRewriter = new MarkupRewriter(this.logger);
		
	}
	
	/**
	 * Fails with LocalizableException when the context has no "contentManager" property, so a
	 * bridge with no content manager configured is rejected here.
	 */
	public void init(IContext context) throws LocalizableException {
		cmUrl = (String)context.getProperty("contentManager");
		if(cmUrl == null) {
			throw new LocalizableException("Missing configuration parameters 'contentManager'");
		}
	}
	

	/**
	 * Writes an empty initCookieResponse element and closes the XML writer before contacting the
	 * content manager. The response body is therefore already written when getCookies runs, and a
	 * content manager failure still surfaces as a BridgeException to the caller.
	 */
	public void initCookies(Element busHeader, Writer wsrpResponseWriter, WSRPEnvironment env, BIBusEnvelope responseEnvelope) throws BridgeException {
		try {
			
			
			XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter(wsrpResponseWriter);
			xsw.setPrefix(WSRP_NAMESPACE_PREFIX, WSRP_NAMESPACE_URI);
			xsw.writeStartElement(WSRP_NAMESPACE_URI, "initCookieResponse");
	        xsw.writeNamespace(WSRP_NAMESPACE_PREFIX, WSRP_NAMESPACE_URI);

	        xsw.writeEndElement();
			
	        xsw.close();
			
		} catch (XMLStreamException e) {
			throw new BridgeException("pf.fragment.bridge.xml.error", e);
		}

		// Runs after the XML response so that the content manager's response headers reach
		// responseEnvelope through the BusHeader handler.
		getCookies(busHeader, env, responseEnvelope);
		
	}
	

	/**
	 * Changes the caller's busHeader in place: when it holds no passport id, a CAM/action element
	 * with the text "logon" is added, creating CAM and action only if they are absent. The whole
	 * header is then serialised into the query.
	 */
	private void getCookies(Element busHeader, WSRPEnvironment env, BIBusEnvelope responseEnvelope) throws BridgeException {
		
		// The local-name() test matches the CAM element in any namespace. valueOf yields an empty
		// string when nothing matches, which the length check treats the same as a missing
		// passport.
		String passport = busHeader.valueOf("*[local-name()='CAM']/CAMPassport/id");

		if (passport == null || passport.length() == 0) {
			Element camElement = busHeader.element("CAM");
			if (camElement == null) {
				camElement = busHeader.addElement("CAM");
			}
			Element eAction = camElement.element("action");
			if (eAction == null) {
				eAction = camElement.addElement("action");
			}
			eAction.setText("logon");
		}

		// The query carries the serialised header, and its BusHeader handler copies the content
		// manager's response headers into responseEnvelope.
		Query queryState = new Query();
		queryState.setBusHeader(busHeader.asXML());
		queryState.setSearchPath("~~");
		
		BusHeader headerHandler = new BusHeader(responseEnvelope);
		queryState.setResponseHeaderHandler(headerHandler);

		
		sendCMRequest(queryState, env, logger);		

	}
	
	/**
	 * Runs the fragment in GETMARKUP mode and saves its state before any XML is written, so an XML
	 * error afterwards leaves the saved state in place. The response holds a markupContext
	 * (useCachedMarkup, optional mimeType, markupString, requiresUrlRewriting, optional
	 * preferredTitle) followed by a sessionContext. Both DashboardException and XMLStreamException
	 * become BridgeException with the XML error key.
	 */
	public void getMarkup(WSRPEnvironment wsrpEnv, Element wsrpOp, Writer wsrpResponseWriter) throws BridgeException {
		
		try {
			WSRPRequestHelper wsrpRequestHelper = new WSRPRequestHelper(wsrpOp);
			Fragment fragment = new Fragment(wsrpEnv, wsrpRequestHelper, logger);
			fragment.execute(dashboard, Fragment.PARSE_GETMARKUP);
			fragment.saveStateToDataStorage();

			XMLStreamWriter wsrpResponseXMLWriter = XMLStreamFactory.createXMLStreamWriter(wsrpResponseWriter);
			wsrpResponseXMLWriter.setPrefix(WSRP_NAMESPACE_PREFIX, WSRP_NAMESPACE_URI);
			wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "getMarkupResponse");
	        wsrpResponseXMLWriter.writeNamespace(WSRP_NAMESPACE_PREFIX, WSRP_NAMESPACE_URI);
			
	        // useCachedMarkup is always "false", so this response never tells the consumer to
	        // reuse markup it cached earlier.
	        wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "markupContext");
			wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "useCachedMarkup");
			wsrpResponseXMLWriter.writeCharacters("false");
			wsrpResponseXMLWriter.writeEndElement();
			
			String mimeType = fragment.getMimeType();
			if(mimeType != null) {
				wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "mimeType");
				wsrpResponseXMLWriter.writeCharacters(mimeType);
				wsrpResponseXMLWriter.writeEndElement();
			}
			
			wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "markupString");
			// A null markup is logged as a warning and replaced with "", so the markupString
			// element is still written, just empty.
			String markup = markupRewriter.getMarkup(fragment, wsrpRequestHelper, wsrpEnv);
            if( markup == null ) {
                if(logger != null && logger.isWarnEnabled()) {
                    logger.warn("WSRP brdige GetMarkup did not receive a fragment markup.");
                }
                markup = "";
            }
			wsrpResponseXMLWriter.writeCharacters(markup);
			wsrpResponseXMLWriter.writeEndElement();
			
			// Always "true": the consumer is asked to rewrite URLs in the returned markup.
			wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "requiresUrlRewriting");
			wsrpResponseXMLWriter.writeCharacters("true");
			wsrpResponseXMLWriter.writeEndElement();
			
			String preferredTitle = fragment.getPreferredTitle();
			if( preferredTitle != null){
				wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "preferredTitle");
				wsrpResponseXMLWriter.writeCharacters(preferredTitle);
				wsrpResponseXMLWriter.writeEndElement();				
			}
			
			// Ends markupContext before sessionContext starts, keeping the two as siblings under
			// getMarkupResponse.
			wsrpResponseXMLWriter.writeEndElement();
			
			// The session id echoes the request's portlet session id, and expires is always "-1".
			wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "sessionContext");
            wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "sessionID");
            wsrpResponseXMLWriter.writeCharacters(wsrpRequestHelper.getPortletSessionID());
            wsrpResponseXMLWriter.writeEndElement();
            wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "expires");
            wsrpResponseXMLWriter.writeCharacters("-1");
            wsrpResponseXMLWriter.writeEndElement();
            wsrpResponseXMLWriter.writeEndElement();
			
            wsrpResponseXMLWriter.writeEndElement();
			
			wsrpResponseXMLWriter.close();

		} catch (XMLStreamException e) {
			throw new BridgeException("pf.fragment.bridge.xml.error", e);
		} catch (DashboardException e) {
			throw new BridgeException("pf.fragment.bridge.xml.error", e);
		}

	}
	
	
	/**
	 * Same flow as getMarkup but runs the fragment in the blocking interaction mode and delegates
	 * the response body to writeBlockingActionResponse. Only XMLStreamException is caught here;
	 * failures thrown by writeBlockingActionResponse already arrive as BridgeException.
	 */
	public void performBlockingInteraction(WSRPEnvironment wsrpEnv, Element wsrpOp, Writer wsrpResponseWriter) throws BridgeException {
		try {

			WSRPRequestHelper wsrpRequestHelper = new WSRPRequestHelper(wsrpOp);
			Fragment fragment = new Fragment(wsrpEnv, wsrpRequestHelper, logger);
			fragment.execute(dashboard, Fragment.PARSE_PERFROMBLOCKINGINTERACTION);
			fragment.saveStateToDataStorage();
			
			XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter(wsrpResponseWriter);
			writeBlockingActionResponse(fragment, wsrpEnv, wsrpRequestHelper, xsw);
			xsw.close();

		} catch (XMLStreamException e) {
			throw new BridgeException("pf.fragment.bridge.xml.error", e);
		}

	}


	/**
	 * Builds performBlockingInteractionResponse > updateResponse containing a sessionContext, then
	 * optionally portletContext, markupContext, newWindowState and newMode, each present only when
	 * its value exists. The two end calls at the bottom close updateResponse and then the root
	 * element.
	 */
	private void writeBlockingActionResponse(Fragment fragment, WSRPEnvironment env, WSRPRequestHelper wsrpRequestHelper, XMLStreamWriter wsrpResponseXMLWriter) throws BridgeException {
		
		
		try {
			wsrpResponseXMLWriter.setPrefix(WSRP_NAMESPACE_PREFIX, WSRP_NAMESPACE_URI);
			// Both prefixes are bound up front so the extension elements written later can use the
			// CPS prefix.
			wsrpResponseXMLWriter.setPrefix(CPS_EXT_NAMESPACE_PREFIX, CPS_EXT_NAMESPACE_URI);
			
			
			wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "performBlockingInteractionResponse");
	        wsrpResponseXMLWriter.writeNamespace(WSRP_NAMESPACE_PREFIX, WSRP_NAMESPACE_URI);
			

	        wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "updateResponse");
            
            wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "sessionContext");
            wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "sessionID");
            wsrpResponseXMLWriter.writeCharacters(wsrpRequestHelper.getPortletSessionID());
            wsrpResponseXMLWriter.writeEndElement();
            wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "expires");
            wsrpResponseXMLWriter.writeCharacters("-1");
            wsrpResponseXMLWriter.writeEndElement();
            wsrpResponseXMLWriter.writeEndElement();
			
	        // A custom update is passed through env.unsign with the request target and the
	        // "frag-custom" key, then written as portletState and decoded into Parameters to find
	        // CM references.
	        String customUpdate = fragment.getCustomUpdate();
	        if (customUpdate != null) {
	        	customUpdate = env.unsign(env.getTarget(), "frag-custom", customUpdate);
	        	wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "portletContext");
	        	wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "portletHandle");
	        	wsrpResponseXMLWriter.writeCharacters(wsrpRequestHelper.getPortletHandle());
	        	wsrpResponseXMLWriter.writeEndElement();
	        	wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "portletState");
	        	wsrpResponseXMLWriter.writeCharacters(customUpdate);
	        	wsrpResponseXMLWriter.writeEndElement();

				
				// Each custom meta property whose data type is the CM object data type and whose
				// value in customs is non-empty becomes one externalRef element carrying type "cm"
				// and the property name. The extensions/state wrapper opens lazily on the first
				// match, so it is left out when nothing matches. For example, two CM properties
				// where one value is empty produce a single externalRef inside one
				// extensions/state pair.
				Parameters customs = DashboardDocument.decodeCustoms(customUpdate);
				Meta meta = fragment.getMeta();
				if (meta != null && customs != null) {
					Enumeration en = meta.getCustomProperties();
					boolean foundExternalRef = false;
					while (en.hasMoreElements()) {
						MetaProperty prop = (MetaProperty)en.nextElement();
						if (Constants.FRAGMENT_CM_PROVIDER.CM_OBJECT_DATATYPE.equals(prop.getDataType())) {
							String name = prop.getName();
							if (name != null) {
								String value = customs.getValue(name);
								if (value != null && value.length() > 0) {
									if( !foundExternalRef ) {
										wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "extensions");
										wsrpResponseXMLWriter.writeStartElement(CPS_EXT_NAMESPACE_PREFIX, "state", CPS_EXT_NAMESPACE_URI);
										wsrpResponseXMLWriter.writeNamespace(CPS_EXT_NAMESPACE_PREFIX, CPS_EXT_NAMESPACE_URI);
										foundExternalRef = true;
									}
									wsrpResponseXMLWriter.writeStartElement(CPS_EXT_NAMESPACE_PREFIX, "externalRef", CPS_EXT_NAMESPACE_URI);
									wsrpResponseXMLWriter.writeAttribute("type","cm");
									wsrpResponseXMLWriter.writeAttribute("name", name);
									wsrpResponseXMLWriter.writeCharacters(value);
									wsrpResponseXMLWriter.writeEndElement();
								}
							}
						}
					}
					// Closes state and then extensions, and only when the lazy open above actually
					// happened, so the element nesting stays balanced.
					if( foundExternalRef ) {
						wsrpResponseXMLWriter.writeEndElement();
						wsrpResponseXMLWriter.writeEndElement();
					}

				}
	        	
	        	// Closes portletContext, which was opened only inside this customUpdate branch.
	        	wsrpResponseXMLWriter.writeEndElement();
	        }
	        

			// Unlike getMarkup, a null markup here leaves out the whole markupContext instead of
			// writing an empty markupString.
			String markup = markupRewriter.getMarkup(fragment,wsrpRequestHelper,env);
			if (markup != null) {
				wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "markupContext");
				wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "useCachedMarkup");
				wsrpResponseXMLWriter.writeCharacters("false");
				wsrpResponseXMLWriter.writeEndElement();
				
				String mimeType = fragment.getMimeType();
				if(mimeType != null) {
					wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "mimeType");
					wsrpResponseXMLWriter.writeCharacters(mimeType);
					wsrpResponseXMLWriter.writeEndElement();
				}
				
				wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "markupString");
				wsrpResponseXMLWriter.writeCharacters(markup);
				wsrpResponseXMLWriter.writeEndElement();
				wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "requiresUrlRewriting");
				wsrpResponseXMLWriter.writeCharacters("true");
				wsrpResponseXMLWriter.writeEndElement();
				
				String preferredTitle = fragment.getPreferredTitle();
				if( preferredTitle != null){
					wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "preferredTitle");
					wsrpResponseXMLWriter.writeCharacters(preferredTitle);
					wsrpResponseXMLWriter.writeEndElement();				
				}
				// Closes markupContext.
				wsrpResponseXMLWriter.writeEndElement();
				
				
			}
			
			// The fragment's window state is compared with the request's value before conversion
			// to its WSRP form. newWindowState is therefore written only when the fragment changed
			// the state; an unchanged or null state writes nothing.
			String windowState = fragment.getWindowState();
			if (windowState != null && !windowState.equals(wsrpRequestHelper.getWindowState())) {
				windowState = WSRPParamUtils.WSRPWindowStateFromFragment(windowState);
				wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "newWindowState");
				wsrpResponseXMLWriter.writeCharacters(windowState);
				wsrpResponseXMLWriter.writeEndElement();
			}
			
			// Same rule for the mode: newMode is written only for a non-null mode that differs
			// from the request's mode.
			String mode = fragment.getMode();
			if (mode != null && !mode.equals(wsrpRequestHelper.getMode())) {
				mode = WSRPParamUtils.WSRPModeFromFragment(mode);
				wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "newMode");
				wsrpResponseXMLWriter.writeCharacters(mode);
				wsrpResponseXMLWriter.writeEndElement();
			}
			

			// First call closes updateResponse, second closes performBlockingInteractionResponse.
			wsrpResponseXMLWriter.writeEndElement();	
			wsrpResponseXMLWriter.writeEndElement();	
		} catch (XMLStreamException e) {
			throw new BridgeException("pf.fragment.bridge.xml.error", e);
		} catch (DashboardException e) {
			throw new BridgeException("pf.fragment.bridge.xml.error", e);
		}

	}


	/**
	 * Both the producer endpoint and the producer object are checked, and plugins are run with
	 * false, before any XML is written. A failure in those steps therefore throws with no partial
	 * response in the writer.
	 */
	public void register(WSRPEnvironment env, Element wsrpOp,
			Writer wsrpResponseWriter) throws BridgeException {
		
        String producerxml = env.getProducerXMLEndPoint();
        if(producerxml == null) {
            if(logger != null && logger.isErrorEnabled()) {
                logger.error("register() - the parameter 'producerxml' is required");
            }
            throw new BridgeException("pf.fragment.bridge.executionfailed");
        }

        FragmentProducer fragmentProducer = env.createProducerFragment(producerxml);
        if(fragmentProducer == null) {
            if(logger != null && logger.isErrorEnabled()) {
                logger.error("register() - could not create producer object");
            }
            throw new BridgeException("pf.fragment.bridge.executionfailed");
        }
        fragmentProducer.executePlugins(false);
		
		try {
			XMLStreamWriter wsrpResponseXMLWriter = XMLStreamFactory.createXMLStreamWriter(wsrpResponseWriter);
			wsrpResponseXMLWriter.setPrefix(WSRP_NAMESPACE_PREFIX, WSRP_NAMESPACE_URI);
			wsrpResponseXMLWriter.setPrefix(CPS_EXT_NAMESPACE_PREFIX, CPS_EXT_NAMESPACE_URI);
	        wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_PREFIX, "registerResponse", WSRP_NAMESPACE_URI);
	        wsrpResponseXMLWriter.writeNamespace(WSRP_NAMESPACE_PREFIX, WSRP_NAMESPACE_URI);
	        
	        // The handle is the current time in milliseconds, so two registrations in the same
	        // millisecond receive the same handle.
	        StaxUtils.writeTextElement(wsrpResponseXMLWriter, WSRP_NAMESPACE_URI, "registrationHandle", String.valueOf(System.currentTimeMillis()));
	        // Carries the base64 parameter document built from the consumer agent and the
	        // registration properties.
	        StaxUtils.writeTextElement(wsrpResponseXMLWriter, WSRP_NAMESPACE_URI, "registrationState", getRegistrationState(wsrpOp));
	        
	        wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "extensions");
	        wsrpResponseXMLWriter.writeStartElement(CPS_EXT_NAMESPACE_PREFIX, "info", CPS_EXT_NAMESPACE_URI);
	        wsrpResponseXMLWriter.writeNamespace(CPS_EXT_NAMESPACE_PREFIX, CPS_EXT_NAMESPACE_URI);

	        // Reads the clock separately from the registration handle, so the timestamp here can
	        // differ from the handle; for example, producer identifier "abc" yields "abc:"
	        // followed by the milliseconds.
	        String identifier = fragmentProducer.getIdentifier() +":" + String.valueOf(System.currentTimeMillis());

	        
	        StaxUtils.writeTextElement(wsrpResponseXMLWriter, CPS_EXT_NAMESPACE_URI, "identifier", identifier);

	        // Closes info, extensions and registerResponse, in that order.
	        wsrpResponseXMLWriter.writeEndElement();
	        wsrpResponseXMLWriter.writeEndElement();
	        wsrpResponseXMLWriter.writeEndElement();
	        
	        wsrpResponseXMLWriter.close();
	        
		} catch (XMLStreamException e) {
			throw new BridgeException("pf.fragment.bridge.xml.error", e);
		}
	}
	
	/**
	 * Adds the wsrp namespace to wsrpOp in place so the "wsrp:" XPath expressions below resolve.
	 * The result is a sequence of param elements, starting with consumerAgent, encoded as UTF-8
	 * bytes and then base64.
	 */
	private String getRegistrationState(Element wsrpOp) throws BridgeException {
		
		wsrpOp.addNamespace(WSRP_NAMESPACE_PREFIX, WSRP_NAMESPACE_URI);
		
		StringBuffer buffer = new StringBuffer();
		
		// valueOf gives "" when consumerAgent is absent, which falls through to "default". The
		// substring tests run in a fixed order and the first match wins: an agent string
		// containing both "SAP" and "WebSphere" maps to "websphere". Only one of these fixed
		// tokens is written, never the raw agent text.
		String consumerAgent = wsrpOp.valueOf("./wsrp:consumerAgent");
		if (consumerAgent.indexOf("WebSphere") != -1) {
			consumerAgent = "websphere";
		}
		else if (consumerAgent.indexOf("Plumtree") != -1) {
			consumerAgent = "plumtree";
		}
		else if (consumerAgent.indexOf("SAP") != -1) {
			consumerAgent = "sap";
		}
		else if (consumerAgent.indexOf("Norbevia") != -1) {
			consumerAgent = "norbevia";
		}
		else {
			consumerAgent = "default";
		}
		
		buffer.append("<param name=\"consumerAgent\">" + consumerAgent +"</param>");
		
		// Registration properties without a name attribute are skipped. Names and values are
		// XML-encoded into the param text, and a property with no stringValue child gets the empty
		// string from valueOf.
		List properties = wsrpOp.selectNodes("./wsrp:registrationProperties");
		for (Iterator it = properties.iterator(); it.hasNext();) {
			Element e = (Element)it.next();
			String name = e.attributeValue("name");
			if (name != null) {
				String value = e.valueOf("./wsrp:stringValue");
				buffer.append("<param name=\"");
				EncodingUtils.xmlEncode(name, buffer);
				buffer.append("\">");
				EncodingUtils.xmlEncode(value, buffer);
				buffer.append("</param>");
			}
			
		}

		try {
			// UnsupportedEncodingException cannot occur for UTF-8 in practice, since every Java
			// platform supports that charset; the catch only satisfies the checked signature.
			return EncodingUtils.base64encode(buffer.toString().getBytes("UTF-8"), true);
		} catch (UnsupportedEncodingException e) {
			throw new BridgeException("pf.fragment.bridge.executionfailed");
		}
		
		
	}
	

	/**
	 * Points the environment's output at a fresh 4096-byte shared buffer and adds the "frag-id"
	 * parameter with value "id1" before creating the producer; the producer then writes the entire
	 * response. Missing endpoints or producers throw without logging, unlike register.
	 */
	public void getServiceDescription(WSRPEnvironment wsrpEnv, Writer wsrpResponseWriter) throws BridgeException{

        try {
            SharedByteArrayOutputStream out = new SharedByteArrayOutputStream(4096);
            wsrpEnv.setOutputStream( out );
    		wsrpEnv.addParameter("frag-id", "id1");
    		
    		String producerxml = wsrpEnv.getProducerXMLEndPoint();
            if(producerxml == null) {
                throw new BridgeException("pf.fragment.bridge.executionfailed");
            }
            
            FragmentProducer fragmentProducer = wsrpEnv.createProducerFragment(producerxml);
            if(fragmentProducer == null) {
                throw new BridgeException("pf.fragment.bridge.executionfailed");
            }
            XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter(wsrpResponseWriter);
            fragmentProducer.writeServiceDescriptionResponse(xsw);
			xsw.close();
            
        } catch (XMLStreamException e) {
            throw new BridgeException("pf.fragment.bridge.xml.error", e);
        }

	}
	
	public void getWSDL(WSRPEnvironment env, OutputStream output) throws BridgeException {
		
        try {
            
            env.setResponseContentType("text/xml;charset=UTF-8");
            // The producer XML comes from the "producerxml" request parameter here, not from
            // getProducerXMLEndPoint as in register and getServiceDescription. The content type is
            // set before this check, so it is already set when the missing-parameter exception is
            // thrown.
            String producerxml = env.getParameter("producerxml");
            if(producerxml == null) {
                if(logger != null && logger.isErrorEnabled()) {
                    logger.error("getWSDL:: fragment producerxml is missing");
                }
                throw new BridgeException("pf.fragment.bridge.executionfailed");
            }
            
            FragmentProducer fragmentProducer = env.createProducerFragment(producerxml);
            // A producer that reports isError is rejected as well, and its error text is logged
            // when error logging is on.
            if(fragmentProducer == null || fragmentProducer.isError()) {
                if(logger != null && logger.isErrorEnabled()) {
                    logger.error("getWSDL:: could not create fragment producer");
                    if( fragmentProducer != null ) {
                        logger.error(fragmentProducer.getError());
                    }
                }
                throw new BridgeException("pf.fragment.bridge.executionfailed");
            }
            // Set before the producer writes its routing and before any of the endpoint getters
            // below are called.
            fragmentProducer.setWSRPEndpointBaseURI( env.getWsdlURI(WSRP_PATH_INFO) );
            
            
            // Writes definitions with the wsdl, bind and soap namespaces, an import of the OASIS
            // WSRP v1 bindings, and a WSRPService holding the producer's routing followed by the
            // markup, service description, registration and portlet management ports, each with
            // its soap:address.
            XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter(output);
    		xsw.setPrefix(WSDL_NAMESPACE_PREFIX, WSDL_NAMESPACE_URI);
    		xsw.writeStartElement(WSDL_NAMESPACE_URI, "definitions");
    		xsw.writeNamespace(WSDL_NAMESPACE_PREFIX, WSDL_NAMESPACE_URI);
    		xsw.setPrefix(BIND_NAMESPACE_PREFIX, BIND_NAMESPACE_URI);
    		xsw.writeNamespace(BIND_NAMESPACE_PREFIX, BIND_NAMESPACE_URI);
    		xsw.setPrefix(SOAP_NAMESPACE_PREFIX, SOAP_NAMESPACE_URI);
    		xsw.writeNamespace(SOAP_NAMESPACE_PREFIX, SOAP_NAMESPACE_URI);
    		xsw.writeAttribute("targetNamespace", TARGET_NAMESPACE_URI);
    		
    		xsw.writeStartElement(WSDL_NAMESPACE_URI, "import");
    		xsw.writeAttribute("namespace", BIND_NAMESPACE_URI);
    		xsw.writeAttribute("location", "http://www.oasis-open.org/committees/wsrp/specifications/version1/wsrp_v1_bindings.wsdl");
    		xsw.writeEndElement();
    		
    		xsw.writeStartElement(WSDL_NAMESPACE_URI, "service");
    		xsw.writeAttribute("name", "WSRPService");
    		
    		fragmentProducer.writeRouting(xsw);
    		
    		xsw.writeStartElement(WSDL_NAMESPACE_URI, "port");
    		xsw.writeAttribute("binding", "bind:WSRP_v1_Markup_Binding_SOAP");
    		xsw.writeAttribute("name", "WSRPBaseService");
    		xsw.writeStartElement(SOAP_NAMESPACE_URI, "address");
    		xsw.writeAttribute("location", fragmentProducer.getWSRPMarkupEndpoint());
    		xsw.writeEndElement();
    		xsw.writeEndElement();
    		xsw.writeStartElement(WSDL_NAMESPACE_URI, "port");
    		xsw.writeAttribute("binding", "bind:WSRP_v1_ServiceDescription_Binding_SOAP");
    		xsw.writeAttribute("name", "WSRPServiceDescriptionService");
    		xsw.writeStartElement(SOAP_NAMESPACE_URI, "address");
    		xsw.writeAttribute("location", fragmentProducer.getWSRPDescriptionEndpoint());
    		xsw.writeEndElement();
    		xsw.writeEndElement();
    		xsw.writeStartElement(WSDL_NAMESPACE_URI, "port");
    		xsw.writeAttribute("binding", "bind:WSRP_v1_Registration_Binding_SOAP");
    		xsw.writeAttribute("name", "WSRPRegistrationService");
    		xsw.writeStartElement(SOAP_NAMESPACE_URI, "address");
    		xsw.writeAttribute("location", fragmentProducer.getWSRPRegistrationEndpoint());
    		xsw.writeEndElement();
    		xsw.writeEndElement();
    		xsw.setPrefix(WSDL_NAMESPACE_PREFIX, WSDL_NAMESPACE_URI);
    		xsw.writeStartElement(WSDL_NAMESPACE_URI, "port");
    		xsw.writeAttribute("binding", "bind:WSRP_v1_PortletManagement_Binding_SOAP");
    		xsw.writeAttribute("name", "WSRPPortletManagementService");
    		xsw.writeStartElement(SOAP_NAMESPACE_URI, "address");
    		xsw.writeAttribute("location", fragmentProducer.getWSRPManagementEndpoint());
    		xsw.writeEndElement();
    		xsw.writeEndElement();

    		// Closes service and then definitions; the writer is flushed before close.
    		xsw.writeEndElement();
    		xsw.writeEndElement();
    		xsw.flush();
    		xsw.close();
    		
        } catch (XMLStreamException e) {
            throw new BridgeException("pf.fragment.bridge.xml.error", e);
        }
		
		
		
	}
	
	/**
	 * The request parameters pick one of three cases. "bridge-destroy" values each destroy one
	 * entry of the session's PortletState and write "<count>n</count>", so two ids give
	 * "<count>2</count>". Otherwise, "bridge-appTransients" is parsed and saved as application
	 * state with nothing written. Otherwise, the dashboard processes the request into output.
	 */
	public void handleHttpRequest(WSRPEnvironment env, OutputStream output) throws BridgeException {
		
		String[] destroyIds = env.getParameterValues("bridge-destroy");
		
		if (destroyIds != null && destroyIds.length > 0) {
			PortletState portletState = new PortletState(env.getSessionId());
			for (int i = 0; i < destroyIds.length; i++) {
				portletState.destroy(destroyIds[i], env, logger);			
			}
			try {
				// getBytes uses the platform default charset, which leaves this ASCII-only count
				// text unchanged.
				output.write(("<count>"+ String.valueOf(destroyIds.length) +"</count>").getBytes());
			} catch (IOException e) {
				throw new BridgeException("pf.fragment.bridge.executionfailed", e);
			}
		}
		else {
			String applicationScopeTransients = env.getParameter("bridge-appTransients");
			if (applicationScopeTransients != null) {
				ApplicationState state = new ApplicationState();
				Parameters transients = Parameters.parse(applicationScopeTransients);
				state.setTransients(transients);	
				state.saveToDataStorage(env, logger);
			}
			else {
				env.setOutputStream(output);
				dashboard.process(env);
			}
		}
		
	}
	
	/**
	 * The fragment is built with a null request helper because this path serves AJAX requests
	 * rather than a WSRP operation. State is saved only after the AJAX response has been written
	 * to output.
	 */
	public void getFragmentXML(WSRPEnvironment env, OutputStream output) throws BridgeException {
		Fragment fragment = new Fragment(env, null, logger);
		fragment.executeAjaxRequest(dashboard, output);
		fragment.saveStateToDataStorage();
	}
	
	
	/**
	 * Returns the redirect target, sets status 302 and content type text/html, and throws when the
	 * "url" parameter is missing, empty or not under the gateway URI.
	 */
	public String handleRedirect(Element busHeader, WSRPEnvironment env, BIBusEnvelope responseEnvelope) throws BridgeException {
		
		
		
		// Only a url on the gateway is followed; the rewritten gateway links are built on it.
		String url = env.getParameter("url");
		if (url != null && url.length() > 0 && url.startsWith(env.getGatewayURI())) {
			
			
			// Same content manager query as getCookies, but without adding the logon action to the
			// header.
			Query queryState = new Query();
			queryState.setBusHeader(busHeader.asXML());
			queryState.setSearchPath("~~");

			BusHeader headerHandler = new BusHeader(responseEnvelope);
			queryState.setResponseHeaderHandler(headerHandler);
			
			boolean includePassportID = false;
			
			// The passport parameter is only forwarded when the current credentials were rejected.
			try {
				sendCMRequest(queryState, env, logger);
			}
			catch(InvalidCredentialsFault e) {
				// Only the invalid-credentials fault is absorbed; any other failure from
				// sendCMRequest propagates and aborts the redirect.
				includePassportID = true;
			}
			
			
			StringBuffer redirectResponse = new StringBuffer();
			redirectResponse.append(url);
			
			// Tracks the separator: the first added pair uses '?' unless the url already has a
			// query. For example, url "g?a=1" with a parameter b=2 yields "g?a=1&b=2", and url "g"
			// yields "g?b=2".
			boolean hasQuery = (url.indexOf('?') != -1);
			
			// Every remaining request parameter is copied except "url", the two locale parameters,
			// names starting with "frag-", and "m_passportID" unless the credential check failed.
			Enumeration parametersNames = env.getParameterNames();
			while(parametersNames.hasMoreElements()) {
				String name = (String)parametersNames.nextElement();
				if ("url".equals(name)) {
					continue;
				}
				if ("m_passportID".equals(name) && !includePassportID ) {
					continue;
				}
				if( "m_contentLocale".equals(name) ) {
					continue;
				}
				if( "m_productLocale".equals(name) ) {
					continue;
				}
				
				if (name.startsWith("frag-")) {
					 continue;
				}
			
				String[] values = env.getParameterValues(name);
				// Each value becomes its own UTF-8 URL-encoded name=value pair, and a null value
				// leaves just "name=".
				for(int i=0;i<values.length;i++) {
					if( hasQuery ) {
						redirectResponse.append('&');
					}
					else {
						hasQuery = true;
						redirectResponse.append('?');
					}
					redirectResponse.append(EncodingUtils.urlencode(name, "UTF-8", false));
					redirectResponse.append('=');
					if (values[i] != null) {
						redirectResponse.append(EncodingUtils.urlencode(values[i], "UTF-8", false));
					}
				}
			}
			
			env.setResponseStatus(302);
			env.setResponseContentType("text/html");
			return redirectResponse.toString();
				
		}
		else {
			throw new BridgeException("pf.fragment.bridge.executionfailed");
		}
	
	}
	
	
	/**
	 * The connection factory and the target URL are both read from environment properties on every
	 * call. MalformedURLException is caught before IOException because it is a subclass of it; in
	 * the other order its catch could not be reached. A SOAP fault whose detail contains
	 * "CM-REQ-4159" is rethrown as InvalidCredentialsFault, and any other SOAP fault becomes a
	 * BridgeException with the execution-failed key.
	 */
	static void sendCMRequest(SOAPMessage message, Environment env, ServiceLogger logger) throws BridgeException {
		try {
			SOAPConnectionFactory factory = (SOAPConnectionFactory)env.getProperty("SoapConnectionFactory");
			SOAPConnection connection = factory.createConnection(logger);
			connection.execute(message, (String)env.getProperty("contentManager"));
		} catch(MalformedURLException e) {
			throw new BridgeException("invalid url", e);
		} catch(IOException e) {
			throw new BridgeException("pf.fragment.bridge.io.error", e);
		} catch (XMLStreamException e) {
			throw new BridgeException("pf.fragment.bridge.xml.error", e);
		} catch (SOAPFault e) {
			String detail = e.getDetail();
			// The detail can be null, in which case the fault takes the generic execution-failed
			// path.
			if (detail != null && detail.indexOf("CM-REQ-4159") != -1) {
				throw new InvalidCredentialsFault("pf.fragment.server.invalidcredentials", null, e);
			}
			throw new BridgeException("pf.fragment.bridge.executionfailed", e);
		}
	}
	
}
