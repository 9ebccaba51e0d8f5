/*
 * Caches, per producer id, the portlets a producer offers and selected properties of each, loading
 * them from the content manager the first time a producer is asked for. getPortletProperty looks
 * the producer up under a shared read lock; on a miss addProducer takes the write lock, checks
 * again, and sends a Query for the producer's serviceDescription through sendCMRequest.
 * ResultHandler, registered on that query, parses the description into a Producer of Portlet
 * property maps and stores it in the cache itself. The lock is static, while the cache belongs to
 * the single instance from getInstance, which is built with no logger, so its logging calls are
 * skipped.
 */
package com.norbevia.portal.fragment.server.producer;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.server.pipeline.helper.CMParseUtils;
import com.norbevia.portal.soap.IXMLHandler;
import com.norbevia.portal.soap.SOAPConnection;
import com.norbevia.portal.soap.SOAPConnectionFactory;
import com.norbevia.portal.soap.SOAPFault;
import com.norbevia.portal.soap.SOAPMessage;
import com.norbevia.portal.soap.impl.bus.cm.Query;
import com.norbevia.portal.utils.Cache;
import com.norbevia.portal.utils.ReadWriteLock;
import com.norbevia.portal.utils.exceptions.InvalidCredentialsFault;
import com.norbevia.portal.xml.pipeline.PipelineContext;
import com.norbevia.portal.xml.stream.PathIterator;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class PortletProducerCache
{
	/**
	 * Holds one producer's offered portlets keyed by portlet handle; a handle that repeats an
	 * earlier one replaces the earlier entry.
	 */
	private class Producer
	{
		private Map	portlets	= new HashMap();

		public String getPortletProperty(final String portletId, final String propertyName)
		{
			final Portlet portlet = (Portlet) portlets.get(portletId);
			// Returns null both when the handle is unknown and when the portlet has no such
			// property.
			return portlet != null ? portlet.getProperty(propertyName) : null;
		}

		public void addPortlet(final String id, final Portlet portlet)
		{
			portlets.put(id, portlet);
		}
	}

	/**
	 * Property bag for one offered portlet, filled by ResultHandler under the keys "portletHandle"
	 * and "requiredCapabilities".
	 */
	private class Portlet
	{
		private Map	properties	= new HashMap();

		public String getProperty(final String name)
		{
			return (String) properties.get(name);
		}

		public void addProperty(final String key, final String value)
		{
			properties.put(key, value);
		}
	}

	/**
	 * Response-body handler that parses a producer's serviceDescription and publishes the result
	 * into the cache under producerId, so callers read the result from the cache rather than from
	 * a return value.
	 */
	public final class ResultHandler implements IXMLHandler
	{
		String				producerId;
		Cache				producerCache;

		/**
		 * moveToNextPath returns the index of the matched path in this array, so the switch in
		 * handle depends on this order: 0 is a portlet handle, 1 its required capabilities.
		 */
		private final String[]	PORTLET_PROP_PATH	= new String[]
		{
				"/serviceDescription/offeredPortlets/portletHandle",
				"/serviceDescription/offeredPortlets/extensions/meta/requiredCapabilities",
		};

		public ResultHandler(final String producerId, final Cache producerCache)
		{
			this.producerId = producerId;
			this.producerCache = producerCache;
		}

		public void handle(final XMLStreamReader xsr) throws XMLStreamException
		{
			Producer producer = null;

			if (StaxUtils.moveToElement("serviceDescription", xsr))
			{
				final String serviceDescription = CMParseUtils.readCMValue(xsr, "value");

				// The value is itself an XML document held as text, so it is parsed a second time
				// with its own stream reader.
				if (!"".equals(serviceDescription))
				{
					final XMLStreamReader reader = XMLStreamFactory
							.createXMLStreamReader(new StringReader(serviceDescription.toString()));
					final PathIterator it = new PathIterator(reader, PORTLET_PROP_PATH);

					producer = new Producer();
					Portlet portlet = null;
					int index;

					while ((index = it.moveToNextPath()) != -1)
					{
						switch (index)
						{
							case 0:
								portlet = new Portlet();
								final String portletHandle = it.getElementText();
								portlet.addProperty("portletHandle", portletHandle);
								producer.addPortlet(portletHandle, portlet);
								break;

							case 1:
								final String requiredCapabilities = it.getElementText();
								// Capabilities attach to the most recently seen handle; any that
								// appear before the first handle are dropped.
								if (null != portlet)
								{
									portlet.addProperty("requiredCapabilities", requiredCapabilities);
								}
								break;
						}
					}
				}
			}

			// Runs even when no serviceDescription element or only an empty value was found, in
			// which case null is stored for this producer and getPortletProperty returns null.
			producerCache.put(producerId, producer);
		}
	}

	private Cache						producerCache;
	/**
	 * Static, so every instance would share this one lock even though each owns its own cache.
	 */
	private static ReadWriteLock		mutex	= new ReadWriteLock();
	private ServiceLogger				logger;

	private static PortletProducerCache	_instance	= new PortletProducerCache(null);

	private PortletProducerCache(final ServiceLogger logger)
	{
		this.logger = (null != logger) ? logger.cloneForClass(PortletProducerCache.class) : null;
		producerCache = new Cache(0L, 0L, 0);
	}

	public static PortletProducerCache getInstance()
	{
		return _instance;
	}

	public String getPortletProperty(final String producerId, final String portletId, final String propertyName,
			final PipelineContext pipelineContext) throws CacheFault
	{
		final Producer producer = getProducer(producerId, pipelineContext);
		return (null != producer) ? producer.getPortletProperty(portletId, propertyName) : null;
	}

	private boolean isProducerCached(final String producerId)
	{
		return producerCache.containsKey(producerId);
	}

	private Producer getProducer(final String producerId, final PipelineContext pipelineContext) throws CacheFault
	{
		try
		{
			// Fast path: concurrent readers can serve producers already cached without blocking
			// one another.
			mutex.acquireReadLock();
			try
			{
				if (isProducerCached(producerId))
				{
					return (Producer) producerCache.get(producerId);
				}
			}
			finally
			{
				mutex.releaseReadLock();
			}
		}
		catch (final InterruptedException e)
		{
			if (null != logger  && logger.isErrorEnabled())
			{
				logger.error("an exception was encountered when attempting acquire read lock in the pipeline", e);
			}
			Thread.currentThread().interrupt();
		}

		// Called after the read lock is released; addProducer checks again under the write lock,
		// so two threads that miss at the same time send only one query.
		addProducer(producerId, pipelineContext);
		return (Producer) producerCache.get(producerId);
	}

	private void addProducer(final String producerId, final PipelineContext pipelineContext) throws CacheFault
	{
		try
		{
			mutex.acquireWriteLock();
			try
			{
				if (!isProducerCached(producerId))
				{
					final Query query = new Query();
					// For example, producer id abc gives the search path storeID("abc"), and only
					// the serviceDescription property is requested.
					query.setSearchPath("storeID(\"" + producerId + "\")");
					query.addProperty("serviceDescription");
					final Object header = pipelineContext.getParam("busHeader");
					query.setBusHeader((null != header) ? header.toString() : null);
					query.setResponseBodyHandler(new ResultHandler(producerId, producerCache));
					sendCMRequest(query, pipelineContext);
				}
			}
			finally
			{
				mutex.releaseWriteLock();
			}
		}
		catch (final InterruptedException e)
		{
			if (null != logger  && logger.isErrorEnabled())
			{
				logger.error("an exception was encountered when attempting acquire write lock in the pipeline", e);
			}
			Thread.currentThread().interrupt();
			// Unlike an interrupted read lock, an interrupted write lock is reported to the caller
			// as a fault.
			throw new CacheFault("pf.fragment.server.executionfailed", null, e);
		}
	}
	private void sendCMRequest(SOAPMessage message, final PipelineContext pipelineContext) throws CacheFault
	{
		SOAPConnection connection = null;
		
		try
		{
			// Both the connection factory and the content manager address are taken from
			// properties of the pipeline environment.
			final SOAPConnectionFactory factory = (SOAPConnectionFactory) pipelineContext.getEnv().getProperty("trustedSoapConnectionFactory");
			connection = factory.createConnection(pipelineContext.getEnv().getLogger());
			connection.execute(message, (String) pipelineContext.getEnv().getProperty("contentManager"));
		}
		catch (final MalformedURLException e)
		{
			if (null != logger  && logger.isErrorEnabled())
			{
				logger.error("bad url.", e);
			}

			throw new CacheFault("pf.fragment.server.executionfailed", null, e);
		}
		catch (final SOAPFault e)
		{
			final String detail = e.getDetail();
			// A fault whose detail contains CM-REQ-4159 is rethrown as InvalidCredentialsFault
			// without logging; every other fault is logged and wrapped in CacheFault.
			if (null != detail && detail.indexOf("CM-REQ-4159") != -1)
			{
				throw new InvalidCredentialsFault("pf.fragment.server.invalidcredentials", null, e);
			}
			else
			{
				if (null != logger  && logger.isErrorEnabled())
				{
					logger.error("Content Manager returned a fault in the response.", e);
				}

				throw new CacheFault("pf.fragment.server.executionfailed", null, e);
			}
		}
		catch (final IOException e)
		{
			if (null != logger  && logger.isErrorEnabled())
			{
				logger.error("Encountered an IO exception while retrieving the object from cm.", e);
			}

			throw new CacheFault("pf.fragment.server.executionfailed", null, e);
		}
		catch (final XMLStreamException e)
		{
			if (null != logger  && logger.isErrorEnabled())
			{
				logger.error("Encountered an xml stream exception while retrieving the object from cm.", e);
			}

			throw new CacheFault("pf.fragment.server.executionfailed", null, e);
		}

	}

}
