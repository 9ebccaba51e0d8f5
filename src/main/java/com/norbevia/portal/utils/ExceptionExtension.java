package com.norbevia.portal.utils;

import java.util.Locale;

/**
 * Additional methods for exceptions with a localized message key and a root cause
 */
public interface ExceptionExtension {
	/**
     * Return the message for the given locale
     */
    public String getLocalizedMsgString(Locale locale);

    /**
     * Return the root cause
     */
    public Throwable getRootCause();

    /**
     * Return the key to the message string
     */
    public String getKey();
}
