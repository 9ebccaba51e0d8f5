package com.norbevia.portal.utils.localization;

import com.norbevia.portal.utils.CCLLocaleUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.jaxen.SimpleVariableContext;
import org.xml.sax.SAXException;

/**
 * Class to assist in the retrieval of message strings from xts files searching in this order:
 * <font size="2">
 * <ul>
 * <li>xts Re-localization file.</li>
 * <li>xts Product globalization file.</li>
 * </ul>
 * </font>
 *
 */
public abstract class MessageFileHelper
{
	/**
	 * Shared by every helper instance and keyed by full message file path, including the locale
	 * suffix. Weak keys let an entry go once its key string is no longer referenced elsewhere, so
	 * a later call may parse the file again.
	 */
	private static Map<String, Document>	messageFileDocuments	= Collections.synchronizedMap(new WeakHashMap<String, Document>());

	/**
	 * Get the InputStream for reading message resources from the given message file.
	 *
	 * @param messageFile The name of the message file to read
	 * @return InputStream to read from or null
	 * @throws IOException 'Optional' catastrophic failure
	 */
	protected abstract InputStream getInputStream(String messageFile) throws IOException;

	/**
	 * Get all of the resource paths below the given folder.
	 *
	 * Returns null by default, overridden by the DispatcherMessageFileHelper if desired
	 *
	 * @param tempFileName The folder to list
	 */
	protected Set<String> getResourcePaths(String tempFileName)
	{
		// Null means no listing is available, so getResourceValueList opens each candidate file to
		// test whether it exists.
		return null;
	}

	/**
	 * Returns a List of ResourceValues (value, locale) for the given resource id as defined
	 * in Content locale xts files.
	 *
	 * @param messageFile The full path and name of the message file.
	 * @param titleResourceId The id to search for.
	 * @return A List of ResourceValues, one for each locale found.
	 * @throws IOException 'Optional' catastrophic failure
	 * @throws DocumentException 'Optional' catastrophic failure
	 */
	public List getResourceValueListContentLocale(String messageFile, String titleResourceId) throws IOException,
			DocumentException
	{
		return getResourceValueList(messageFile, titleResourceId, CCLLocaleUtils.getContentLocalesAsStrings());
	}
	
	/**
	 * Returns a List of ResourceValues (value, locale) for the given resource id as defined
	 * in Product locale xts files.
	 *
	 * @param messageFile The full path and name of the message file.
	 * @param titleResourceId The id to search for.
	 * @return A List of ResourceValues, one for each locale found.
	 * @throws IOException 'Optional' catastrophic failure
	 * @throws DocumentException 'Optional' catastrophic failure
	 */
	public List getResourceValueListProductLocale(String messageFile, String titleResourceId) throws IOException,
			DocumentException
	{
		return getResourceValueList(messageFile, titleResourceId, CCLLocaleUtils.getProductLocalesAsStrings());
	}

	/**
	 * Returns a List of ResourceValues (value, locale) for the given resource id as defined in Content or Product locale xts files,
	 * looking in the Content locale file first.
	 *
	 * @param messageFile The full path and name of the message file.
	 * @param titleResourceId The id to search for.
	 * @return A List of ResourceValues, one for each locale found. Null if titleResourceId or messageFile are null or empty.
	 * @throws IOException 'Optional' catastrophic failure
	 * @throws DocumentException 'Optional' catastrophic failure
	 */
	public List getResourceValueList(String messageFile, String titleResourceId, String[] localeNames) throws IOException,
			DocumentException
	{
		// Start from every configured locale. The arrays are narrowed below only when ".xml"
		// appears after the first character of messageFile; otherwise they pass through
		// unfiltered.
		Object[] supportedContentLocales = CCLLocaleUtils.getContentLocales();
		Object[] supportedProductLocales = CCLLocaleUtils.getProductLocales();

		// Reduce array of all possible locales to those for which there
		// is an xts file in the folder messageFile resides in that end in
		// RL_xx.xml or _xx.xml for content and product locales
		// respectively.
		if (messageFile != null)
		{
			int dotIndex = messageFile.lastIndexOf(".xml");
			if (dotIndex > 0)
			{
				// Example: "/msgs/portal.xml" gives tempFileName "/msgs/portal" and tempFilePath
				// "/msgs/". Candidates for "fr" are "/msgs/portalRL_fr.xml" (content) and
				// "/msgs/portal_fr.xml" (product).
				String tempFileName = messageFile.substring(0, dotIndex);
				Set<String> paths = null;
				String tempFilePath = messageFile.substring(0, messageFile.lastIndexOf("/") + 1);
				paths = getResourcePaths(tempFilePath);

				List newLocales = new ArrayList();
				for (int i = 0; i < supportedContentLocales.length; ++i)
				{
					String locale = supportedContentLocales[i].toString();
					String contentMessageFile = tempFileName + "RL_" + locale + ".xml";
					// The listing must hold full paths in the same form as contentMessageFile, or
					// contains never matches and every locale is dropped.
					if (paths != null)
					{
						// the folder listing is available
						if (paths.contains(contentMessageFile))
						{
							newLocales.add(locale);
						}
					}
					else // no folder listing, so probe each file
					{
						// Any non-null stream counts as present. Without a listing, one stream is
						// opened per configured locale and per kind.
						InputStream probe = this.getInputStream(contentMessageFile);
						if (probe != null)
						{
							probe.close();
							newLocales.add(locale);
						}
					}
				}
				supportedContentLocales = newLocales.toArray();

				// Now do the same for product locales
				
				newLocales = new ArrayList();
				for (int i = 0; i < supportedProductLocales.length; ++i)
				{
					String locale = supportedProductLocales[i].toString();
					String productMessageFile = tempFileName + "_" + locale + ".xml";
					if (paths != null)
					{
						// the folder listing is available
						if (paths.contains(productMessageFile))
						{
							newLocales.add(locale);
						}
					}
					else // no folder listing, so probe each file
					{
						InputStream probe = this.getInputStream(productMessageFile);
						if (probe != null)
						{
							probe.close();
							newLocales.add(locale);
						}
					}
				}
				supportedProductLocales = newLocales.toArray();
			}
		}

		// localeNames chooses which locales are requested. The narrowed arrays limit which locale
		// files may be picked for each of them.
		return getResourceValueList(messageFile, 
				titleResourceId, 
				localeNames, 
				supportedContentLocales, 
				supportedProductLocales);
	}

	private List getResourceValueList(String messageFile, 
			String resourceId, 
			String[] locales,
			Object[] supportedContentLocales,
			Object[] supportedProductLocales)
		throws IOException, DocumentException
	{
		List result = null;
		// A null or empty id or file yields null rather than an empty list.
		if ((resourceId != null) && (resourceId.length() > 0) && 
				((messageFile != null) && (messageFile.length() > 0)))
		{
			result = new ArrayList();

			String defaultLocale = CCLLocaleUtils.getServerLocale();
			if (defaultLocale == null) {
				// Fallback when the server locale is unknown.
				defaultLocale = "en";
			}

			if (locales == null) {
				// With no requested locales, only the default locale is looked up.
				locales = new String[] { defaultLocale };
			}

			for (int i = 0; i < locales.length; ++i)
			{
				String localeName = locales[i];
				ResourceValue value = getResource(resourceId,
						messageFile,
						localeName,
						defaultLocale,
						supportedContentLocales,
						supportedProductLocales);
				
				// Two requested locales can fall back to the same file and value;
				// ResourceValue.equals makes contains keep only one entry.
				if((value != null) && !result.contains(value))
				{
					result.add(value);
				}
			}
		}

		return result;
	}

	/**
	 * The re-localization ("RL_") file wins over the product file. An empty value counts as not
	 * found, so the product file is still tried. Returns null when neither file yields text or
	 * messageFile has no ".xml".
	 */
	private ResourceValue getResource(String resourceId, 
			String messageFile,
			String localeName,
			String defaultLocale,
			Object[] supportedContentLocales,
			Object[] supportedProductLocales)
		throws IOException, DocumentException
	{
		int dotIndex = messageFile.lastIndexOf(".xml");

		if (dotIndex != -1)
		{
			// A null result skips the content file entirely.
			String contentLocale = CCLLocaleUtils.getValidContentLocale(localeName, supportedContentLocales, defaultLocale);
			if(contentLocale != null)
			{
				// look in re-localization xml
				String contentMessageFile = messageFile.substring(0, dotIndex) + "RL_" + contentLocale + ".xml";
				String resource = getResource(resourceId, contentMessageFile);
				if (resource != null && !"".equals(resource))
				{
					return new ResourceValue(resource, contentLocale);
				}
			}
			String productLocale = CCLLocaleUtils.getValidProductLocale(localeName, supportedProductLocales, defaultLocale);
			if(productLocale != null)
			{
				// look in product globalization xml
				String productMessageFile = messageFile.substring(0, dotIndex) + "_" + productLocale + ".xml";
				String resource = getResource(resourceId, productMessageFile);
				if (resource != null && !"".equals(resource))
				{
					return new ResourceValue(resource, productLocale);
				}
			}
		}
		return null;
	}

	/**
	 * Helper method for getting the value of an external resource xml file.
	 * Parsed documents are cached in a shared map, hence the synchronization.
	 *
	 * @param resourceId    the resource id
	 * @param messageFile  the message file name
	 * @return              the value if found, i.e. <string id="resourceId"> the value </string>
	 * @throws IOException 'Optional' catastrophic failure
	 */
	private synchronized String getResource(String resourceId, String messageFile) throws IOException, DocumentException
	{
		Document doc = messageFileDocuments.get(messageFile);

		if (doc == null)
		{
			InputStream messageFileInputStream = getInputStream(messageFile);
			
			// A missing file is not cached, so every request for it opens the stream again.
			if (messageFileInputStream == null)
			{
				return null;
			}

			SAXReader reader = new SAXReader();
			try
			{
				// Keeps the parser from resolving external entities while reading message files.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (SAXException e)
			{
				// parser does not support these features; keep its defaults
			}
			try
			{
				doc = reader.read(messageFileInputStream);
			}
			finally
			{
				messageFileInputStream.close();
			}
			messageFileDocuments.put(messageFile, doc);
		}

		// the id is bound as a variable so it cannot alter the expression
		XPath xpath = doc.createXPath("/stringTable/component/section/string[@id=$resourceId]");
		SimpleVariableContext variables = new SimpleVariableContext();
		variables.setVariableValue("resourceId", resourceId);
		xpath.setVariableContext(variables);
		// valueOf gives the text of the first matching string element, or an empty string when
		// none matches, which callers treat as not found.
		return xpath.valueOf(doc);
	}
}
