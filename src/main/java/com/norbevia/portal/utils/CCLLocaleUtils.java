package com.norbevia.portal.utils;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cps.common.utils.LocaleUtils;
import com.norbevia.i18n.CollationKey;
import com.norbevia.i18n.Collator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class CCLLocaleUtils {
	
	/**
	 * Tries three steps in order. First, the normalized name if the configuration validates it and
	 * it is in supportedLocales. Second, the mapped locale if it is supported. Third, a supported
	 * locale whose own mapping equals the mapped locale. If nothing matches, or the configuration
	 * fails, defaultLocale is returned.
	 */
	public static String getValidContentLocale(String localeName, Object[] supportedLocales, String defaultLocale) {
		String locale = defaultLocale;
		
		try {
			ICCLConfiguration config = CCLConfigurationFactory.getInstance();
			locale = config.normalizeLocale(localeName);
			boolean isSupportedLocale = config.validateContentLocale(locale);
			if (isSupportedLocale) {
                for (int i = 0; i < supportedLocales.length; i++) {
					if (locale.equals(supportedLocales[i])) {
						return locale;
					}
				}
			}
			// Mapping runs even when validation failed, so an unvalidated name can still resolve
			// through its mapped form.
			locale = config.mapContentLocale(locale, false);
			for (int i = 0; i < supportedLocales.length; i++) {
				if (supportedLocales[i].equals(locale)) {
					return locale;
				}
			}
			//need to handle the case when mapped locale is not 
			//the same as configured locale. This can occur 
			//because the configured locales are not in all 
			//lower case and cannot be mapped. Ex. 
			//if localeName is en and locale is en-US, but configured
			//locale is en-us (all lowercase) then locale must be 
			//mapped to en to return a valid locale.
			for (int i = 0; i < supportedLocales.length; i++) {
				String mappedLocale = config.mapContentLocale(supportedLocales[i].toString(), false);
				if (locale.equals(mappedLocale))
				{
					// Returns the configured spelling of the locale, not the mapped value.
					return supportedLocales[i].toString();
				}
			}			
		}
		catch (CCLConfigurationException _ex) {
		}
		return defaultLocale;
	}

	/**
	 * Same three steps as getValidContentLocale, but uses product-locale validation and mapping.
	 */
	public static String getValidProductLocale(String localeName, Object[] supportedLocales, String defaultLocale) {
		String locale = defaultLocale;
		try
		{
			ICCLConfiguration config = CCLConfigurationFactory.getInstance();
			locale = config.normalizeLocale(localeName);
			boolean isSupportedLocale = config.validateProductLocale(locale);
			if (isSupportedLocale) {
                for (int i = 0; i < supportedLocales.length; i++) {
					if (locale.equals(supportedLocales[i])) {
						return locale;
					}
                }
			}
			locale = config.mapProductLocale(locale, false);
			for (int i = 0; i < supportedLocales.length; i++) {
				if (supportedLocales[i].equals(locale)) {
					return locale;
				}
			}
			//need to handle the case when mapped locale is not 
			//the same as configured locale. This can occur 
			//because the configured locales are not in all 
			//lower case and cannot be mapped. Ex. 
			//if localeName is en and locale is en-US, but configured
			//locale is en-us (all lowercase) then locale must be 
			//mapped to en to return a valid locale.
			for (int i = 0; i < supportedLocales.length; i++) {
				String mappedLocale = config.mapProductLocale(supportedLocales[i].toString(), false);
				if (locale.equals(mappedLocale))
				{
					return supportedLocales[i].toString();
				}
			}			
		}
		catch (CCLConfigurationException _ex) {
		}
		
		return defaultLocale;
	}
	
	/**
	 * Returns null when the configuration cannot be read. The result has the shape described at
	 * sortDisplayNames.
	 */
	public static Map getLocalizedContentLocales(String currentLocale) {
		try {
			ICCLConfiguration cclConfig = CCLConfigurationFactory.getInstance();
			Map unsortedContentLocales = cclConfig.getContentLocaleList(currentLocale);
			return sortDisplayNames(currentLocale, unsortedContentLocales);
		}
		catch (CCLConfigurationException e) {
			// TODO return exception
			return null;
		}
	}
	
	public static Map getLocalizedTimeZones(String currentLocale) {
		try {
			ICCLConfiguration cclConfig = CCLConfigurationFactory.getInstance();
			Map unsortedTimeZones = cclConfig.getTimeZones(currentLocale);
			return sortDisplayNames(currentLocale, unsortedTimeZones);
		}
		catch (CCLConfigurationException e) {
			// TODO return exception
			return null;
		}
	}
	
	public static Map getLocalizedCurrencies(String currentLocale) {
		try {
			ICCLConfiguration cclConfig = CCLConfigurationFactory.getInstance();
			Map unsortedCurrencies = cclConfig.getCurrencies(currentLocale);
			return sortDisplayNames(currentLocale, unsortedCurrencies);
		}
		catch (CCLConfigurationException e) {
			// TODO return exception
			return null;
		}
	}

	public static Map getLocalizedProductLocales(String currentLocale) {
		try {
			ICCLConfiguration cclConfig = CCLConfigurationFactory.getInstance();
			Map unsortedProductLocales = cclConfig.getProductLocaleList(currentLocale);
			return sortDisplayNames(currentLocale, unsortedProductLocales);
		}
		catch (CCLConfigurationException e) {
			// TODO return exception
			return null;
		}
	}
	
	/**
	 * Keys of the result are collation keys of the display names. Values are the original
	 * Map.Entry objects, so callers read entry.getKey() to get the code. Two entries with equal
	 * display names collapse into one, and the later entry wins. Every value must be a String.
	 */
	public static Map sortDisplayNames(String currentLocale, Map unsortedMap) {
		// A value such as "en-us" is split at the dash into the language and country parts of the
		// Locale.
		String[] localeParts = currentLocale.split("-");
		Locale locale = localeParts.length > 1 ? new Locale(localeParts[0], localeParts[1]) : new Locale(currentLocale);
		Collator c = new Collator(locale);

		TreeMap sortedDisplayNames = new TreeMap();
		Iterator iter = unsortedMap.entrySet().iterator();
		
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String displayName = (String) entry.getValue();

			CollationKey key = c.getCollationKey(displayName);
			sortedDisplayNames.put(key, entry);
		}
		
		return sortedDisplayNames;
	}	

	
	/**
	 * This function reads the serverLocale parameter from configuration and returns the String value.  If this parameter is not set the function
	 * returns null.
	 * 
	 * @return String representing the server's locale, or null if the serverLocale parameter is not set in the configuration properties.
	 */
	public static String getServerLocale() {
		String locale = null;
		try {
			ICCLConfiguration config = CCLConfigurationFactory.getInstance();
			
			// false: the serverLocale value may or may not be set 
			// and no default value is assumed if the key is not found
			locale = config.getValue("serverLocale", false); 
		}
		catch (CCLConfigurationException _ex) {
			// TODO something?
			//		if we couldn't configure the server and we're here,
			//		then it certainly ain't working
		}
		
		return locale;
	}

	
	/**
	 * The function returns a Object[] of the content locales supported by the cclConfig code in an prescribed order.
	 * 
	 * @return Object[] of all supported content locales formatted as as xx-yy using ISO country and language codes.
	 */
	public static Object[] getContentLocales() {
		// Stays an empty array, never null, when the configuration fails.
		Object[] returnedContentLocales = new Object[0];
		try {
			ICCLConfiguration cclConfig = CCLConfigurationFactory.getInstance();
			// A null locale is passed here. The order of the result is the key order of the
			// returned map.
			Map cclContentLocaleMap = cclConfig.getContentLocaleList(null);
			returnedContentLocales =  cclContentLocaleMap.keySet().toArray();
		}
		catch (CCLConfigurationException _ex) {
			// TODO something?
			//		if we couldn't configure the server and we're here,
			//		then it certainly ain't working
		}
		return returnedContentLocales;
	}

	/**
	 * The function returns a Object[] of the product locales supported by the cclConfig code in an prescribed order.
	 * 
	 * @return Object[] of all supported product locales formatted as as xx-yy using ISO country and language codes.
	 */	
	public static Object[] getProductLocales() {
		Object[] returnedProductLocales = new Object[0];
		try {
			ICCLConfiguration cclConfig = CCLConfigurationFactory.getInstance();
			Map cclProductLocaleMap = cclConfig.getProductLocaleList(null);
			returnedProductLocales = cclProductLocaleMap.keySet().toArray();
		} 
		catch (CCLConfigurationException _ex) {
			// TODO workout if fix required or see if can catch exception in caller
		} 
		return returnedProductLocales;
		
	}
	
	/**
	 * Normalize the string to the norbevia locale format.
	 *  
	 * @param locale
	 * @return the normalized string
	 */
	public static String normalizeLocale( String locale )
	{
    	try
        {
		    ICCLConfiguration cclConfig = CCLConfigurationFactory.getInstance();
		    locale = cclConfig.normalizeLocale(locale);
        }
        catch(CCLConfigurationException _e)
        {
			// Used when the configuration cannot be obtained, so a normalized string is still
			// returned.
			locale = LocaleUtils.toNormalizedString(locale);
        }
		return locale;
	}
	
	public static String getValidContentLocale(String localeName, String defaultLocale) {
		return getValidContentLocale(localeName, getContentLocales(), defaultLocale);
	}

	public static String getValidProductLocale(String localeName, String defaultLocale) {
		return getValidProductLocale(localeName, getProductLocales(), defaultLocale);
	}
	
	/**
	 * Tries three steps in order. First, an exact normalized match, only when the current locale
	 * resolves to a supported content locale. Second, a match against its mapped content locale.
	 * Third, a match between mapped values. The caller's entry is returned trimmed, not its
	 * normalized form.
	 */
	public static String getBestFitLocale(String currentContentLocaleString, String [] localeArray) {
		// Normalize all of the locale's passed to us.
		ArrayList normalizedLocaleArray = new ArrayList();
		ICCLConfiguration cclConfig;
		
		try {
			cclConfig = CCLConfigurationFactory.getInstance();
			for (int index = 0; index < localeArray.length; index++) {
				normalizedLocaleArray.add(cclConfig.normalizeLocale(localeArray[index]));
			}
			
			String currentContentLocale = cclConfig.normalizeLocale(currentContentLocaleString);
			// The empty-string default signals that the locale is not a supported content locale.
			// In that case the exact-match step is skipped.
			String currentContentLocaleOfByProduct = getValidContentLocale(currentContentLocaleString, "");
			
			if (!currentContentLocaleOfByProduct.equals("")) { 
				for (int index = 0; index < normalizedLocaleArray.size(); index++) {
					String currentLocale = (String) normalizedLocaleArray.get(index);
					
					if (currentContentLocale.equals(currentLocale)) {
						// The index lines up with localeArray because the normalized list is built
						// in the same order.
						return localeArray[index].trim();
					}
				}
			}
			
			// No exact match. Check against the mapped content locale.
			String currentMappedContentLocaleString = cclConfig.normalizeLocale(cclConfig.mapContentLocale(currentContentLocaleString, false));
			if (currentMappedContentLocaleString != null) {
				for (int index = 0; index < normalizedLocaleArray.size(); index++) {
					String currentLocale = (String) normalizedLocaleArray.get(index);
					
					if (currentMappedContentLocaleString.equals(currentLocale)) {
						return localeArray[index].trim();
					}
				}
			}
			
			// We don't have a success. See if we've got one of the other mapped values.
			if (currentMappedContentLocaleString != null) {
				for (int index = 0; index < normalizedLocaleArray.size(); index++) {
					String currentLocale = (String) normalizedLocaleArray.get(index);
					String currentMappedLocaleString = cclConfig.mapContentLocale(currentLocale, false);
					
					if (currentMappedContentLocaleString.equals(currentMappedLocaleString)) {
						return localeArray[index].trim();
					}
				}
			}
		}
		catch (CCLConfigurationException cclce) {
			// Something's gone wrong, don't know what to do in this context
		}
			 
		// This fallback is also reached after a configuration exception. An empty array yields "".
		if (localeArray.length > 0) {
			// Sort the array then return the first element (for consistency)
			String[] sortedLocaleArray = localeArray.clone();
			Arrays.sort(sortedLocaleArray);
			return sortedLocaleArray[0].trim();
		}
		else {
			return "";
		}
	}

	public static String getBestFitLocale(String currentContentLocaleString, String localeList) {
		// Only spaces are removed. For example, "en, fr-fr" splits to ["en", "fr-fr"]. An empty
		// list splits to one empty entry, not to an empty array.
		String trimmedLocaleList = localeList.replaceAll(" ", "");
		String [] localeArray = trimmedLocaleList.split(",");
		
		return getBestFitLocale(currentContentLocaleString, localeArray);
	}
	
	/**
	 * This function returns a String[] of the content locales supported by the cclConfig code.
	 * 
	 * @return String[] of all supported content locales formatted as as xx-yy using ISO country and language codes.
	 */
	public static String[] getContentLocalesAsStrings() {
		// The empty array is returned only when the configuration fails.
		String[] returnedStringArray = new String[0];
		try {
			ICCLConfiguration cclConfig = CCLConfigurationFactory.getInstance();
			Map cclContentLocaleMap = cclConfig.getContentLocaleList(null);
			return (String[])cclContentLocaleMap.keySet().toArray(new String[0]);
		}
		catch (CCLConfigurationException _ex) {
		}
		return returnedStringArray;
	}

	/**
	 * This function returns a String[] of the product locales supported by the cclConfig code.
	 * 
	 * @return String[] of all supported product locales formatted as as xx-yy using ISO country and language codes.
	 */	
	public static String[] getProductLocalesAsStrings() {
		String[] returnedStringArray = new String[0];
		try {
			ICCLConfiguration cclConfig = CCLConfigurationFactory.getInstance();
			Map cclProductLocaleMap = cclConfig.getProductLocaleList(null);
			return (String[])cclProductLocaleMap.keySet().toArray(new String[0]);
		}
		catch (CCLConfigurationException _ex) {
		}
		return returnedStringArray;
		
	}
}
