/*
 * Pipeline stage that, configured from XML, records session transient updates, shares selected
 * transient parameters across channels through TDS storage, and rewrites navigation ids in
 * parameter sets to store ids. initialize fills channelProperty, sharedProperties and navIds from
 * the config once; executeImpl then runs HandleTransients and afterwards convertNavIdsToStoreIds
 * on each request. Shared values are stored under keys of the form handle:channel#name. The
 * registration handle comes straight from the extra info or is looked up by producer id in Content
 * Manager and cached in registrationHandles.
 */
package com.norbevia.portal.fragment.producer.process.common;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.producer.helpers.XMLParameters;
import com.norbevia.portal.fragment.producer.stage.Stage;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.fragment.server.pipeline.helper.NavHelper;
import com.norbevia.portal.schemas.fragments.Default;
import com.norbevia.portal.schemas.fragments.Fragment;
import com.norbevia.portal.schemas.fragments.Meta;
import com.norbevia.portal.schemas.fragments.Properties;
import com.norbevia.portal.soap.IXMLHandler;
import com.norbevia.portal.soap.SOAPConnection;
import com.norbevia.portal.soap.SOAPConnectionFactory;
import com.norbevia.portal.soap.SOAPFault;
import com.norbevia.portal.soap.SOAPMessage;
import com.norbevia.portal.soap.impl.bus.cm.Query;
import com.norbevia.portal.utils.AddRuntimeState;
import com.norbevia.portal.utils.Cache;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.utils.exceptions.InvalidCredentialsFault;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.util.TDSStorageHelper;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class BackwardCompatibiltySupport extends Stage
{
	/**
	 * NavIdParameter entries built by initialize; stays null when the config has no
	 * navIdsParameters element, and convertNavIdsToStoreIds then does nothing.
	 */
	private List navIds;
	/**
	 * SharedParameter entries; null (no sharedParameters element) makes HandleTransients skip the
	 * whole registration, save and load part.
	 */
	private List sharedProperties;
	/**
	 * Producer id to registration handle, so Content Manager is queried for a producer only while
	 * no cached entry exists.
	 */
	private Cache registrationHandles;
	/**
	 * Name of the parameter that holds the channel, taken from the channelParameter element;
	 * getChannel reads it from interaction or custom params.
	 */
	private String channelProperty;
	private ServiceLogger logger;
	
	private final static String[] STATE_PATH = {
		"/queryResponse/queryResult/item/defaultName/value",
		"/queryResponse/queryResult/item/state"
	};
	
	public BackwardCompatibiltySupport(ServiceLogger logger)
	{
		super(logger);
		// A null logger stays null, which is why every logging call below checks for null first.
		this.logger = logger != null ? logger.cloneForClass(BackwardCompatibiltySupport.class) : null;
		registrationHandles = new Cache(3600L, 86400L, 0);
	}

	@Override
	public void initialize(Map inputs) throws PipelineException
	{
		try
		{
			XMLStreamReader xsr = (XMLStreamReader)inputs.get("config");
			if (xsr != null)
			{
				boolean collectSharedParams = false;
				boolean collectNavIdsParams = false;
				// Single pass over the config events; the two flags make a "parameter" element
				// count only inside its matching container, so the same element name serves both
				// lists.
				while (xsr.hasNext())
				{
					xsr.next();
					if (xsr.isStartElement())
					{
						String localName = xsr.getLocalName();
						if ("channelParameter".equals(localName))
						{
							channelProperty = xsr.getElementText();
						}
						else if ("sharedParameters".equals(localName))
						{
							sharedProperties = new ArrayList();
							collectSharedParams = true;
						}
						else if (collectSharedParams && "parameter".equals(localName))
						{
							SharedParameter sp = new SharedParameter();
							// The attribute must be read before getElementText, which moves the
							// reader to the end element where attributes are no longer available.
							String saveToCM = xsr.getAttributeValue("", "saveToCM");
							sp.name = xsr.getElementText();
							sp.saveToCM = "true".equalsIgnoreCase(saveToCM);
							sharedProperties.add(sp);
						}
						else if ("navIdsParameters".equals(localName))
						{
							navIds = new ArrayList();
							collectNavIdsParams = true;
						}
						else if (collectNavIdsParams && "parameter".equals(localName))
						{
							NavIdParameter nip = new NavIdParameter();
							String type = xsr.getAttributeValue("", "type");
							// An unrecognised type value leaves nip.type at the int default 0, so
							// it is treated like interaction just as a missing attribute is.
							if (type != null)
							{
								if ("interaction".equals(type))
								{
									nip.type = 0;
								}
								else if ("transient".equals(type))
								{
									nip.type = 1;
								}
								else if ("custom".equals(type))
								{
									nip.type = 2;
								}
							}
							else
							{
								// default from interaction params
								nip.type = 0;
							}
							nip.name = xsr.getElementText();
							navIds.add(nip);
						}
					}
					else if (xsr.isEndElement())
					{
						String localName = xsr.getLocalName();
						if ("sharedParameters".equals(localName))
						{
							collectSharedParams = false;
						}
						else if ("navIdsParameters".equals(localName))
						{
							collectNavIdsParams = false;
						}
					}
				}
			}
		}
		catch (XMLStreamException e)
		{
			if (logger != null  && logger.isErrorEnabled())
            {
                logger.error("Could not initialize process '" + getName() + "'", e);
            }
            // The stream error is only logged; the thrown PipelineException carries no cause.
            throw new PipelineException("Could not initialize process '" + getName() + "'");
		}
	}

	protected void executeImpl(StageContext context) throws PipelineException
	{
		// Transients are handled first, so values this step loads into the transient params are
		// also converted by the nav id step.
		HandleTransients(context);
		convertNavIdsToStoreIds(context);
	}
	
	private void HandleTransients(StageContext context) throws PipelineException
	{
		XMLParameters customs = context.getCustomsParams();
		XMLParameters interactions = context.getInteractionParams();
		Parameters controllerParams = context.getControllerParams();
		String channel = getChannel(customs, interactions, controllerParams);
		
		String transientUpdate = null;
		String transientUpdateValue = null;
		if (interactions != null)
		{
			transientUpdate = interactions.getValue("sessionTransient");
			// Only a non-empty sessionTransient triggers an update; a missing transientValue
			// becomes "", so the update always carries a value.
			if (transientUpdate != null && transientUpdate.length() > 0)
			{
				transientUpdateValue = interactions.getValue("transientValue");
				if (transientUpdateValue == null)
				{
					transientUpdateValue = "";
				}
				Fragment fragment = context.getFragment();
				if (fragment != null)
				{
					Fragment.TransientUpdate tu = fragment.new TransientUpdate();
					tu.setChannel(channel);
					tu.setName(transientUpdate);
					tu.setValue(transientUpdateValue);
					tu.setScope("application");
					// The update is also copied into the transient params below, so later stages
					// of this request already see the new value.
					fragment.addTransientUpdate(tu);
				}
				
				XMLParameters transients = context.getTransientParams();
				if (transients != null)
				{
					transients.setParameter(transientUpdate, transientUpdateValue);
				}
			}
		}
		String extraInfo = context.getExtraInfo();
		// The sharing steps need all three: extra info, configured shared parameters and a
		// resolvable registration handle; without one of them only the update above happens.
		if (extraInfo != null && extraInfo.length() > 0)
		{
			if (sharedProperties != null)
			{
				String registrationHandle = getRegistragtionHandle(extraInfo, context);
				if (registrationHandle != null)
				{
					XMLParameters transients = context.getTransientParams();
					if (transients != null)
					{
						// did the channel change?
						if (!channel.equals(controllerParams != null ? controllerParams.getValue("frag-channel") : null))
						{
							Iterator it = sharedProperties.iterator();
							while (it.hasNext())
							{
								SharedParameter prop = (SharedParameter)it.next();
								if (prop.saveToCM)
								{
									transients.remove(prop.name);
								}
							}
						}
					}
					// With an empty channel nothing is saved or loaded, since the storage key
					// would lack its channel part.
					if (channel.length() > 0)
					{
						if (transientUpdate != null)
						{
							// Saving happens before loading, so the load below reads back the
							// value just written together with the other shared values.
							saveTransientToSession(transientUpdate, transientUpdateValue, registrationHandle, channel, context);
						}
						loadTransientPropertiesFromCM(registrationHandle, channel, context);
					}
				}
			}
		}
	}
	
	/**
	 * Example with channelProperty "region": in edit mode with formaction "save" the interaction
	 * value "p_region" is used; otherwise, or if that is null, the custom value "region" is used;
	 * if both are missing the result is "", never null.
	 */
	private String getChannel(XMLParameters customs, XMLParameters interactions, Parameters controllerParams)
	{
		String channel = null;
		if (controllerParams != null && interactions != null)
		{
			if ("edit".equals(controllerParams.getValue("frag-mode")) && "save".equals(interactions.getValue("formaction")))
			{
				channel = interactions.getValue("p_" + channelProperty);
			}
		}
		if (channel == null & customs != null)
		{
			channel = customs.getValue(channelProperty);
		}
		if (channel == null)
		{
			channel = "";
		}
		return channel;
	}

	/**
	 * Without a fragment or its meta no defaults are updated. Keys look like "h1:east#region". The "starts-with" lookup can
	 * also return "h1:east#regionCode". The prefix is stripped before the value is set as a
	 * transient.
	 */
	private void loadTransientPropertiesFromCM(String registrationHandle, String channel, StageContext stageContext) throws PipelineException
	{
		XMLParameters transients = stageContext.getTransientParams();
		Fragment fragment = stageContext.getFragment();
		Meta meta = fragment != null ? fragment.getMeta() : null;
		// With no meta the count is 0 and the default-updating loop below is skipped.
		int transientCount = meta != null ? meta.getTransientPropertiesCount() : 0;
		if (sharedProperties.size() > 0 && transients != null)
		{
			String keyPrefix = registrationHandle + ":" + channel + "#";
			try
			{
				Iterator it = sharedProperties.iterator();
				while (it.hasNext())
				{
					SharedParameter prop = (SharedParameter)it.next();
					String kname = keyPrefix + prop.name;
					// One starts-with query per shared property in the "portlets" area for the
					// passport; key "h1:east#region" may match several stored names.
					List l = TDSStorageHelper.instance.getMappedValueList(stageContext.getEnv().getPassportID(), "portlets", kname, "starts-with");
					for (int j = 0; j < l.size(); j++)
					{
						TDSStorageHelper.NameValue nv = (TDSStorageHelper.NameValue)l.get(j);
						String name = nv.name;
						String value = nv.value;
						if (name != null)
						{
							// Names that do not carry the prefix are set under their full stored
							// name.
							if (name.startsWith(keyPrefix))
							{
								name = name.substring(keyPrefix.length());
							}
							transients.setParameter(name, value);
							
							// Every transient property of that name gets the loaded value as its
							// default, and a Default is created when none exists.
							for (int i = 0; i < transientCount; i++)
							{
								Properties p = meta.getTransientProperties(i);
								if (name.equals(p.getName()))
								{
									Default di = p.getDefault();
									if (di == null)
									{
										di = new Default();
										p.setDefault(di);
									}
									di.setValue(value);
								}
							}
						}
					}
				}
			}
			catch (XTSException e)
			{
				// TDS failures stop the stage; the XTSException is kept as the cause.
				throw new PipelineException("TDS error", e);
			}
		}
	}

	/**
	 * Writes one runtime state entry keyed handle:channel#name, e.g. "h1:east#region", to data
	 * storage for the current passport.
	 */
	private void saveTransientToSession(String transientUpdate, String value, String registrationHandle, String channel, StageContext context) throws PipelineException
	{
		AddRuntimeState addRuntimeState = new AddRuntimeState();
		context.getBusHeader();
		addRuntimeState.addState(registrationHandle + ":" + channel + "#" + transientUpdate, value);
		try
		{
			addRuntimeState.saveToDataStorage(context.getEnv().getPassportID());
		}
		catch (XTSException e)
		{
			throw new PipelineException("TDS error", e);
		}
	}

	/**
	 * A "/reg/" segment wins; otherwise the "/prod/" id is resolved from the cache or Content
	 * Manager. An empty lookup result is not cached, so it is retried on the next request; null
	 * means neither marker gave a handle.
	 */
	private String getRegistragtionHandle(String extraInfo, StageContext stageContext) throws PipelineException
	{
		String registration = extractParamFromExtraInfo("/reg/", extraInfo);
		if (registration != null)
		{
			return registration;
		}
		
		String producerId = extractParamFromExtraInfo("/prod/", extraInfo);
		if (producerId != null)
		{
			if (registrationHandles.containsKey(producerId))
			{
				return (String)registrationHandles.get(producerId);
			}
			String registrationHandle = getRegistrationHandleFromCM(producerId, stageContext);
			if (registrationHandle.length() > 0)
			{
				registrationHandles.put(producerId, registrationHandle);
				return registrationHandle;
			}
		}

		return null;
	}
	
	/**
	 * Queries storeID("producerId") for its registration property; the value is itself XML and its
	 * registrationHandle element text is the result, or "" when absent. The handler writes into a
	 * final StringBuffer because the anonymous class cannot assign a local variable.
	 */
	private String getRegistrationHandleFromCM(String producerId, StageContext stageContext) throws PipelineException
	{
		Query query = new Query();
		query.setSearchPath("storeID(\"" + producerId + "\")");
		query.addProperty("registration");
	    Object header = stageContext.getBusHeader();
		query.setBusHeader(header != null ? header.toString() : null);
		final StringBuffer registrationHandle = new StringBuffer();
		query.setResponseBodyHandler(new IXMLHandler()
		{
			public void handle(XMLStreamReader reader) throws XMLStreamException
			{
				while (reader.hasNext())
				{
					int event = reader.next();
					if (event == XMLStreamConstants.START_ELEMENT)
					{
						if ("registration".equals(reader.getLocalName()))
						{
							if (reader.nextTag() == XMLStreamConstants.START_ELEMENT)
							{
								if ("value".equals(reader.getLocalName()))
								{
									String registration = reader.getElementText();
									if (registration.length() > 0)
									{
										XMLStreamReader registrationReader = XMLStreamFactory.createXMLStreamReader(new StringReader(registration));
										if (StaxUtils.moveToElement("registrationHandle", registrationReader))
										{
											registrationHandle.append(registrationReader.getElementText());
										}
									}
									else
									{
										if (logger != null && logger.isDebugEnabled())
										{
											logger.debug("could not fing registration for producer with id : " + producerId);
										}
									}
									// Only the first registration value element is read; the loop
									// ends there.
									break;
								}
							}
						}
					}
				}
			}
		});
		sendCMRequest(query, stageContext);
		return registrationHandle.toString();
	}
	
	/**
	 * Example: for "/prod/p7/reg/h1/x" and marker "/reg/", indexOf gives 7, the rest is "h1/x",
	 * and cutting at the slash yields "h1"; a marker at the very end yields "", which callers
	 * treat as found.
	 */
	private String extractParamFromExtraInfo(String marker, String extraInfo)
	{
		String value = null;
		int markerIndex = extraInfo.indexOf(marker);
		if (markerIndex != -1)
		{
			value = extraInfo.substring(markerIndex + marker.length());
			int slashIndex = value.indexOf('/');
			if (slashIndex != -1)
			{
				value = value.substring(0, slashIndex);
			}
			return value;
		}
		return null;
	}

	/**
	 * Runs the query against the contentManager address from the environment, so the response
	 * handler fills its result before this returns. A fault whose detail contains "CM-REQ-4159"
	 * becomes InvalidCredentialsFault without logging; other failures are logged and wrapped with
	 * a message key and the stage name.
	 */
	private void sendCMRequest(SOAPMessage message, StageContext stageContext) throws PipelineException
	{
		SOAPConnectionFactory factory = (SOAPConnectionFactory)stageContext.getEnv().getProperty("SoapConnectionFactory");
		SOAPConnection connection = factory.createConnection(logger);
		try
		{
			connection.execute(message, (String)stageContext.getEnv().getProperty("contentManager"));
		}
		catch (MalformedURLException e)
		{
			if (logger != null && logger.isErrorEnabled())
			{
				logger.error("bad url.", e);
			}
			throw new PipelineException("pf.pipeline.process.error", new String[]{getName()}, e);
		}
		catch (SOAPFault e)
		{
			String detail = e.getDetail();
			if (detail != null && detail.indexOf("CM-REQ-4159") != -1)
			{
				throw new InvalidCredentialsFault("pf.fragment.server.invalidcredentials", null, null);
			}
			if (logger != null && logger.isErrorEnabled())
			{
				logger.error("Content Manager returned a fault in the response.", e);
			}
			throw new PipelineException("pf.pipeline.process.error", new String[]{getName()}, e);
		}
		catch (IOException e){
			if (logger != null && logger.isErrorEnabled())
			{
				logger.error("Encountered an IO exception while retrieving the object from cm.", e);
			}
			throw new PipelineException("pf.pipeline.process.io.error", new String[]{getName()}, e);
		}
		catch (XMLStreamException e){
			if (logger != null && logger.isErrorEnabled())
			{
				logger.error("Encountered an xml stream exception while retrieving the object from cm.", e);
			}
			throw new PipelineException("pf.pipeline.process.xml.error", new String[]{getName()}, e);
		}
	}
	
	/**
	 * Each entry's type picks the set to rewrite: 0 interaction, 1 transient, 2 custom; initialize
	 * only ever produces these three codes.
	 */
	private void convertNavIdsToStoreIds(StageContext context)
	{
		if (navIds != null)
		{
			XMLParameters interactions = context.getInteractionParams();
			XMLParameters transients = context.getTransientParams();
			XMLParameters customs = context.getCustomsParams();
			Iterator it = navIds.iterator();
			while (it.hasNext())
			{
				NavIdParameter nip = (NavIdParameter)it.next();
				// 0 = interaction, 1 = transient, 2 = custom
				switch (nip.type)
				{
				case 0:
					updateNavId(interactions, nip);
					break;
				case 1:
					updateNavId(transients, nip);
					break;
				case 2:
					updateNavId(customs, nip);
					break;
				}
			}
		}
	}
	
	/**
	 * All values of the name are removed and then re-added converted in their original order; a
	 * null set or a name with no values is left untouched.
	 */
	private void updateNavId(XMLParameters parameters, NavIdParameter nip)
	{
		if (parameters != null)
		{
			String[] values = parameters.getValues(nip.name);
			if (values.length > 0)
			{
				parameters.remove(nip.name);
				for (int i = 0; i < values.length; i++)
				{
					parameters.addParameter(nip.name, NavHelper.getStoreId(values[i]));
				}
			}
		}
	}
	
	/**
	 * A configured shared parameter; saveToCM marks values that are cleared from transients when
	 * the channel changes.
	 */
	class SharedParameter
	{
		String name;
		boolean saveToCM;
	}
	
	/**
	 * A configured parameter whose values are rewritten as store ids; type selects which parameter
	 * set holds it.
	 */
	class NavIdParameter
	{
		String name;
		int type;
	}

	public boolean canShare()
	{
		return false;
	}
}
