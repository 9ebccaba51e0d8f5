// Stand-in for the maker's CCLConfigurationFactory (not available): reads the configuration from a properties file,
// the file named by the system property "cclcfg.file", else the class-path resource "cclcfg.properties".
package com.norbevia.cclcfgapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

public class CCLConfigurationFactory
{
    private static ICCLConfiguration instance;

    public static synchronized ICCLConfiguration getInstance() throws CCLConfigurationException
    {
        if (instance == null)
        {
            String file = System.getProperty("cclcfg.file");
            Properties properties = new Properties();
            try (InputStream in = file != null ? new FileInputStream(file)
                    : CCLConfigurationFactory.class.getClassLoader().getResourceAsStream("cclcfg.properties"))
            {
                if (in == null)
                    throw new IOException("cclcfg.properties not found on the class path");
                properties.load(in);
            }
            catch (IOException e)
            {
                throw new CCLConfigurationException("cannot read the configuration", e);
            }
            instance = new PropertiesConfiguration(properties);
        }
        return instance;
    }

    /**
     * Values are the properties as they are. The lists are comma-separated properties:
     * contentLocales, productLocales, and timeZones / currencies (all the JDK knows when unset).
     */
    private static class PropertiesConfiguration implements ICCLConfiguration
    {
        private final Properties properties;

        PropertiesConfiguration(Properties properties)
        {
            this.properties = properties;
        }

        public String getValue(String name, boolean useDefault)
        {
            return properties.getProperty(name);
        }

        public Collection getParameterNames()
        {
            return new ArrayList<String>(properties.stringPropertyNames());
        }

        public String normalizeLocale(String locale)
        {
            return locale == null ? null : locale.trim().replace('_', '-').toLowerCase(Locale.ROOT);
        }

        public boolean validateContentLocale(String locale)
        {
            return locales("contentLocales").contains(normalizeLocale(locale));
        }

        public boolean validateProductLocale(String locale)
        {
            return locales("productLocales").contains(normalizeLocale(locale));
        }

        public String mapContentLocale(String locale, boolean useDefault)
        {
            return map(locales("contentLocales"), locale, useDefault);
        }

        public String mapProductLocale(String locale, boolean useDefault)
        {
            return map(locales("productLocales"), locale, useDefault);
        }

        public Map getContentLocaleList(String displayLocale)
        {
            return localeNames(locales("contentLocales"), displayLocale);
        }

        public Map getProductLocaleList(String displayLocale)
        {
            return localeNames(locales("productLocales"), displayLocale);
        }

        public Map getTimeZones(String displayLocale)
        {
            Map<String, String> names = new LinkedHashMap<String, String>();
            for (String id : list("timeZones", TimeZone.getAvailableIDs()))
                names.put(id, TimeZone.getTimeZone(id).getDisplayName(toLocale(displayLocale, "en")));
            return names;
        }

        public Map getCurrencies(String displayLocale)
        {
            Set<String> all = new TreeSet<String>();
            for (Currency currency : Currency.getAvailableCurrencies())
                all.add(currency.getCurrencyCode());
            Map<String, String> names = new LinkedHashMap<String, String>();
            for (String code : list("currencies", all.toArray(new String[0])))
                names.put(code, Currency.getInstance(code).getDisplayName(toLocale(displayLocale, "en")));
            return names;
        }

        /** The locale itself if configured, else its language if configured, else (useDefault) the first one. */
        private String map(List<String> locales, String locale, boolean useDefault)
        {
            String normalized = normalizeLocale(locale);
            if (normalized != null && locales.contains(normalized))
                return normalized;
            String language = normalized == null ? null : normalized.split("-")[0];
            if (language != null && locales.contains(language))
                return language;
            return useDefault && !locales.isEmpty() ? locales.get(0) : null;
        }

        private Map localeNames(List<String> codes, String displayLocale)
        {
            Map<String, String> names = new LinkedHashMap<String, String>();
            for (String code : codes)
                names.put(code, toLocale(code, null).getDisplayName(toLocale(displayLocale, code)));
            return names;
        }

        /** The trimmed items of a comma-separated property, else the fallback. */
        private List<String> list(String key, String[] fallback)
        {
            String value = properties.getProperty(key);
            if (value == null)
                return Arrays.asList(fallback);
            List<String> result = new ArrayList<String>();
            for (String item : value.split(","))
                if (item.trim().length() > 0)
                    result.add(item.trim());
            return result;
        }

        private List<String> locales(String key)
        {
            List<String> result = new ArrayList<String>();
            for (String locale : list(key, new String[0]))
                result.add(normalizeLocale(locale));
            return result;
        }

        private static Locale toLocale(String code, String fallback)
        {
            String tag = code != null ? code : fallback;
            return tag == null ? Locale.ROOT : Locale.forLanguageTag(tag.replace('_', '-'));
        }
    }
}
