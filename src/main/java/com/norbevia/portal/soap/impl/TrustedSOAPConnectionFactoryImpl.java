/*
 * Extends the plain factory so that each connection signs its requests. The constructor
 * initialises one CAMFactory with a small XML document holding the service ID. Every
 * TrustedSOAPConnectionImpl it creates shares that CAMFactory, along with the inherited cm and
 * dispatcher paths and the service ID.
 */
package com.norbevia.portal.soap.impl;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.soap.SOAPConnection;
import com.norbevia.portal.utils.IContext;

public class TrustedSOAPConnectionFactoryImpl extends SOAPConnectionFactoryImpl {
	public static final String SERVICE_SERVER = "CPS";
	public static final String SERVICE_CONSUMER = "CPSConsumer";
	
	private CAMFactory camFactory = new CAMFactory();
	
	private String serviceID;
	
	public TrustedSOAPConnectionFactoryImpl(IContext context, String serviceID) {
		super(context);
		try {
			String initString = "<initializeDocument><serviceID>" + serviceID +
					"</serviceID></initializeDocument>";
			camFactory.initialize(initString.getBytes());
			this.serviceID = serviceID;
		} catch (CAMCryptoException e) {
			e.printStackTrace();
		}

	}
	
	public SOAPConnection createConnection(ServiceLogger logger) {
		return new TrustedSOAPConnectionImpl(camFactory, logger, cmPath, dispatcherPath, serviceID);
	}
}
