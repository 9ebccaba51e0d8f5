package com.norbevia.portal.utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Process-wide singleton. Resource bundles and formatters are cached per language_country name.
 */
public final class MessagesManager
{
    /**
     * An instance of MessagesManager which is used as singleton.
     */
    private static final MessagesManager m_instance = new MessagesManager();

    /**
     * Indicate if the manager is initialized or not.
     */
    private boolean m_bInitialized = false;

    /**
     * Associates a Java Locale name with a list of ResourceBundle object.
     */
    private HashMap m_msgResourceMap = new HashMap();

    /**
     * Associates a Java Locale name with a MessageFormat object.
     */
    private HashMap m_msgFormatterMap = new HashMap();

    /**
     * The list of message properties files names.
     */
    private List m_msgFileNameList = null;


    /**
     * Constructor.
     */
    private MessagesManager()
    {}


    /**
     * Initializes the localization manager.
     */
    public synchronized void initialize( List msgFileNameList )
    {
        // The first call keeps the caller's list object itself. Later calls add only names not
        // already present to that same list.
        if( m_msgFileNameList == null )
            m_msgFileNameList = msgFileNameList;
        else
        {
            Iterator it = msgFileNameList.iterator();
            while ( it.hasNext() ) {
                String file = ( String ) it.next();
                if ( !m_msgFileNameList.contains( file ) )
                    m_msgFileNameList.add( file );
            }
            // The cached bundle lists were built from the old file list, so both caches are
            // dropped and rebuilt on demand.
            m_msgResourceMap.clear();
            m_msgFormatterMap.clear();
        }

		m_bInitialized = true;
    }

    /**
     * Terminates the localization manager.
     */
    public synchronized void terminate()
    {
        // Requires an earlier initialize(), since m_msgFileNameList is null before it.
        m_msgFileNameList.clear();
        m_msgResourceMap.clear();
        m_msgFormatterMap.clear();

		m_msgFileNameList = null;
        m_msgResourceMap = new HashMap();
        m_msgFormatterMap = new HashMap();

        m_bInitialized = false;
    }


    /**
     * Return the singleton object.
     * @return MessagesManager the singleton implementation.
     */
    public static MessagesManager getInstance()
    {
		return m_instance;
    }

    /**
     * Returns the message string in the localized language.
     *
     * @param locale        the locale to use.
     * @param key           the key string to lookup the value.
     * @return The message in the locale language.
     */
    public String getMessage(Locale locale, String key )
    {
        // Before initialize, or after terminate, the key itself is returned.
        if( m_bInitialized ) {
            List msgFilesList = getMsgFiles(locale);

            if( msgFilesList != null )
            {
                // Files are searched in list order, and the first bundle defining the key wins.
                for(int i = 0; i < msgFilesList.size(); i++)
                {
                    ResourceBundle bundle = ( ResourceBundle ) msgFilesList.get( i );
                    try
                    {
                        String msg = bundle.getString(key);
                        if (msg == null)
                            continue;
                        return msg;
                    }
                    catch (MissingResourceException e) {}
                }
            }

        }
        // When no bundle has the key, the key is returned as the message.
        return new String(key);
    }

    /**
     * Returns the message string in the localized language,
     * with {0} of string replaced by param[0] string, {1} of string replaced by
     * param[1] string, and so on.
     * @param locale        the locale to use.
     * @param key           the key string to lookup the value.
     * @param parms         the parameters to use.
     * @return The message in the locale language.
     */
    public String getMessage(Locale locale, String key, Object[] parms )
    {
    	if( ! m_bInitialized )  return new String( key );

        String msgString = getMessage( locale, key );
        if( msgString == null ) return new String( key );

        MessageFormat formatter = getMsgFormatter( locale );
        if( formatter == null ) return new String( msgString );

        int idx = 0;
        StringBuffer newMsgString = new StringBuffer( msgString.length() );
        // Double single quotes so MessageFormat keeps them literally
        while( ( idx = msgString.indexOf( '\'' ) ) != -1 )
        {
            // Example: "it's {0}" becomes "it''s {0}", so MessageFormat prints one apostrophe and
            // still substitutes {0}. Quotes therefore cannot be used to escape braces in messages.
            newMsgString.append( msgString.substring( 0, idx ) );
            newMsgString.append( "''" );
            msgString = msgString.substring( idx + 1 );
        }
        newMsgString.append( msgString );

        // The cached formatter for this locale is given a new pattern on every call.
        synchronized( formatter )
        {
            formatter.applyPattern( newMsgString.toString() );

            return formatter.format( parms ).toString();
        }
    }

    /**
     * Returns the message string in the localized language.
     *
     * @param lang     The name of the locale to use.
     * @param key      The key string to lookup the value.
     * @return The message in the locale language.
     */
    public String getMessage( String lang, String key )
    {
        return getMessage( createLocale( lang ), key );
    }

    /**
     * Returns the message string in the localized language,
     * with {0} of string replaced by param[0] string, {1} of string replaced by
     * param[1] string, and so on.
     *
     * @param lang          the name of the locale to use.
     * @param key           the key string to lookup the value.
     * @param args          the parameters to use.
     * @return The message in the locale language.
     */
    public String getMessage( String lang, String key, Object[] args )
    {
        return getMessage( createLocale(lang), key, args );
    }

    /**
     * Gets the MessageFormat object for the specified Java Locale.
     *
     * @param locale    The Java Locale object.
     * @return  The associated MessageFormat object.
     */
    private synchronized MessageFormat getMsgFormatter( Locale locale )
    {
        // Cache key is language_country, so locales that differ only in variant share one
        // formatter.
        String mapkey = buildJavaLocaleName( locale );
        if( ! m_msgFormatterMap.containsKey( mapkey ) )
        {
            MessageFormat msgFormatter = new MessageFormat("");
            msgFormatter.setLocale( locale );

            m_msgFormatterMap.put( mapkey, msgFormatter );

            return msgFormatter;
        }

        return ( MessageFormat ) m_msgFormatterMap.get( mapkey );
    }

    /**
     * Gets the list of ResourceBundle object for the specified Java Locale.
     *
     * @param locale    The Java Locale object.
     * @return          The associated list of ResourceBundle object.
     */
    private synchronized List getMsgFiles( Locale locale )
    {
        String mapkey = buildJavaLocaleName( locale );
        if( ! m_msgResourceMap.containsKey( mapkey ) )
        {
            List list = new ArrayList();
            int size = m_msgFileNameList.size();
            for( int i = 0; i < size; i++ )
            {
                try
                {
                    // Bundles load through this class's class loader. A missing file is logged and
                    // skipped so the remaining files still load.
                    list.add( ResourceBundle.getBundle(
                            ( String ) m_msgFileNameList.get( i ),
                            locale,
                            this.getClass().getClassLoader() ) );
                }
                catch(MissingResourceException e)
                {
                    e.printStackTrace(System.err);
                }

            }
            // Cached even when empty, so missing bundles are not retried until initialize clears
            // the cache.
            m_msgResourceMap.put( mapkey, list );
            return list;
        }
        return (List) m_msgResourceMap.get( mapkey );
    }

    /**
     * Make a Java Locale name from a Java Locale object.
     *
     * @param locale    A Java Locale object.
     * @return          A formatted string containing the Java Locale name
     *                      from a Java Locale object.
     */
    public static String buildJavaLocaleName( Locale locale )
    {
        String lang = locale.getLanguage();
        String country = locale.getCountry();

        // Example: Locale("en","US") gives "en_US", and Locale("fr") gives "fr".
        return ( ( country.length() == 0 ) ? lang : ( lang + "_" + country ) );
    }

    /**
     * Creates a Locale object from a locale string.
     *
     * @param lang           A locale string such as "en" or "en-us".
     * @return               A Java Locale object created from the string
     *                           of the locale.
     */
    public static Locale createLocale( String lang )
    {
        int sep;
        // Splits at the first hyphen only. Example: "en-us" becomes Locale("en","us"), which
        // Locale normalizes to en_US. "en_US" or a leading hyphen is not split and becomes the
        // whole language.
        if( ( sep = lang.indexOf('-') ) > 0 )
            return new Locale( lang.substring( 0, sep ), lang.substring( sep + 1 ) );
        else
            return new Locale( lang, "" );
    }
}
