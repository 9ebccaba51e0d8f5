/*
 * Reads the cmPath and dispatcherPath properties once from the given context and passes them to a
 * new BusConnectionImpl for every connection requested, so each caller gets its own connection
 * object sharing those paths.
 */
package com.norbevia.portal.soap.impl;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.soap.SOAPConnection;
import com.norbevia.portal.soap.SOAPConnectionFactory;
import com.norbevia.portal.utils.IContext;

/**
 * Simple implementation of a SOAPConnectionFactory
 */
public class SOAPConnectionFactoryImpl implements SOAPConnectionFactory {
	protected String cmPath;
	protected String dispatcherPath;
	
	public SOAPConnectionFactoryImpl(IContext context) {
		cmPath = (String)context.getProperty("cmPath");
		dispatcherPath = (String)context.getProperty("dispatcherPath");
	}
	
	public SOAPConnection createConnection(ServiceLogger logger) {
		return new BusConnectionImpl(logger, cmPath, dispatcherPath);
	}
}
