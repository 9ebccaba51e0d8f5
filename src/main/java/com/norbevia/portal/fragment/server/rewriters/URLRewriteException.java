/*
 * Localizable exception signalling that URL rewriting failed; constructors accept a plain message
 * or a message key with parameters, each optionally wrapping a root cause.
 */
package com.norbevia.portal.fragment.server.rewriters;

import com.norbevia.portal.utils.LocalizableException;

public class URLRewriteException extends LocalizableException
{
	private static final long serialVersionUID = 1L;

	public URLRewriteException(final String msg)
	{
		super(msg);
	}

	public URLRewriteException(final String msg, final Throwable rootCause) {
		super(msg, rootCause);
	}

	public URLRewriteException(final String key, final Object[] params)
	{
		super(key, params);
	}

	public URLRewriteException(final String key, final Object[] params, final Throwable rootCause) {
		super(key, params, rootCause);
	}
}
