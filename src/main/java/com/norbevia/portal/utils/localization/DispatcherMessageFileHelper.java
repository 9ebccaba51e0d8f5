package com.norbevia.portal.utils.localization;

import com.norbevia.pogo.pdk.PogoEngineContext;
import com.norbevia.portal.common.logging.ServiceLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.dom4j.DocumentException;

/**
 * MessageFileHelper that opens message files and lists folders through the PogoEngineContext it
 * was given.
 */
public class DispatcherMessageFileHelper extends MessageFileHelper {


	private PogoEngineContext context;
	
	/**
	 * Create a DispatcherMessageFileHelper using InputStreams obtained from the given
	 * PogoEngineContext to access messages files.
	 * 
	 * @param context The dispatcher's PogoEngineContext
	 */
	public DispatcherMessageFileHelper(PogoEngineContext context)
	{
		this.context = context;
	}

	private DispatcherMessageFileHelper()
	{
	}

	/**
	 * Obtains the InputStream for the given message file.
	 * 
	 * @param messageFile The name of the message file to read
	 * @return an InputStream for the message file or null
	 */
	protected InputStream getInputStream(String messageFile)
	{
		return context.getResourceAsStream(messageFile);
	}
	
	/**
	 * Get all of the resource paths that match the messageFile in the Dispatcher.
	 * 
	 * @param messageFile The file to read
	 * @return the matching paths, or null if the context cannot list them
	 */
	protected Set<String> getResourcePaths(String messageFile)
	{
		try {
			return context.getResourcePaths(messageFile);
		} catch (NoSuchMethodException ex) {
			return null;
		}
	}

	/**
	 * Returns null when resourceID or messageFile is null, or when reading or parsing fails.
	 * Failures are logged only if a logger is given and error logging is on. Values are looked up
	 * for the content locales.
	 */
	static public List getResourceValueListContentLocale(String resourceID,
														 String messageFile,
														 PogoEngineContext context,
														 ServiceLogger logger)
	{
		List resouceValueList = null;

		if (resourceID != null && messageFile != null)
		{
			try
			{
				// A new helper per call still reuses parsed documents, because the document cache
				// in MessageFileHelper is static.
				resouceValueList = new DispatcherMessageFileHelper(context).getResourceValueListContentLocale(messageFile,
																											  resourceID);
			}
			catch (DocumentException e)
			{
				if (logger != null && logger.isErrorEnabled())
				{
					logger.error("An exception was thrown while getting the resource list",e);
				}
			} 
			catch (IOException e)
			{
				if (logger != null && logger.isErrorEnabled())
				{
					logger.error("An exception was thrown while getting the resource list",e);
				}
			}	
		}

		return resouceValueList;
	}
}
