/*
 * Unchecked exception for rejected credentials, built from a plain message or from a key with
 * arguments, each form with an optional cause, all passed straight to LocalizableRuntimeException.
 */
package com.norbevia.portal.utils.exceptions;

import com.norbevia.portal.utils.LocalizableRuntimeException;

public class InvalidCredentialsFault
extends LocalizableRuntimeException
{

	private static final long serialVersionUID = 1L;

	public InvalidCredentialsFault(String message) {
		super(message);
	}

	public InvalidCredentialsFault(String message, Throwable rootCause) {
		super(message, rootCause);
	}

	public InvalidCredentialsFault(String key, Object[] args) {
		super(key, args);
	}

	public InvalidCredentialsFault(String key, Object[] args, Throwable rootCause) {
		super(key, args, rootCause);
	}
}
