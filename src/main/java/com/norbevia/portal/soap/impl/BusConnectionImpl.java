package com.norbevia.portal.soap.impl;

import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.http.httpclient.MsgBodyGenerator;
import com.norbevia.pogo.transport.DispatcherConnectionManager;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.soap.SOAPFault;
import com.norbevia.portal.soap.SOAPMessage;
import com.norbevia.portal.utils.EnhancedIOException;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;

import javax.xml.stream.XMLStreamException;

/**
 * Overrides SOAPConnectionImpl to be able to handle the bus protocol
 */
public class BusConnectionImpl extends SOAPConnectionImpl {
    public static String BUS_DISPATCHER = "bus://dispatcher";
    public static String BUS_CM = "bus://cm";
    /**
     * Separate from the superclass logger so that timers and errors here are reported under this
     * class; null turns off all logging and timing in this class.
     */
    private ServiceLogger logger;
    
    /**
     * Set by each bus call in execute and released by disconnect; it is not set when the URL falls
     * through to the superclass.
     */
    private ServerConnection conn;
    
    private String cmPath;
    private String dispatcherPath;
    
    public BusConnectionImpl(ServiceLogger logger, String cmPath, String dispatcherPath) {
    	super(logger);
    	this.cmPath = cmPath;
    	this.dispatcherPath = dispatcherPath;
    	
    	this.logger = logger != null ? logger.cloneForClass(BusConnectionImpl.class) : null;
    }
    
    public void execute(final SOAPMessage message, String urlString) throws MalformedURLException, SOAPFault, IOException, XMLStreamException {
    	Object executeTimer = null;
    	
    	String url;
    	if (urlString.startsWith(BUS_DISPATCHER)) {
    		if (logger != null && logger.isPerfLevelEnabled(ServiceLogger.LEVEL2)) {
    			executeTimer = logger.startTimer(ServiceLogger.LEVEL2,
    									"execute",
    									BusConnectionImpl.BUS_DISPATCHER,
    									null);
    		}
    		conn = DispatcherConnectionManager.getLocalDispatcherConnection();
    		url = dispatcherPath + urlString.substring(BUS_DISPATCHER.length());
    	} else if (urlString.startsWith(BUS_CM)) {
    		if (logger != null && logger.isPerfLevelEnabled(ServiceLogger.LEVEL2)) {
    			executeTimer = logger.startTimer(ServiceLogger.LEVEL2,
    						"execute",
							BusConnectionImpl.BUS_CM,
							null);
    		}
    		conn = DispatcherConnectionManager.getContentManagerConnection();
    		url = cmPath + urlString.substring(BUS_CM.length());
    	} else { // send everything else through super class
    		// The superclass opens its own HttpURLConnection and does its own timing; returning
    		// here skips the bus steps and the finally block below.
    		super.execute(message, urlString);
    		return;
    	}
    	
    	String soapAction = message.getSOAPAction();
        if (soapAction != null) {
        	conn.setRequestHeader("SOAPAction", soapAction);
        }
        
        // Setting 'Connection' Header to 'Keep-Alive' allows reusing
        // the connection with the server.
        conn.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
        conn.addRequestHeader("Connection", "Keep-Alive");
        
        // The body is produced when sendRequest asks the generator to write it, so any
        // writeRequest override, such as the signing one in a subclass, runs at send time against
        // the connection's stream.
        conn.setRequestBodySource(new MsgBodyGenerator() {            
			public boolean rewind() {
				return false;
			}

			public void writeBody(OutputStream os) throws IOException {
				final Writer writerOutput = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
	            writeRequest(message, writerOutput, true);
	            writerOutput.flush();
			}           
        });
      	
        // Runs before sending and stores the pipeline context that processResponse later reads
        // when deciding whether to trace the response.
        logRequest(message);
        
        try {
        	InputStream input;
        	Object sendRequestTimer = null;
            if (logger != null && logger.isPerfLevelEnabled(ServiceLogger.LEVEL2)) {
                sendRequestTimer = logger.startTimer(ServiceLogger.LEVEL2, "execute", "Send SOAP Request", null);
            }
            int result = conn.sendRequest(url);
            if (sendRequestTimer != null) {
            	logger.stopTimer(sendRequestTimer);
            }
            input = new BufferedInputStream(conn.getInputStream(), 4096);
            // Status 500 passes because a SOAP fault arrives with that code and processResponse
            // turns it into a SOAPFault; any other code of 400 or above, such as 404, ends in an
            // EnhancedIOException.
            if (result >= 400 && result != 500){
            	if (logger != null && logger.isDebugEnabled())
            		logger.error("SOAP Connection response code: " + result);
            	throw new EnhancedIOException("error", 
                        new String[] {new String(result + " : " + conn.getStatusText()), conn.getStatusText()});
            }
            
            String contentTypeValue = conn.getResponseContentType();
            // A missing content type becomes empty, so the multipart prefix test in
            // processResponse treats the body as plain XML instead of failing on null.
            if (contentTypeValue == null) contentTypeValue = "";
            processResponse(message, input, contentTypeValue);
        } finally {
            disconnect();
            if (executeTimer != null) {
            	logger.stopTimer(executeTimer);
            }
        }
    }
    
    /**
     * Releases the bus connection from the last bus call, rather than disconnecting an HTTP
     * connection as the superclass does.
     */
    public void disconnect() {
        conn.release();
    }
}
