/*
 * Each request runs under a shared read lock; if the request envelope carries a passport but no
 * cc_session cookie, a content-manager session query runs and its result becomes a cc_session
 * cookie. The cookie path comes from the webcontentRootURI configuration value. configure and
 * reconfigure replace that configuration while holding the write lock of the same lock.
 */
package com.norbevia.portal.fragment.service;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.portal.utils.ReadWriteLock;

import javax.servlet.http.Cookie;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

public class SessionHandler extends BasicHandler
{
	private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(SessionHandler.class.getName());
	private ICCLConfiguration cclConfiguration;
	/**
	 * Static, so one lock covers every SessionHandler instance, although each instance holds its
	 * own cclConfiguration.
	 */
	private static ReadWriteLock mutex = new ReadWriteLock();
	
	public SessionHandler()
	{
		super(cat);
	}

	public void invokeImpl(MessageContext mc) throws PogoException
	{
		try
		{
			mutex.acquireReadLock();
			try
			{
				BIBusEnvelope env = (BIBusEnvelope)mc.getProperty("request.envelope");
				
				String passportID = env.getPassportID();
				String session = env.getCookieValue("cc_session");
				// The query runs only for a request with a passport and no existing cc_session
				// cookie; any other request passes through unchanged.
				if(passportID != null && session == null)
				{
					ContentManagerQuerySession command;
					command = new ContentManagerQuerySession(env.getUserPreferenceValue("contentLocale"));
					Element biBusHeader = env.getBIBusHeader();
					// The command gets a copy, so its header changes stay out of the request
					// envelope unless the query fails.
					command.setBIBusHeader(biBusHeader.createCopy());
					try
					{
						command.execute();
						String value = command.getSessionValue();
						if(value != null)
						{
							Cookie cookie = new Cookie("cc_session", value);
							cookie.setPath(cclConfiguration.getValue("webcontentRootURI", true));
							mc.addCookie(cookie);
						}
					}
					catch(CommandExecutionException e)
					{
						// On failure the response header replaces the request header, and a fault
						// carrying the response is set on the context instead of being thrown.
						BIBusEnvelope responseEnvelope = command.getResponseEnvelope();
						env.setBIBusHeader(responseEnvelope.getBIBusHeader().createCopy());
						mc.setFault(new Fault("PROBABLE_AUTHENTICATION_FAULT", responseEnvelope));
					}
					catch (CCLConfigurationException e)
					{
						// configuration value unavailable: no session cookie is set
					}
				}
			}
			finally
			{
				mutex.releaseReadLock();
			}
		}
		catch(InterruptedException e)
		{
			// An interruption while waiting for the lock becomes a PogoException with the same
			// message.
			throw new PogoException(e.getMessage());
		}
	}

	public void configure(Configuration configuration)
	{
		try
		{
			// If interrupted while waiting, the configuration is left unchanged and the
			// interruption is swallowed.
			mutex.acquireWriteLock();
			try
			{
				cclConfiguration = configuration.getICCLConfiguration();
			}
			finally
			{
				mutex.releaseWriteLock();
			}
		}
		catch (InterruptedException e)
		{
		}
	}

	public void reconfigure(Configuration configuration)
	{
		configure(configuration);		
	}
}
