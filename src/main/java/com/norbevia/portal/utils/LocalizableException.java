package com.norbevia.portal.utils;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * Exception whose message is looked up by key through MessagesManager each time it is read, not
 * when it is thrown.
 */
public class LocalizableException extends Exception implements ExceptionExtension
{
   private static final long serialVersionUID = 1L;

    /**
     * The key to create the error message.
     */
    private String key = null;

    /**
     * Optional parameters to create the error message.
     */
    private Object[] args = null;

    /**
     * Source of the exception.
     */
    private Throwable m_rootCause = null;

    /**
     * Constructor using a message key.
     *
     * @param key         the key to create the error message.
     */
    public LocalizableException ( String key )
    {
        // The key is also the Throwable detail message, but getMessage is overridden, so callers
        // see the looked-up text.
        super ( key );
        this.key = key;
    }

    /**
     * Constructor using a message key.
     *
     * @param key         the key to create the error message.
     * @param rootCause   source of the exception
     */
    public LocalizableException ( String key, Throwable rootCause )
    {
        super ( key );
        this.key = key;
        // The root cause is kept in this class's own field, not set as the Throwable cause. The
        // printStackTrace overrides print it explicitly.
        m_rootCause = rootCause;
    }

    /**
     * Constructor using a message key and parameters.
     *
     * @param key         the key to create the error message.
     * @param args        the parameters to create the error message.
     */
    public LocalizableException ( String key, Object[] args )
    {
        super ( key );
        this.key = key;
        this.args = args;
    }

    /**
     * Constructor using a message key and parameters.
     *
     * @param key         the key to create the error message.
     * @param args        the parameters to create the error message.
     * @param rootCause   source of the exception
     */
    public LocalizableException ( String key, Object[] args, Throwable rootCause )
    {
        super ( key );
        this.key = key;
        this.args = args;
        m_rootCause = rootCause;
    }

    /**
     * Copy the arguments of this object.
     *
     * @return The arguments of this object
     */
    public Object[] copyArgs()
    {
        // Returns a new array so callers cannot replace the stored elements. Returns null when the
        // exception was built without args.
        if( args != null )
        {
            Object[] theCopy = new Object[ args.length ];
            System.arraycopy( args, 0, theCopy , 0, args.length );
            return theCopy;
        }
        return null;
    }

    /**
     * @see com.norbevia.portal.utils.ExceptionExtension#getRootCause()
     */
    public Throwable getRootCause()
    {
        return m_rootCause;
    }

    /**
     * @see java.lang.Throwable#getMessage()
     */
    public String getMessage()
    {
        // Uses the JVM default locale. An unknown key or an uninitialized MessagesManager yields
        // the key itself.
        return getLocalizedMsgString( Locale.getDefault() );
    }

    /**
     * @see java.lang.Throwable#getLocalizedMessage()
     */
    public String getLocalizedMessage()
    {
        return getLocalizedMsgString( Locale.getDefault() );
    }

    /**
     * Prints the stack trace to the output stream
     */
    public void printStackTrace ()
    {
        super.printStackTrace ();
        // The root cause's trace follows this one, because it is not chained as the cause.
        if( m_rootCause != null )
            m_rootCause.printStackTrace ();
    }

    /**
     * Prints the stack trace to the output stream
     * @param s output stream
     */
    public void printStackTrace ( PrintStream s )
    {
        super.printStackTrace ( s );
        if( m_rootCause != null )
            m_rootCause.printStackTrace ( s );
    }

    /**
     * Prints the stack trace to the output writer
     * @param s output writer
     */
    public void printStackTrace ( PrintWriter s )
    {
        super.printStackTrace ( s );
        if( m_rootCause != null )
            m_rootCause.printStackTrace ( s );
    }

    /**
     * Returns the message string in the localized language
     * @param locale        the locale to use
     * @return String       the message string in the locale language
     */
    public String getLocalizedMsgString( Locale locale )
    {
        // A null key gives an empty string. Without args the text skips MessageFormat, so quotes
        // and braces stay as written.
        if ( key == null )
            return "";
        else if( args == null )
            return MessagesManager.getInstance().getMessage( locale, key );
        else
            return MessagesManager.getInstance().getMessage( locale, key, args );
    }

    /**
     * Utility method to get the key of the message.
     * @return The key of the message.
     */
    public String getKey()
    {
        return key;
    }
}
