/*
 * Singleton cache of LocalizedMessages, keyed by a locale's product file name. Each entry is built
 * on first request by loading that locale's product and content xts files, and each load falls
 * back to the server locale, or "en", when the file is missing. The static initializer creates the
 * map. After terminate, initialize must run again before getMessages.
 */
package com.norbevia.portal.xml.i18n;

import com.norbevia.portal.IResourceContext;
import com.norbevia.portal.utils.CCLLocaleUtils;

import java.util.HashMap;
import java.util.Map;

public class LocalizationManager
{
	private static LocalizationManager instance = new LocalizationManager();
	
	static
	{
		instance.initialize();
	}
	
	private Map files;

	private LocalizationManager()
	{
	}

	public static LocalizationManager getInstance()
	{
		return instance;
	}

	public void initialize()
	{
		synchronized( instance )
		{
			files = new HashMap();
		}
	}

	public void terminate()
	{
		synchronized( instance )
		{
			files = null;
		}
	}

	public synchronized LocalizedMessages getMessages( IResourceContext resourceContext, String messageFile, String locale )
	{
		// Key example: messages.xml with locale fr gives messages_fr.xml; the content strings
		// share this same cache entry.
		String localeFile = buildFile( messageFile, locale, false );
		
		LocalizedMessages messages = (LocalizedMessages)files.get( localeFile );
		if( messages == null )
		{
			String defaultLocale = CCLLocaleUtils.getServerLocale();
			if (defaultLocale == null) defaultLocale = "en";
			
			messages = new LocalizedMessages();

			// Load product localization file for the requested locale, falling back to
			// the default locale if that file is missing
			boolean found = messages.load( resourceContext, localeFile );
			if (!found && !defaultLocale.equals(locale)) {
				found = messages.load( resourceContext, buildFile(messageFile,defaultLocale,false));
			}

			// Load content strings, ditto
			found = messages.load( resourceContext, buildFile(messageFile, locale, true));
			// Content RL_ strings load into the same map after the product strings, so an id found
			// in both keeps the content text.
			if (!found && !defaultLocale.equals(locale)) {
				found = messages.load( resourceContext, buildFile(messageFile, defaultLocale, true));
			}
			files.put( localeFile, messages );
		}
		return messages;
	}
	
	/**
	 * Inserts _locale or RL_locale before the last .xml; a name without .xml comes back unchanged
	 * for every locale.
	 */
	private static String buildFile( String messageFile, String locale, boolean isContentLocale )
	{
		int dotIndex = messageFile.lastIndexOf(".xml");
		if (dotIndex != -1)
		{
			if (isContentLocale)
			{
				return messageFile.substring( 0, dotIndex) + "RL_" + locale + ".xml";
			}
			else
			{
				return messageFile.substring( 0, dotIndex) + "_" + locale + ".xml";
			}
		}
		else
		{
			return messageFile;
		}
	}
}
