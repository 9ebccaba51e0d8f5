package com.norbevia.portal.fragment;

import com.norbevia.portal.utils.LocalizableException;

/**
 * Localizable fragment error. The message is a resource bundle key, optionally with arguments and
 * a chained cause.
 */
public class FragmentException extends LocalizableException  {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor: creates a Fragment exception with a reason message
	 * @param message - resource bundle key
	 */
	public FragmentException(String message) {
		super(message);
	}
	
	/**
	 * Constructor: creates a Fragment exception chaining another exception
	 * @param message - resource bundle key
	 * @param rootCause - original exception
	 */
	public FragmentException(String message, Throwable rootCause) {
		super(message, rootCause);
	}

	/**
	 * Constructor: creates a Fragment exception with a reason message
	 * @param key - resource bundle key
	 * @param args - arguments
	 */
	public FragmentException(String key, Object[] args) {
		super(key, args);
	}
	
	/**
	 * Constructor: creates a Fragment exception with a reason message
	 * @param key - resource bundle key
	 * @param args - arguments
	 * @param rootCause - original exception
	 */
	public FragmentException(String key, Object[] args, Throwable rootCause) {
		super(key, args, rootCause);
	}
}
