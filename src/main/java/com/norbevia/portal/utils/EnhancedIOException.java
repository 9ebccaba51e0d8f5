/*
 * An IOException that carries a message key, optional arguments and a separate root cause. Its
 * message is resolved through MessagesManager when it is requested. Stack trace printing prints
 * this exception's trace and then the root cause's trace on the same target.
 */
package com.norbevia.portal.utils;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Locale;

public class EnhancedIOException extends IOException implements ExceptionExtension {
	private static final long serialVersionUID = -4462494718858036181L;
	private final String m_key;
    private final Object[] m_args;
    private final Throwable m_rootCause;

    public EnhancedIOException(String key) {
        // The key is passed as the raw detail message, but getMessage is overridden below, so
        // callers see the localized text instead.
        super(key);
        m_key = key;
        m_args = null;
        m_rootCause = null;
    }

    public EnhancedIOException(String key, Throwable rootCause) {
        super(key);
        m_key = key;
        m_args = null;
        m_rootCause = rootCause;
    }

    public EnhancedIOException(String key, Object[] args) {
        super(key);
        m_key = key;
        m_args = args;
        m_rootCause = null;
    }

    public EnhancedIOException(String key, Object[] args, Throwable rootCause) {
        super(key);
        m_key = key;
        m_args = args;
        m_rootCause = rootCause;
    }

    /**
     * The root cause is kept in its own field and is never passed to the superclass as the cause,
     * so getCause does not return it.
     */
    public Throwable getRootCause() {
		return m_rootCause;
	}

    public String  getMessage() {
        // Resolves the message with the JVM default locale at call time.
        return getLocalizedMsgString(Locale.getDefault());
    }

    public void printStackTrace() {
		super.printStackTrace();
		if (m_rootCause != null) {
			m_rootCause.printStackTrace();
		}
	}

	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);
		if (m_rootCause != null) {
			m_rootCause.printStackTrace(s);
		}
	}

	public void printStackTrace(PrintWriter s) {
		super.printStackTrace(s);
		if (m_rootCause != null) {
			m_rootCause.printStackTrace(s);
		}
	}


    /**
     * A null key yields an empty string; without arguments the plain lookup is used, and otherwise
     * the arguments are passed for substitution.
     */
    public String getLocalizedMsgString(Locale locale) {
        if (m_key == null)
		{
            return "";
        }
        if (m_args == null) {
            return MessagesManager.getInstance().getMessage(locale, m_key);
        }
        return MessagesManager.getInstance().getMessage(locale, m_key, m_args);
    }

    public String getKey() {
        return m_key;
    }

}
