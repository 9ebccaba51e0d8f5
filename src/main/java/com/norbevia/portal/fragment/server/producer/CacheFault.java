/*
 * Localizable exception raised when the portlet producer cache cannot load or read a producer;
 * constructors take a plain message or a message key with parameters, each optionally with a root
 * cause.
 */
package com.norbevia.portal.fragment.server.producer;

import com.norbevia.portal.utils.LocalizableException;

public class CacheFault extends LocalizableException
{
	private static final long serialVersionUID = 1L;

	public CacheFault(String msg)
	{
		super(msg);
	}

	public CacheFault(String msg, Throwable rootCause) {
		super(msg, rootCause);
	}

	public CacheFault(String key, Object[] params)
	{
		super(key, params);
	}

	public CacheFault(String key, Object[] params, Throwable rootCause) {
		super(key, params, rootCause);
	}
}
