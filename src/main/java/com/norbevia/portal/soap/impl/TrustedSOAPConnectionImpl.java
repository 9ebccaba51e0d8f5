/*
 * Signs every SOAP request before it is written. writeRequest renders the envelope into a byte
 * buffer with the inherited writer and passes the bytes to a new trusted session from the shared
 * CAMFactory, together with the service ID. The returned bytes are then written as UTF-8 text to
 * the real output.
 */
package com.norbevia.portal.soap.impl;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.TrustedRequestSession;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.soap.SOAPMessage;
import com.norbevia.portal.utils.io.SharedByteArrayOutputStream;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class TrustedSOAPConnectionImpl extends BusConnectionImpl {
	/**
	 * Its own logger under this class, used only to report signing errors.
	 */
	private ServiceLogger logger;
	protected CAMFactory camFactory;		
	private String serviceID;
	
	public TrustedSOAPConnectionImpl(CAMFactory camFactory, ServiceLogger logger, String cmPath, String dispatcherPath, String serviceID) {
		super(logger, cmPath, dispatcherPath);
		this.camFactory = camFactory;
		this.logger = logger != null ? logger.cloneForClass(TrustedSOAPConnectionImpl.class) : null;
		this.serviceID = serviceID;
	}
	
	protected void writeRequest(SOAPMessage requestMsg, Writer output, boolean includeXmlProlog) throws IOException{
		SharedByteArrayOutputStream requestOutput = new SharedByteArrayOutputStream(4096);
    	final Writer outputWriter = new BufferedWriter(new OutputStreamWriter(requestOutput, "UTF-8"));
    	// The parent's final flush empties the BufferedWriter into requestOutput; without it,
    	// toByteArray could miss the end of the envelope.
    	super.writeRequest(requestMsg, outputWriter, includeXmlProlog);
    	
    	byte[] bytes;
        try {
			bytes = signRequest(requestOutput.toByteArray());
	          
		} catch (CAMCryptoException e) {
			if (logger != null && logger.isErrorEnabled()) {
				logger.error("could not sign request", e);
			}
			// A signing failure becomes an unchecked exception, so it can pass through
			// writeRequest and the body generator, whose signatures declare only IOException.
			throw new RuntimeException("Could not sign request");
		}
		output.write(new String(bytes, "UTF-8"));
	}
	
	private byte[] signRequest(byte[] bytes) throws CAMCryptoException {
		// A new session for each call, so each write, including the extra one made for debug
		// logging, is signed separately.
		TrustedRequestSession trs = camFactory.createTrustedSession();
		return trs.setMessageTrust(serviceID, bytes);
	}
}
