/*
 * Keeps WSRP bridge state per sub-fragment (mode, window state, state string, validator), keyed by
 * fragment id, plus an optional application state. The list is filled either by handle(), which
 * parses a query response whose value elements hold embedded XML, or by loadFromDataStorage();
 * both reset the list first and pass each XML string to readState(). Setters reach entries through
 * getStateData(), which creates missing entries, and each entry flags itself when a value changes.
 * saveToDataStorage() writes only flagged entries, under a key of session id plus the fragment
 * id's hash code, and destroy() removes by that same key.
 */
package com.norbevia.portal.fragment.wsrp;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.service.WSRPEnvironment;
import com.norbevia.portal.soap.IXMLHandler;
import com.norbevia.portal.utils.AddRuntimeState;
import com.norbevia.portal.utils.LocalizableRuntimeException;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.xml.stream.PathIterator;
import com.norbevia.portal.xml.stream.XMLStreamFactory;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.util.TDSStorageHelper;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Represents an WSRP portlet state
 * The portlet state is composed of a parent fragment state 
 * and a list of states for each sub-fragments 
 * 
 */
public class PortletState implements IXMLHandler 
{
   // TDS state value paths
	private static final String[] STATE_PATH = {"/queryResponse/queryResult/item/state/value"};
	private static final String[] STATE_DELETE_COUNT_PATH = {"/deleteResponse/count"};	
	
	/**
	 * Shared iterator handed out when no sub-fragment state exists, so callers never get null;
	 * remove does nothing and next returns null.
	 */
	private static final Iterator EMPTY_ITERATOR = new Iterator()
	{
		public void remove()
		{
		}
		
		public boolean hasNext()
		{
			return false;
		}
		
		public Object next()
		{
			return null;
		}
	};
	
	/**
	 * StateData entries. Created lazily by getStateData, and replaced outright by handle and
	 * loadFromDataStorage.
	 */
	private List subFragmentStates;
	/**
	 * One-entry cache for getStateData; it must be cleared whenever the list is replaced so it
	 * cannot point at an entry outside the list.
	 */
	private StateData lastAccessedState;
	/**
	 * Prefix of every storage key this class reads, writes or removes.
	 */
	private String sessionId;
	/**
	 * Set by readState for each appState element, so the last one read wins; null until one is
	 * read.
	 */
	private ApplicationState applicationState;
	
	/**
	 * Create a portlet state representation with no sub-fragment state
	 * 
	 * @param id session id
	 */
	public PortletState(String id)
	{
		sessionId = id;
	}
	
	/**
	 * Retrieve or creates a state for specific fragment id
	 * 
	 * @param id
	 * @return
	 */
	private StateData getStateData(String id)
	{
		// Repeated calls for the same fragment id skip the linear search.
		if ((lastAccessedState != null) && lastAccessedState.id.equals(id))
		{
			return lastAccessedState;
		}
		
		if (subFragmentStates == null)
		{
			subFragmentStates = new ArrayList();
		}

		StateData stateData = null;
		int size = subFragmentStates.size();
		
		// The first entry with a matching id wins, so a later duplicate read from XML is never
		// returned here.
		for (int i = 0; i < size; i++)
		{
			stateData = (StateData)subFragmentStates.get(i);
			if (stateData.getId().equals(id))
			{
				lastAccessedState = stateData;
				return stateData;
			}				
		}
		
		// A new entry starts with all values null, so its first setter call always marks it
		// modified, even when the new value is also null.
		stateData = new StateData();
		stateData.setId(id);
		subFragmentStates.add(stateData);
		lastAccessedState = stateData;		
		return stateData;
	}
	
	public Parameters getApplicationScopeTransients()
	{
		// Null when no appState element has been read.
		return applicationState != null ? applicationState.getTransient() : null;
	}
	
	/**
	 * Retrieve an iterator on the list of toplevel fragment states
	 * 
	 * @return the iterator list, will never be null
	 */
	public Iterator getSubFragmentStateIterator()
	{
		if (subFragmentStates != null)
		{
			return subFragmentStates.iterator();
		}
		
		return EMPTY_ITERATOR;
	}
	
	/**
	 * Set the mode for specified sub-fragment
	 * 
	 * @param id fragment id
	 * @param mode fragment mode
	 */
	public void setMode(String id, String mode)
	{
		StateData data = getStateData(id);
		data.setMode(mode);
	}

	/**
	 * Set the window state for sepcified sub-fragment
	 * 
	 * @param id fragment id
	 * @param windowState state of the window
	 */
	public void setWindowState(String id, String windowState)
	{
		StateData data = getStateData(id);
		data.setWindowState(windowState);
	}

	/**
	 * Set the state for the sub-fragment
	 * 
	 * @param id fragment id
	 * @param state state associated with the sub-fragement
	 */
	public void setState(String id, String state)
	{
		StateData data = getStateData(id);
		data.setState(state);
	}

	/**
	 * Set the validator for the sub-fragment
	 * 
	 * @param id fragment id
	 * @param validator associated with the sub-fragment
	 */
	public void setValidator(String id, String validator)
	{
		StateData data = getStateData(id);
		data.setValidator(validator);
	}
	
	// Parsing section
	public void handle(XMLStreamReader reader) throws XMLStreamException
	{
		// applicationState is not reset here, so a value read earlier survives unless the response
		// carries a new appState element.
		subFragmentStates = new ArrayList();
		lastAccessedState = null;
		PathIterator it = new PathIterator(reader, STATE_PATH);
		
		// Each match of STATE_PATH carries a whole XML document as its text; empty text is skipped
		// rather than parsed.
		while (it.moveToNextPath() != -1)
		{
			String stateXml = it.getElementText();
			if (stateXml.length() > 0)
			{
				XMLStreamReader xsr = XMLStreamFactory.createXMLStreamReader((new StringReader(stateXml)));
				readState(xsr);
			}
		}
	}
	
	/**
	 * Scans every event; StateData.read consumes a data element up to its end tag before scanning
	 * resumes. Parsed entries are appended unflagged, so saving does not rewrite them unless a
	 * setter changes a value.
	 */
	private void readState(XMLStreamReader xsr) throws XMLStreamException 
	{
		int event;
		while (xsr.hasNext()) 
		{
			event = xsr.next();
			if (event == XMLStreamConstants.START_ELEMENT)
			{
				String localName = xsr.getLocalName();
				
				if ("data".equals(localName))
				{
					StateData data = new StateData();
					data.read(xsr);
					subFragmentStates.add(data);
				}
				else if ("appState".equals(localName))
				{
					applicationState = new ApplicationState();
					applicationState.read(xsr);
				}
			}
		}
	}
		
	/**
	 * Entries with a null value are skipped; a parse error surfaces as a BridgeException with an
	 * empty message.
	 */
	private void loadStateFromDataStorage(List vList) throws BridgeException
	{
		try
		{
			// load all values one by one.
			TDSStorageHelper.NameValue nv;
			XMLStreamReader xsr;
			for (int i = 0; i < vList.size(); ++i)
			{
				nv = (TDSStorageHelper.NameValue) vList.get(i);
				
				if (nv.value != null)
				{
					xsr = XMLStreamFactory.createXMLStreamReader((new StringReader(nv.value)));				
					readState(xsr);
				}
			}
		}
		catch (XMLStreamException e)
		{
			throw new BridgeException("", e);
		}
	}

	/**
	 * Two prefix queries: keys starting with the session id, which matches the keys
	 * saveToDataStorage writes, then the application-state keys. Both feed the same list and the
	 * same applicationState field.
	 */
	public void loadFromDataStorage(WSRPEnvironment env, ServiceLogger logger) throws BridgeException
	{
		subFragmentStates = new ArrayList();
		lastAccessedState = null;
		
		try
		{			
			// Get sub-fragment states
			List vList1 = TDSStorageHelper.instance.getMappedValueList(env.getPassportID(),
					"portlets",
					sessionId,
					"starts-with");
			
			loadStateFromDataStorage(vList1); 
			
			// Now retrieve application state
			List vList2  = TDSStorageHelper.instance.getMappedValueList(env.getPassportID(),
					"portlets",
					  "CPS_WSRP_BRIDGE_APP_STATE",
					"starts-with");
			loadStateFromDataStorage(vList2);
		}
		catch (XTSException e)
		{
			throw new BridgeException("TDS error",e);
		}
	}
	
	public void saveToDataStorage(WSRPEnvironment env, ServiceLogger logger) throws BridgeException
	{
	    // Storage is called only if at least one entry is flagged; otherwise nothing is written.
	    boolean isModified = false;
		AddRuntimeState addRuntimeState = new AddRuntimeState();
		StateData data;
		
		if (subFragmentStates != null)
		{
			for (Iterator it = subFragmentStates.iterator(); it.hasNext(); )
			{
				data = (StateData)it.next();
				if (data.isModified())
				{
				    // For example, session id "S1" and fragment id "ab" ("ab".hashCode() is
				    // 97*31+98 = 3105) give the key "S13105". A negative hash code puts a minus
				    // sign in the key.
				    final String fragmentId = sessionId + data.getId().hashCode();
				    addRuntimeState.addState(fragmentId, data.toString());
					
				    if (!isModified) isModified = true;					
				}
			}
		}

		if (isModified)
		{
			try 
			{
				addRuntimeState.saveToDataStorage(env.getPassportID());
			} 
			catch (XTSException e) 
			{
				throw new BridgeException("TDS error",e);
			}
		}
	}
	
	/**
	 * Builds the key the same way as saveToDataStorage. It returns 0 when removal succeeds, and
	 * storage errors become a BridgeException.
	 */
	public int destroy(String id, WSRPEnvironment env, ServiceLogger logger) throws BridgeException
	{
		try
		{
			TDSStorageHelper.instance.removeMappedValue(env.getPassportID(),
					"portlets", sessionId + id.hashCode());
			return 0;
		}
		catch (XTSException e)
		{
			throw new BridgeException("TDS error",e);
		}
	}
	
	/**
	 * State information for bridge running
	 * 
	 */
	public class StateData
	{
		private String id;
		/**
		 * Set to true by the first setter that changes a value and never set back to false in this
		 * class; read() leaves it untouched.
		 */
		private boolean isStateModified;
		private String mode;
		private String windowState;
		private String state;
		private String validator;
		
		/**
		 * Return true when at least one state information has been changed 
		 * 
		 * @return
		 */
		public boolean isModified()
		{
			return isStateModified;
		}
		
		public String getMode()
		{
			return mode;
		}
		
		public String getId()
		{
			return id;
		}

		public String getWindowState()
		{
			return windowState;
		}
		
		public String getState()
		{
			return state;
		}

		public String getValidator()
		{
			return validator;
		}

		private void setId(String id)
		{
			this.id = id;
		}

		private void setMode(String mode)
		{
			if (!isStateModified)
			{
				// Once the flag is true, comparisons stop. With a null old value the entry always
				// counts as changed; for example, mode "view" followed by setMode("view") leaves
				// the flag false.
				isStateModified = (this.mode == null) || !this.mode.equals(mode);
			}
			this.mode = mode;
		}
		
		private void setWindowState(String windowState)
		{
			if (!isStateModified)
			{
				isStateModified = (this.windowState == null) || !this.windowState.equals(windowState);
			}
			this.windowState = windowState;
		}
		
		private void setValidator(String validator)
		{
			if (!isStateModified)
			{
				isStateModified = (this.validator == null) || !this.validator.equals(validator);
			}
			this.validator = validator;
		}

		private void setState(String state)
		{
			if (!isStateModified)
			{
				isStateModified = (this.state == null) || !this.state.equals(state);
			}
			this.state = state;
		}
		
		/**
		 * Expects the reader to be on the data start tag, since the id attribute is read before
		 * advancing. getElementText leaves the reader on the end tag of each known child, so only
		 * unknown children change level. For <data id="x"><mode>v</mode><foo/></data>, foo takes
		 * level to 1 and back to 0, and the data end tag makes it -1 and returns.
		 */
		private void read(XMLStreamReader xsr) throws XMLStreamException 
		{
			id = xsr.getAttributeValue("", "id");
			
			
			int event;
			int level = 0;
			
			while (xsr.hasNext()) 
			{
				event = xsr.next();
				
				switch (event)
				{
				case XMLStreamConstants.START_ELEMENT:
					String localName = xsr.getLocalName();
					if ("state".equals(localName))
					{
						state = xsr.getElementText();						
					}
					else if ("validator".equals(localName))
					{
						validator = xsr.getElementText();						
					}
					else if ("windowState".equals(localName))
					{
						windowState = xsr.getElementText();						
					}
					else if ("mode".equals(localName))
					{
						mode = xsr.getElementText();						
					}
					else
					{
						++level;
					}					
					break;
				case XMLStreamConstants.END_ELEMENT:
					if (--level < 0)
					{
						return;
					}
					break;
				}
			}
		}
		
		/**
		 * Writes children in a fixed order and omits null values; read accepts any order, so a
		 * round trip keeps every non-null field.
		 */
		private void toXML(XMLStreamWriter xsw) throws XMLStreamException
		{
			xsw.writeStartElement("data");
			if (id != null)
			{
				xsw.writeAttribute("id", id);
			}

			if (state != null)
			{
				xsw.writeStartElement("state");
				xsw.writeCharacters(state);
				xsw.writeEndElement();
			}

			if (validator != null)
			{
				xsw.writeStartElement("validator");
				xsw.writeCharacters(validator);
				xsw.writeEndElement();
			}

			if (windowState != null)
			{
				xsw.writeStartElement("windowState");
				xsw.writeCharacters(windowState);
				xsw.writeEndElement();
			}

			if (mode != null)
			{
				xsw.writeStartElement("mode");
				xsw.writeCharacters(mode);
				xsw.writeEndElement();
			}
			
			xsw.writeEndElement();
		}

		/**
		 * Produces the single data element string that saveToDataStorage stores and readState can
		 * parse back; a stream error becomes an unchecked exception.
		 */
		public String toString()
		{
			try
			{
				StringWriter writer = new StringWriter();
				XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter(writer);
				toXML(xsw);
				// Flush before reading the buffer so any output still held by the stream writer
				// reaches the StringWriter.
				xsw.flush();		
				xsw.close();
				return writer.getBuffer().toString();
			}
			catch (XMLStreamException e)
			{
				throw new LocalizableRuntimeException("pf.fragment.bridge.xml.error",e);
			}
		}

	}
}
