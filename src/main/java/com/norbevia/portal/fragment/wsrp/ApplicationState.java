package com.norbevia.portal.fragment.wsrp;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.service.WSRPEnvironment;
import com.norbevia.portal.utils.AddRuntimeState;
import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.xts.XTSException;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ApplicationState
{
	public final static String WSRP_BRIDGE_APP_STATE = "CPS_WSRP_BRIDGE_APP_STATE";
	
	private Parameters transients;

	public Parameters getTransient()
	{
		return transients;
	}
	
	public void setTransients(Parameters transients)
	{
		this.transients = transients;
	}
	
	/**
	 * Writes the currently known transients as an application state
	 * document to the TDS.
	 * 
	 * @throws BridgeException if there is a problem updating the state in the TDS.
	 */
	public void saveToDataStorage(WSRPEnvironment env, ServiceLogger logger) throws BridgeException 
	{
		// With no transients set, nothing is written to the TDS and no error is raised.
		if( transients != null ) {
			AddRuntimeState addRuntimeState = new AddRuntimeState();
	        StringBuffer buffer = new StringBuffer();
	        buffer.append("<appState><transients>");
	        // The transients text is XML-encoded so characters in it cannot break the surrounding
	        // appState markup.
	        EncodingUtils.xmlEncode(transients.toString(), buffer);
	        buffer.append("</transients></appState>");
	        addRuntimeState.addState(ApplicationState.WSRP_BRIDGE_APP_STATE, buffer.toString());
	        try
	        {
	        	addRuntimeState.saveToDataStorage(env.getPassportID());
	        }
	        catch (XTSException e)
	        {
	        	// XTSException is wrapped so callers only deal with BridgeException.
	        	throw new BridgeException("TDS error", e);
	        }
		 
		}
	}
	
	/**
	 * read the xml passed from the portal and pick up
	 * the transients it contains
	 * 
	 * @param xsr
	 * @throws XMLStreamException
	 */
	public void read(XMLStreamReader xsr) throws XMLStreamException {
		int event;
		// Counts elements opened since the call. An END_ELEMENT that takes it below zero closes
		// the element the reader started in, so reading stops there.
		int level = 0;
		while (xsr.hasNext()) {
			event = xsr.next();
			
			switch(event) {
			case XMLStreamConstants.END_ELEMENT:
				if (--level < 0) return;
				break;
			case XMLStreamConstants.START_ELEMENT:
				String localName = xsr.getLocalName();
				if( "transients".equals(localName) ) {
					// getElementText consumes through the closing tag, so this element never
					// yields an END_ELEMENT here and must not bump the level.
					transients = Parameters.parse(xsr.getElementText());
				} else {
					level++;
				}
				break;
			default:
				break;
			}
		}
	}
}
