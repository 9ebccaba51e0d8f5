package com.norbevia.portal.xml.pipeline;

import com.norbevia.portal.utils.LocalizableException;

/**
 *
 * This exception is used to track the errors occuring during declaration and 
 * execution of pipelines 
 * 
 */
public class PipelineException extends LocalizableException {

	private final static long serialVersionUID = 1L;
	
	/**
	 * These constructors take a message. Those taking a key and arguments pass them to
	 * LocalizableException.
	 */
	public PipelineException( String msg ) {
		super( msg );
	}

	public PipelineException( String msg, Throwable e ) {
		super( msg, e );
	}

	public PipelineException( String key, Object[] args ) {
		super( key, args );
	}

	public PipelineException( String key, Object[] args, Throwable e ) {
		super( key, args, e );
	}
}
