/*
 * Runs one fragment request through a DashboardProcessor and turns the XML it writes into markup,
 * resources and saved portlet state. execute loads the PortletState for the validated session id,
 * fills the WSRPEnvironment with saved state, request values and interaction parameters, buffers
 * the processor output in memory, and then reads the paths chosen by parseFlag into fields that
 * the getters expose. executeAjaxRequest instead copies the processor's XML to the caller's stream
 * while handleResource records state, validator, mode and window state per fragment id. Both
 * finish by writing the resolved mode and window state into fragmentState, which
 * saveStateToDataStorage persists, so one of them must run before that call or getFragmentState.
 */
package com.norbevia.portal.fragment.wsrp;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.meta.Meta;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.fragment.server.DashboardProcessor;
import com.norbevia.portal.fragment.service.WSRPEnvironment;
import com.norbevia.portal.utils.JSONObject;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.utils.exceptions.InvalidCredentialsFault;
import com.norbevia.portal.utils.io.SharedByteArrayOutputStream;
import com.norbevia.portal.xml.stream.CopyStreamFilter;
import com.norbevia.portal.xml.stream.PathIterator;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Fragment {
	/**
	 * Values for execute's parseFlag. Each is a row index into PARSE_PATHS, so 0 selects
	 * GET_MARKUP_PATHS and 1 selects PERFOM_BLOCKING_INTERACTION_PATHS; any other value fails on
	 * the array lookup.
	 */
	public static final int PARSE_GETMARKUP = 0;
	public static final int PARSE_PERFROMBLOCKINGINTERACTION = 1;
		
	//XPath searches
	private static final String[] GET_MARKUP_PATHS = {"/fragment/error",
		"/fragment/markup/mimeType",
		"/fragment/markup/markupString",
		"/fragment/library",
		"/fragment/css",
		"/fragment/preferredTitle",
		"/fragment/state",
		"/fragment/subfragment",
		"/fragment/validator/remote",
		"/fragment/newMode",
		"/fragment/newWindowState"
	};
	/**
	 * The position of each path is the case number that parseResponse switches on. Both arrays
	 * share the first eleven entries in the same order, and entries 11 to 13 (meta, customUpdate,
	 * transientUpdate) can only match under PARSE_PERFROMBLOCKINGINTERACTION. Inserting or
	 * reordering entries changes which case handles which element.
	 */
	private static final String[] PERFOM_BLOCKING_INTERACTION_PATHS = {"/fragment/error",
		"/fragment/markup/mimeType",
		"/fragment/markup/markupString",
		"/fragment/library",
		"/fragment/css",
		"/fragment/preferredTitle",
		"/fragment/state",
		"/fragment/subfragment",
		"/fragment/validator/remote",
		"/fragment/newMode",
		"/fragment/newWindowState",
		"/fragment/meta",
		"/fragment/customUpdate",
		"/fragment/transientUpdate"
	};
	/**
	 * Indices 0, 1 and 2 feed message, detail and code in the error branch of parseResponse.
	 */
	private static final String[] ERROR_PATHS = {"/fragment/error/message", "/fragment/error/details", "/fragment/error/code"};
	private static final String[][] PARSE_PATHS = new String[2][];
	
	/**
	 * matches() needs the whole id to be exactly 32 letters or digits in either case, so a 31- or
	 * 33-character id, or one containing a dash, is rejected.
	 */
	private static Pattern SESSIONID_PATTERN = Pattern.compile("[A-Z0-9]{32}", Pattern.CASE_INSENSITIVE);
	public static final String BRIDGE_FRAGMENT_GATEWAY_PARAM = "bridge-gatewayURL";
	public static final String BRIDGE_FRAGMENT_WEBCONTENT_PARAM = "bridge-webContentURL";
	/**
	 * Paths relative to the web content root. getControllerJavascript prefixes them, and
	 * parseResponse uses the prefixed form to drop duplicate library references.
	 */
	private static final List CONTROLLER_JAVACSCRIPT = new ArrayList();
	/**
	 * Prefixed to the portlet instance key to form fragmentId unless the caller is the fragment
	 * server.
	 */
	private static final String PARENT_ID = "parent_id_4462494718858036181";
	/**
	 * Returned while libraries or styles are still null; next() yields null instead of throwing.
	 */
	private static final Iterator EMPTY_ITERATOR = new Iterator() {

			public boolean hasNext() {
				return false;
			}

			public Object next() {
				return null;
			}

			public void remove() {
			}
			
		};
	
	static {
		PARSE_PATHS[0] = GET_MARKUP_PATHS;
		PARSE_PATHS[1] = PERFOM_BLOCKING_INTERACTION_PATHS;
	}
	
	private WSRPEnvironment env;
	private List libraries;
	private List styles;
	private String markup;
	private String mimeType;
	/**
	 * Replaced on every execute or executeAjaxRequest call and null before the first one, so
	 * getFragmentState and saveStateToDataStorage depend on an earlier execute call.
	 */
	private PortletState fragmentState;
	/**
	 * Set only from the response; when present it takes precedence in getMode, as newWindowState
	 * does in getWindowState.
	 */
	private String newMode;
	private String newWindowState;
	private String preferredTitle;
	private WSRPRequestHelper wsrpRequest;
	private String fragmentId;
	private ServiceLogger logger;
	/**
	 * Lazily built cache of absolute controller script URLs; see getControllerJavascript.
	 */
	private List controllerJavaScript;
	private Meta meta;
	private String customUpdate;
	/**
	 * Stays null unless the response carries at least one transientUpdate element.
	 */
	private JSONObject transientUpdates;
			
	static {
		CONTROLLER_JAVACSCRIPT.add("/camcrypto/base64.js");
		CONTROLLER_JAVACSCRIPT.add("/camcrypto/sha1.js");
		CONTROLLER_JAVACSCRIPT.add("/camcrypto/camcryptoutil.js");
		CONTROLLER_JAVACSCRIPT.add("/camcrypto/authtoken1.js");
		CONTROLLER_JAVACSCRIPT.add("/dojo16/dojo/dojo.js");
		CONTROLLER_JAVACSCRIPT.add("/fragments/xdojo/core.js");
		CONTROLLER_JAVACSCRIPT.add("/fragments/xdojo/cpscore.js");
		CONTROLLER_JAVACSCRIPT.add("/fragments/cps.core.js");
		CONTROLLER_JAVACSCRIPT.add("/common/framework/validator/CValidator.js");
		CONTROLLER_JAVACSCRIPT.add("/fragments/wsrp.js");		
	}
	
	/**
	 * calculateFragmentId runs before logger is assigned and reads env when wsrpRequest is null,
	 * so env must already be usable here.
	 */
	public Fragment(WSRPEnvironment env, WSRPRequestHelper wsrpRequest, ServiceLogger logger) {
		this.env = env;
		this.wsrpRequest = wsrpRequest;
		calculateFragmentId();
		
		this.logger = logger != null ? logger.cloneForClass(Fragment.class) : null;
	}
	
	public void execute(DashboardProcessor processor, int parseFlag) throws BridgeException {
		
		XMLStreamReader reader;
		SharedByteArrayOutputStream out;
		try {			
			// Session id validation happens first, so an invalid id throws BridgeException before
			// any state is loaded or the processor runs.
			fragmentState = new PortletState(getPortletSessionId());
			fragmentState.loadFromDataStorage(env, logger);
			// Must follow loadFromDataStorage, because copySavedStateToEnvironment reads the
			// loaded state to build the request parameters.
			updateEnvironmentForSOAPRequest();
			// Recreated on each call and filled before parsing, because the css path case in
			// parseResponse appends to it. The skin stylesheet therefore always comes first: web
			// content "/wc" with skin "blue" gives "/wc/skins/blue/fragments/portlet.css", and a
			// null skin uses "corporate".
			styles = new ArrayList();
			String skin = env.getSkin();
			StringBuffer buffer = new StringBuffer();
			buffer.append(env.getWebContent()).append("/skins/");
			if(skin != null)
				buffer.append(skin);			
			else
				buffer.append("corporate");
			buffer.append("/fragments/portlet.css");
			styles.add(buffer.toString());
			// The processor writes its whole response into this buffer, which is then reread as
			// XML, so nothing is parsed until process returns.
			out = new SharedByteArrayOutputStream(4096);						
			env.setOutputStream(out);
			processor.process(env);			
			reader = XMLStreamFactory.createXMLStreamReader(out.toStream());			
			parseResponse(reader, parseFlag);			
			
			//Save the updated window state and the mode in the fragment state
			fragmentState.setWindowState(fragmentId, getWindowState());
			fragmentState.setMode(fragmentId, getMode());
			
		} catch (XMLStreamException xse) {
			if(logger != null && logger.isErrorEnabled())
				logger.error("Error while handling http request", xse);
			throw new BridgeException("pf.fragment.bridge.xml.error", xse);		
		} catch (DashboardException e) {
			if(logger != null && logger.isErrorEnabled())
				logger.error("Error while handling soap request", e);
			throw new BridgeException("pf.fragment.bridge.executionfailed", e);	
		}
	}
	
	public void executeAjaxRequest(DashboardProcessor processor, OutputStream output) throws BridgeException {
		SharedByteArrayOutputStream out;
		XMLStreamReader reader;
		try {
			// Unlike execute, this neither loads saved state nor sends saved or request
			// parameters; it only copies the gateway and web content overrides into the
			// parameters.
			fragmentState = new PortletState(getPortletSessionId());
			updateEnvironmentForHttpRequest();
			out = new SharedByteArrayOutputStream(4096);			
			env.setOutputStream(out);
			processor.process(env);
			XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter(output);
			reader = XMLStreamFactory.createXMLStreamReader(out.toStream());
			// The caller's stream receives the XML as handleResource reads it; the writer is
			// closed only after the whole document has passed through.
			handleResource(reader, xsw);
			xsw.close();
			
			//Save the updated window state and the mode in the fragment state
			fragmentState.setWindowState(fragmentId, getWindowState());
			fragmentState.setMode(fragmentId, getMode());
			
		} catch (XMLStreamException xse) {
			if(logger != null && logger.isErrorEnabled())
				logger.error("Error while handling http request", xse);
			throw new BridgeException("pf.fragment.bridge.xml.error", xse);		
		} catch (DashboardException e) {
			if(logger != null && logger.isErrorEnabled())
				logger.error("Error while handling http request", e);
			throw new BridgeException("pf.fragment.bridge.executionfailed", e);	
		}				
	}
	
	/*
	 * Copy the resource and modify the fragment state at the same time
	 */
	private void handleResource(XMLStreamReader fragmentResponseXMLReader, XMLStreamWriter resourceResponseXMLWriter) throws BridgeException {
		try {
			// Each event read from the wrapped reader is also passed to the CopyStreamFilter,
			// which is built on the output writer, so scanning and copying happen in one pass.
			fragmentResponseXMLReader = XMLStreamFactory.createFilteredReader(fragmentResponseXMLReader, new CopyStreamFilter(resourceResponseXMLWriter));
			StringBuffer buffer = null;
			// Top of stack is the fragment id that state and validator values belong to. It starts
			// with this fragment's id, gets one push for the first id inside each fragment
			// element, and is popped at each fragment end. For example,
			// <fragment><id>B</id><state>s</state></fragment> stores s under B and leaves only the
			// own id.
			Stack idStack = new Stack();
			idStack.push(fragmentId);
			// Reset at each fragment start so that only the first id element of a fragment is
			// pushed; later ids inside the same fragment are ignored.
			boolean seenFragmentId = false;
			while(fragmentResponseXMLReader.hasNext()) {
				int event = fragmentResponseXMLReader.next();
				switch(event) {
				case XMLStreamConstants.START_ELEMENT:
					if("state".equals(fragmentResponseXMLReader.getLocalName())) {
						// A non-null buffer means text is being collected for one of the five
						// tracked elements; an existing buffer is kept, so its text so far
						// survives a nested start.
						if(buffer == null)
							buffer = new StringBuffer();
					} else if("newWindowState".equals(fragmentResponseXMLReader.getLocalName())) {
						if(buffer == null)
							buffer = new StringBuffer();
					} else if("newMode".equals(fragmentResponseXMLReader.getLocalName())) {
						if(buffer == null)
							buffer = new StringBuffer();
					} else if("remote".equals(fragmentResponseXMLReader.getLocalName())) {
						if(buffer == null)
							buffer = new StringBuffer();
					} else if("id".equals(fragmentResponseXMLReader.getLocalName())) {
						if(buffer == null)
							buffer = new StringBuffer();
					} else if("fragment".equals(fragmentResponseXMLReader.getLocalName())) {
						seenFragmentId = false;
					}
					
					break;
				case XMLStreamConstants.END_ELEMENT:
					// Any end tag closes the collection, and the matching element name decides
					// where the collected text goes; ids after the first in a fragment are
					// discarded.
					if(buffer != null) {
						if("state".equals(fragmentResponseXMLReader.getLocalName())) {							
							String state = buffer.toString();
							if(idStack.empty()) {
								if(logger != null && logger.isErrorEnabled())
									logger.error("Fragment id is missing while saving the fragment state");								
								throw new BridgeException("pf.fragment.bridge.xml.error");		
							}
							fragmentState.setState((String) idStack.peek(), state);							
						} else if("remote".equals(fragmentResponseXMLReader.getLocalName())) {							
							String validator = buffer.toString();
							if(idStack.empty()) {
								if(logger != null && logger.isErrorEnabled())
									logger.error("Fragment id is missing while saving the fragment validator blob");								
								throw new BridgeException("pf.fragment.bridge.xml.error");					
							}
							fragmentState.setValidator((String) idStack.peek(), validator);
						} else if("newWindowState".equals(fragmentResponseXMLReader.getLocalName())) {							
							newWindowState = buffer.toString();
						} else if("newMode".equals(fragmentResponseXMLReader.getLocalName())) {							
							newMode = buffer.toString();
						} else if("id".equals(fragmentResponseXMLReader.getLocalName()) && !seenFragmentId) {
							seenFragmentId = true;
							idStack.push(buffer.toString());
						}
						buffer = null;
					}
					// A fragment end with an empty stack means the ids and fragment tags do not
					// balance, which is reported as an XML error.
					if("fragment".equals(fragmentResponseXMLReader.getLocalName())) {
						seenFragmentId = false;
						if(idStack.empty()) {
							if(logger != null && logger.isErrorEnabled())
								logger.error("Fragment id is missing when parsing end of fragment");								
							throw new BridgeException("pf.fragment.bridge.xml.error");	
						}
						idStack.pop();
					}
					break;
				case XMLStreamConstants.CHARACTERS:
					// Character data can arrive in several events, so it is appended rather than
					// assigned.
					if(buffer != null)
						buffer.append(fragmentResponseXMLReader.getText());
					break;
				}
			}
		} catch (XMLStreamException e) {
			throw new BridgeException("pf.fragment.bridge.xml.error", e);	
		}
	}
	
	private void parseResponse(XMLStreamReader xsr, int parseFlag) throws BridgeException, XMLStreamException {
		// moveToNextPath returns the index of the matched path in the current array, or -1 at the
		// end of input.
		PathIterator it = new PathIterator(xsr, PARSE_PATHS[parseFlag]);
		int index;
		while((index = it.moveToNextPath()) != -1) {
			switch(index) {
				case 0:						
					String message=null, detail=null, code=null;
					// The error branch switches the iterator to ERROR_PATHS, reads whatever
					// message, details and code exist, and always throws; a code of
					// "invalidCredentials" selects InvalidCredentialsFault, and any other code or
					// none selects BridgeException.
					it.setPathArray(ERROR_PATHS);
					while((index=it.moveToNextPath()) != -1) {
						switch(index) {
							case 0:
								message = it.getElementText();
								break;
							case 1:
								detail = it.getElementText();
								break;
							case 2:
								code = it.getElementText();
								break;
							}				
					}
					if("invalidCredentials".equals(code))
						throw new InvalidCredentialsFault(message);
					else
						throw new BridgeException(message, detail);
				case 1:
					mimeType = it.getElementText();
					break;
				case 2:
					markup = it.getElementText();
					break;
				case 3:
					if(libraries == null)
						libraries = new ArrayList();
					// The href is compared with the absolute controller URLs, so a library equal
					// to web content plus a controller path is skipped. That comparison builds the
					// controller list, which calls into wsrpRequest.
					String href = it.getAttributeValue("", "href");
					//Skip libraries already included by the controller
					if(!getControllerJavascript().contains(href))
						libraries.add(href);
					break;
				case 4:
					styles.add(it.getAttributeValue("", "href"));
					break;
				case 5:
					preferredTitle = it.getElementText();
					break;
				case 6:
					// Top-level state and validator are stored under this fragment's own id;
					// subfragments go through readSubfragmentState.
					fragmentState.setState(fragmentId, it.getElementText());
					break;	
				case 7:
					// The PathIterator is handed over as a plain XMLStreamReader positioned on the
					// subfragment start tag, and it returns after that element's end tag.
					readSubfragmentState(it);
					break;
				case 8:
					fragmentState.setValidator(fragmentId, it.getElementText());
					break;
				case 9:
					newMode = it.getElementText();
					break;
				case 10:
					newWindowState = it.getElementText();
					break;
				case 11:
					meta = new Meta();
					meta.read(it);
					break;
				case 12:
					customUpdate = it.getElementText();
					break;
				case 13:
					// Created once with an array member named "array", and each transientUpdate
					// adds one object to it. For example, name="a" scope="s" with text v gives an
					// object with name "a", value "v" and scope "s"; channel and scope are left
					// out when absent.
					if(transientUpdates == null) {
						transientUpdates = new JSONObject();
						transientUpdates.addArrayMember("array");
					}					
					transientUpdates.addObject();
					// Attributes are read before getElementText, which moves the reader to the end
					// tag where StAX no longer exposes them.
					String name = it.getAttributeValue("", "name");
					String channel = it.getAttributeValue("", "channel");
					String scope = it.getAttributeValue("", "scope");
					String value = it.getElementText();
					transientUpdates.addMember("name", name);
					transientUpdates.addMember("value", value);
					if(channel != null)
						transientUpdates.addMember("channel", channel);
					if(scope != null)
						transientUpdates.addMember("scope", scope);
					transientUpdates.endObject();
					break;
			}	
		}
		// The array is closed only when parsing ends normally; an error element throws before
		// reaching this.
		if(transientUpdates != null)
			transientUpdates.endArray();
	}
	
	/**
	 * level counts open elements that have not been consumed. getElementText leaves the reader on
	 * the element's own end tag, so consumed id, state and remote elements skip the increment via
	 * continue, and the nested call consumes a nested subfragment's end tag. The end tag that
	 * drops level below zero is this subfragment's own, which ends the call.
	 */
	private void readSubfragmentState(XMLStreamReader reader) throws XMLStreamException {
		int level = 0;
		String subFragmentId = null;
		while(reader.hasNext()) {
			int event = reader.next();
			switch(event) {
			case XMLStreamConstants.START_ELEMENT:				
				if("id".equals(reader.getLocalName())) {
					subFragmentId = reader.getElementText();
					continue;
				} else if("state".equals(reader.getLocalName())) {
					// A state or remote that comes before any id falls through to level++; its
					// text is ignored and its end tag only decrements level.
					if(subFragmentId != null) {
						fragmentState.setState(subFragmentId, reader.getElementText());
						continue;
					}
				} else if("remote".equals(reader.getLocalName())) {
					if(subFragmentId != null) {
						fragmentState.setValidator(subFragmentId, reader.getElementText());
						continue;
					}
				} else if("subfragment".equals(reader.getLocalName())) {
					readSubfragmentState(reader);
					continue;
				}
				level ++;
				break;
			case XMLStreamConstants.END_ELEMENT:
				if(--level < 0)
					return;
				break;
			}
		}
	}
	
	private void updateEnvironmentForHttpRequest() throws DashboardException {
		env.copyGatewayAndWebcontentOverrideToEnvParams();

	}
	
	/**
	 * Steps run in order: saved state, then the target, which must be set before sign reads it,
	 * then request values, overrides, the delegate flag, interaction parameters, events and the
	 * signed custom state.
	 */
	private void updateEnvironmentForSOAPRequest() throws DashboardException {		
		//Save the old state in environment parameters
		copySavedStateToEnvironment();
		//Store the target URL
		env.setTarget(buildFragmentProducerURI());
		//Set the mode, window state and user agent values
		env.addParameter("frag-mode", wsrpRequest.getMode());
		env.addParameter("frag-windowState", wsrpRequest.getWindowState());
		env.addParameter("frag-agent", wsrpRequest.getUserAgent());
		env.addParameter("frag-portalAgent", wsrpRequest.getPortalAgent());
		env.patchUserAgent(wsrpRequest.getUserAgent());
		env.addParameter("frag-id", fragmentId);					
		//Set custom web content and gateway details
		env.setWebContentOverride(wsrpRequest.getWebContentURL());
		env.setGatewayOverride(wsrpRequest.getGatewayURL());
		
		env.copyGatewayAndWebcontentOverrideToEnvParams();
			
		//Set the frag-delegate parameter in edit or config mode
		if(("edit".equals(wsrpRequest.getMode()) || "config".equals(wsrpRequest.getMode()))
			&& (wsrpRequest.getPortletHandle().indexOf("#noedit") != -1 || env.isGenericEdit())) {
			env.addParameter("frag-delegate", wsrpRequest.getMode());
		}
		
		Parameters wsrpInteractions = wsrpRequest.getWSRPInteractionParams();
		//Set the interaction parameters
		addInteractionParameters(wsrpInteractions);
		//Set the event list
		env.setEvents(wsrpRequest.getEventsList());
		String state = wsrpRequest.getPortletState();
		// A null or empty portlet state sends no frag-custom; otherwise the value is signed
		// together with the target and the parameter name.
		if(state != null && state.length() > 0)
			env.setParameter("frag-custom", env.sign(env.getTarget(), "frag-custom", state));		
	}
	
	private void copySavedStateToEnvironment() {
		// Application-scope transients are copied first, as plain top-level parameters.
		Parameters applicationScopeTransients = fragmentState.getApplicationScopeTransients();
		if(applicationScopeTransients != null) {
			Iterator it = applicationScopeTransients.iterator();
			while(it.hasNext()) {
				Parameters.NameValuePair transientEntry = (Parameters.NameValuePair) it.next();
				env.setParameter(transientEntry.getName(), transientEntry.getValue());
			}
		}		
		for(Iterator it=fragmentState.getSubFragmentStateIterator();it.hasNext();) {
			PortletState.StateData stateData = (PortletState.StateData) it.next();
			String id = stateData.getId();
			if(stateData != null) {
				// This fragment's own entry becomes top-level frag-state and frag-validator, with
				// its mode and window state coming from the request instead. Every other id is
				// sent as subfragment parameters, including its saved mode and window state.
				if(fragmentId.equals(id)) {
					if(stateData.getState() != null)
						env.setParameter("frag-state", stateData.getState());
					if(stateData.getValidator() != null)
						env.setParameter("frag-validator", stateData.getValidator());
				} else {
					if(stateData.getState() != null)
						env.addSubFragmentParam(id, "frag-state", stateData.getState());
					if(stateData.getValidator() != null)
						env.addSubFragmentParam(id, "frag-validator", stateData.getValidator());
					if(stateData.getMode() != null)
						env.addSubFragmentParam(id, "frag-mode", stateData.getMode());
					if(stateData.getWindowState() != null)
						env.addSubFragmentParam(id, "frag-windowState", stateData.getWindowState());
				} 
			}
		}
	}
	
	private void addInteractionParameters(Parameters wsrpInteractions) {
		// When a subFragmentId is present, every other interaction parameter is routed to that
		// subfragment. Otherwise, names starting with "frag-" are set as single values and the
		// rest are added with all their values; for example, {subFragmentId=B, x=1} sends x=1 to B
		// only.
		String subFragmentId = wsrpInteractions.getValue("subFragmentId");
		if(subFragmentId != null) {
			Iterator it = wsrpInteractions.iterator();
			while(it.hasNext()) {
				Parameters.NameValuePair nvp = (Parameters.NameValuePair)it.next();
				String name = nvp.getName();
				if(!"subFragmentId".equals(name))
					env.addSubFragmentParam(subFragmentId, name, nvp.getValue());
			}						
		} else {
			Iterator it = wsrpInteractions.iterator();
			while(it.hasNext()) {
				Parameters.NameValuePair nvp = (Parameters.NameValuePair)it.next();
				String name = nvp.getName();
				if(name.startsWith("frag-"))
					env.setParameter(name, nvp.getValue());
				else
					env.addParameters(name, nvp.getValues());
			}				
		}
	}
	
	/**
	 * Joins producer handle, portlet handle and registration handle, inserting a leading slash
	 * where one is missing. The portlet handle is cut at '#' and then at ':', so producer "prod",
	 * portlet "p:1#noedit" and registration "r" give "/prod/p/reg/r". An empty handle adds
	 * nothing, giving for example "/prod/reg/r".
	 */
	private String buildFragmentProducerURI() {
		StringBuffer fragProducer = new StringBuffer();
		//Add producer handle
		String producerHandle = env.getProducerHandle();
		if(producerHandle.length() > 0) {
			if(producerHandle.charAt(0) != '/')
				fragProducer.append('/');
		}				
		fragProducer.append(producerHandle);
		//Add portlet handle
		String portletHandle = wsrpRequest.getPortletHandle();
		if(portletHandle.length() > 0) {
			if(portletHandle.charAt(0) != '/')
				fragProducer.append('/');
			int endIndex = portletHandle.indexOf('#');
			if(endIndex != -1) 
				portletHandle = portletHandle.substring(0, endIndex);
			endIndex = portletHandle.indexOf(':');
			if(endIndex != -1) 
				portletHandle = portletHandle.substring(0, endIndex);
			fragProducer.append(portletHandle);
		}
		fragProducer.append("/reg/").append(wsrpRequest.getRegistrationHandle());
		return fragProducer.toString();
	}
	
	public Iterator getLibrariesIterator() {
		return libraries != null ? libraries.iterator() : EMPTY_ITERATOR;
	}
	
	public Iterator getStylesIterator() {
		return styles != null ? styles.iterator() : EMPTY_ITERATOR;
	}
	
	public String getMarkup() {
		return markup;
	}
	
	public String getMimeType() {
		return mimeType;
	}

	public PortletState getFragmentState() {
		return fragmentState;
	}
	
	/**
	 * Precedence is the response's newMode, then the frag-mode parameter, then the request mode,
	 * then "view"; getWindowState follows the same order, ending with "normal".
	 */
	public String getMode() {
		String mode = newMode;
		if(mode == null) {
			mode = env.getParameter("frag-mode");
			if(mode == null)
				mode = wsrpRequest != null ? wsrpRequest.getMode() : null;
			if(mode == null)
				mode = "view";
		}	
		return mode;
	}
	
	public String getWindowState() {
		String windowState = newWindowState;
		if(windowState == null) {
			windowState = env.getParameter("frag-windowState");
			if(windowState == null)
				windowState = wsrpRequest != null ? wsrpRequest.getWindowState() : null;
			if(windowState == null)
				windowState = "normal";
		}
		return windowState;
	}
	
	public String getPreferredTitle() {
		return preferredTitle;
	}
	
	public String getFragmentId() {
		return fragmentId;
	}

	//Builds the fragment id from the parent id and the portlet instance key
	private void calculateFragmentId() {
		if(wsrpRequest != null) {
			boolean excludeParentId = wsrpRequest.isCallerFragmentServer();
			if(excludeParentId)
				fragmentId = wsrpRequest.getPortletInstanceKey();
			else
				fragmentId = new StringBuffer(PARENT_ID).append(wsrpRequest.getPortletInstanceKey()).toString();			
		} else {
			fragmentId = env.getParameter("frag-id");
		}
	}
	
	/**
	 * Persists the state built by the last execute call, including the mode and window state
	 * written at its end.
	 */
	public void saveStateToDataStorage() throws BridgeException {
		fragmentState.saveToDataStorage(env, logger);
	}
	
	private String getPortletSessionId() throws BridgeException {
		//Take the session id from the WSRP request or the environment and validate it
		String sessionId;
		// The request's session id takes priority; env is used only when there is no WSRP request.
		if(wsrpRequest != null)
			sessionId = wsrpRequest.getPortletSessionID();
		else
			sessionId = env.getSessionId();
		if (!isSessionIdValid(sessionId)) {
			if(logger != null && logger.isErrorEnabled())
				logger.error( "Validation failed for sessionId parameter '" + sessionId + "'");
			throw new BridgeException("pf.fragment.validation.verifyfailed");
			
		}
		return sessionId;
	}
	
	private boolean isSessionIdValid(String sessionId)	{
		if (sessionId == null) {
			return false;
		}
		return SESSIONID_PATTERN.matcher(sessionId).matches();
	}
	
	public Iterator getControllerJavascriptIterator() {
		return getControllerJavascript().iterator();
	}
	
	/**
	 * Built once per instance and needs a WSRP request. "/fragments/xdojo/cpscore.js" does not end
	 * with "/core.js", so the two branches never both match. Exactly one of the two scripts is
	 * kept, depending on whether the portal agent contains "norbevia".
	 */
	private List getControllerJavascript() {
		if(controllerJavaScript == null) {
			controllerJavaScript = new ArrayList();
			// Each entry becomes web content plus the relative path, e.g. "/wc" +
			// "/fragments/wsrp.js" gives "/wc/fragments/wsrp.js", kept in the declared order;
			// parseResponse compares library hrefs against exactly this form.
			String webContent = env.getWebContent();
			for(Iterator it = CONTROLLER_JAVACSCRIPT.iterator();it.hasNext();) {
				String libRef = (String)it.next();
				if(libRef.endsWith("/core.js")) {
					if(wsrpRequest.getPortalAgent().contains("norbevia"))
						controllerJavaScript.add(webContent + libRef);
				} else if(libRef.endsWith("/cpscore.js")) {
					if(!wsrpRequest.getPortalAgent().contains("norbevia"))
						controllerJavaScript.add(webContent + libRef);
				} else {
					controllerJavaScript.add(webContent + libRef);
				}
			}						
		}
		return controllerJavaScript;
	}
	
	public String getCustomUpdate() {
		return customUpdate;
	}
	
	public Meta getMeta() {
		return meta;
	}
	
	public String getParentId() {
		return PARENT_ID;
	}
	
	/**
	 * Null unless parseResponse saw a transientUpdate; when set, its array has already been
	 * closed.
	 */
	public JSONObject getTransientUpdates() {
		return transientUpdates;
	}
}
