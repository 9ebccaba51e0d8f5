package com.norbevia.portal.utils;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * Unchecked counterpart of LocalizableException: its message is resolved from the key through
 * MessagesManager whenever it is read.
 */
public class LocalizableRuntimeException  extends RuntimeException implements ExceptionExtension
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
    public LocalizableRuntimeException ( String key )
    {
        // The key doubles as the detail message, but getMessage is overridden to return the
        // looked-up text.
        super ( key );
        this.key = key;
    }

    /**
     * Constructor using a message key.
     *
     * @param key         the key to create the error message.
     * @param rootCause   source of the exception
     */
    public LocalizableRuntimeException ( String key, Throwable rootCause )
    {
        super ( key );
        this.key = key;
        // Stored apart from the Throwable cause. The printStackTrace overrides below print it
        // after this trace.
        m_rootCause = rootCause;
    }

    /**
     * Constructor using a message key and parameters.
     *
     * @param key         the key to create the error message.
     * @param args        the parameters to create the error message.
     */
    public LocalizableRuntimeException ( String key, Object[] args )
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
    public LocalizableRuntimeException ( String key, Object[] args, Throwable rootCause )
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
        // A fresh array protects the stored arguments from callers. Returns null when none were
        // given.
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
        // Looked up on every call with the JVM default locale. It falls back to the key when
        // nothing matches.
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
        // The root cause is printed separately because it is not chained as the Throwable cause.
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
        // A null key yields "". Without args the message is returned as stored, with no
        // MessageFormat processing.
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
