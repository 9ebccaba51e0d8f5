// Stand-in for the maker's ICCLConfiguration (not available): the server configuration values and locale lists.
package com.norbevia.cclcfgapi;

import java.util.Collection;
import java.util.Map;

public interface ICCLConfiguration
{
    /** The named value, or null if it is not set (the stand-in keeps no separate defaults). */
    String getValue(String name, boolean useDefault) throws CCLConfigurationException;

    Collection getParameterNames() throws CCLConfigurationException;

    /** "en_US" becomes "en-us"; null stays null. */
    String normalizeLocale(String locale) throws CCLConfigurationException;

    boolean validateContentLocale(String locale) throws CCLConfigurationException;

    boolean validateProductLocale(String locale) throws CCLConfigurationException;

    /** The configured locale that serves the given one (itself, else its language), else null. */
    String mapContentLocale(String locale, boolean useDefault) throws CCLConfigurationException;

    String mapProductLocale(String locale, boolean useDefault) throws CCLConfigurationException;

    /** Configured code to display name (in displayLocale, else in the locale itself), in configured order. */
    Map getContentLocaleList(String displayLocale) throws CCLConfigurationException;

    Map getProductLocaleList(String displayLocale) throws CCLConfigurationException;

    Map getTimeZones(String displayLocale) throws CCLConfigurationException;

    Map getCurrencies(String displayLocale) throws CCLConfigurationException;
}
