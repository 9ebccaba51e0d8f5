/*
 * Dashboard-specific LocalizableException whose four constructors pass either a plain message or a
 * message key with arguments, each optionally with a root cause, straight to the superclass.
 */
package com.norbevia.portal.fragment.server;

import com.norbevia.portal.utils.LocalizableException;

public class DashboardException extends LocalizableException
{

    private static final long serialVersionUID = 1L;

    public DashboardException(String message) {
        super(message);
    }
    public DashboardException(String message, Throwable rootCause) {
        super(message, rootCause);
    }
    public DashboardException(String key, Object[] args) {
        super(key, args);
    }
    public DashboardException(String key, Object[] args, Throwable rootCause) {
        super(key, args, rootCause);
    }
}
