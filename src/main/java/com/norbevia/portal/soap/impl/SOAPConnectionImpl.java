/*
 * Sends a SOAP 1.1 envelope by HTTP POST and parses the reply as a stream, passing header, body
 * and fault content to handlers registered on the SOAPMessage. execute writes the envelope through
 * writeRequest, logs it with logRequest, checks the status code and calls processResponse.
 * processResponse may buffer the reply for logging and split a multipart/related reply into
 * envelope and attachments before readResponse walks the envelope paths. Faults go to handleFault,
 * which either delegates to a fault handler or throws a SOAPFault. The context field ties
 * logRequest to logResponse, so the request must be logged before the response is processed for
 * trace output to appear.
 */
package com.norbevia.portal.soap.impl;

import com.norbevia.pogo.http.mime.MIMEPartParser;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.soap.IAttachmentHandler;
import com.norbevia.portal.soap.IXMLHandler;
import com.norbevia.portal.soap.SOAPConnection;
import com.norbevia.portal.soap.SOAPConnectionProperties;
import com.norbevia.portal.soap.SOAPFault;
import com.norbevia.portal.soap.SOAPMessage;
import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.utils.EnhancedIOException;
import com.norbevia.portal.utils.ThreadLocalPropertyManager;
import com.norbevia.portal.xml.pipeline.PipelineContext;
import com.norbevia.portal.xml.stream.IsolatedXMLStreamReader;
import com.norbevia.portal.xml.stream.PathIterator;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class SOAPConnectionImpl extends SOAPConnection {
	/**
	 * Envelope pieces that writeRequest concatenates; the opening tag declares the SOAP-ENV,
	 * SOAP-ENC, xsi and xsd prefixes for content the message writes into the header and body.
	 */
	public static final String XML_PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
	public static final String SOAP_ENV_OPEN = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">";
	public static final String SOAP_ENV_CLOSE = "</SOAP-ENV:Envelope>";
	public static final String SOAP_BODY_OPEN = "<SOAP-ENV:Body>";
	public static final String SOAP_BODY_CLOSE = "</SOAP-ENV:Body>";
	public static final String SOAP_HEADER_OPEN = "<SOAP-ENV:Header>";
	public static final String SOAP_HEADER_CLOSE = "</SOAP-ENV:Header>";
    /**
     * Opened by execute and closed by disconnect, so disconnect expects execute to have run first.
     */
    protected HttpURLConnection m_connection;
    /**
     * Pipeline context captured by logRequest from a thread-local property; logResponse reads it
     * to decide whether to add trace XML.
     */
    protected PipelineContext context;
    private ServiceLogger logger;
    
    public SOAPConnectionImpl(ServiceLogger logger) {
    	this.logger = logger != null ? logger.cloneForClass(SOAPConnectionImpl.class, "soap") : null;
    }
    
    public void execute(SOAPMessage message, String urlString) throws MalformedURLException, SOAPFault, IOException, XMLStreamException {
    	Object executeTimer = null;
        if (logger != null && logger.isPerfLevelEnabled(ServiceLogger.LEVEL2)) {
            executeTimer = logger.startTimer(ServiceLogger.LEVEL2, "execute", urlString, null);
        }
        
        URL url = new URL(urlString);
        m_connection = (HttpURLConnection) url.openConnection();

        m_connection.setRequestMethod("POST");
        m_connection.setUseCaches(true);
        // Output and input are both enabled because the envelope is written as the POST body
        // before the reply is read.
        m_connection.setDoOutput(true);
        m_connection.setDoInput(true);
        m_connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        String soapAction = message.getSOAPAction();
        if( soapAction != null ) {
            m_connection.setRequestProperty( "SOAPAction", soapAction );
        }
        
        Object sendRequestTimer = null;
        if (logger != null && logger.isPerfLevelEnabled(ServiceLogger.LEVEL2)) {
            sendRequestTimer = logger.startTimer(ServiceLogger.LEVEL2, "execute", "Send SOAP Request", null);
        }
        // The whole envelope is written and the stream closed before any response method is
        // called, so the request is fully sent first.
        OutputStream output = m_connection.getOutputStream();
        final Writer writerOutput = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
        writeRequest(message, writerOutput, true);
        writerOutput.flush();
        output.close();
        if (sendRequestTimer != null) {
        	logger.stopTimer(sendRequestTimer);
        }
        
        // Logging comes after sending; with debug on, the envelope is serialised a second time
        // into a string, and the call also stores the pipeline context used later by logResponse.
        logRequest(message);
      	
        InputStream input;
        try { 
        	// HttpURLConnection throws from getInputStream on error statuses, so the error stream
        	// is used instead to still read a fault body sent with status 500; the original
        	// exception is rethrown only when there is no error stream.
        	input = new BufferedInputStream(m_connection.getInputStream(), 4096); 
        } catch(IOException e) {
        	input = m_connection.getErrorStream();
			if (input == null) {
				throw e;
			}
        } 
        // 500 is let through for fault parsing; any other code from 400 up becomes an
        // EnhancedIOException carrying the code with the reason text, then the reason text alone.
        if (m_connection.getResponseCode() >= 400 && m_connection.getResponseCode() != 500){
        	if (logger != null && logger.isDebugEnabled())
        		logger.error("SOAP Connection response code: " + m_connection.getResponseCode());
        	throw new EnhancedIOException("error", 
	                   new String[] {new String(m_connection.getResponseCode() + " : " + m_connection.getResponseMessage()),
        						     m_connection.getResponseMessage()});
        }
        
        String contentTypeValue = m_connection.getHeaderField(CONTENT_TYPE);
        if (contentTypeValue == null) contentTypeValue = "";
        processResponse(message, input, contentTypeValue);
        if (executeTimer != null) {
        	logger.stopTimer(executeTimer);
        }
    }

    protected void processResponse(SOAPMessage message, InputStream input, String contentTypeValue) throws IOException, SOAPFault, XMLStreamException {
    	Object processResponse = null;
        if (logger != null && logger.isPerfLevelEnabled(ServiceLogger.LEVEL2)) {
            processResponse = logger.startTimer(ServiceLogger.LEVEL2, "processResponse", "process SOAP Response", null);
        }
        // With logging on, this replaces the stream with an in-memory copy, so the parsing below
        // reads the copy rather than the network stream.
        input = logResponse(input, contentTypeValue);
        // Case-insensitive prefix test: a value such as Multipart/Related; boundary=xyz matches,
        // while text/xml or an empty string does not.
        if (contentTypeValue.regionMatches(true, 0, MULTIPART_MIME_TYPE, 0, MULTIPART_MIME_TYPE.length())) {
        	String multiPartBoundary = MIMEPartParser.getBoundaryFromContentType(contentTypeValue);
            Iterator it = new MIMEPartParser(input, multiPartBoundary);

            // A multipart reply with no parts is not parsed at all, so no handler is called and no
            // fault is raised.
            if (it.hasNext()) {
                // first part is the SOAP message
                input = (InputStream)it.next();

                // advance past the MIME headers
                advanceHeaders(input);
                readResponse(input, message);

                // any other parts are handled by the attachment handler
                while (it.hasNext()) {
                    input = (InputStream)it.next();

                    // Each later part is offered to the attachment handler with its parsed
                    // headers, the stream then positioned at the part content; without a handler
                    // those parts are left unread.
                    IAttachmentHandler handler = message.getResponseAttachmentHandler();
                    if (handler != null) {
                        handler.handle(input, advanceHeaders(input));
                    }
                }
            }
        } else {
            readResponse(input, message);
        }
        if (processResponse != null) {
        	logger.stopTimer(processResponse);
        }
    }

	/**
	 * Advance the passed in input stream past the MIME headers and onto the body content
	 * @param input input stream to advance to the body content
	 * @return the MIME headers that were read
	 * @throws IOException when there is an error reading the input stream
	 */
    protected InternetHeaders advanceHeaders(InputStream input) throws IOException {
        // InternetHeaders reads header lines up to the blank line that ends them, leaving the
        // stream at the part body; MessagingException is rewrapped so callers handle only
        // IOException.
        try {
            return new InternetHeaders(input);
        } catch (MessagingException ex) {
            throw new IOException(ex.getLocalizedMessage());
        }
    }
    
    /**
     * The reply is read as UTF-8. The index constants below must match the positions in pathArray,
     * because moveToNextPath reports matches by array index.
     */
    protected void readResponse(InputStream in, SOAPMessage message) throws IOException, SOAPFault, XMLStreamException {
    	XMLStreamReader xsr = XMLStreamFactory.createXMLStreamReader(in, "UTF-8");
    	final int _soap_header = 0;
    	final int _soap_body = 1;
    	final int _soap_fault = 2;
    	String[] pathArray = new String[]{
    			"/Envelope/Header",
    			"/Envelope/Body",
    			"/Envelope/Body/Fault"
    	};
    	
    	PathIterator pathIterator = new PathIterator(xsr, pathArray);
    	int index;
    	// moveToNextPath returns the index of the next matched path, or -1 when there are no more
    	// matches.
    	while ((index = pathIterator.moveToNextPath()) != -1) {
			switch (index) {
			case _soap_header:
				IXMLHandler handler = message.getResponseHeaderHandler();
				if (handler != null) {
					XMLStreamReader isolatedReader = new IsolatedXMLStreamReader(pathIterator);
					handler.handle(isolatedReader);
				}
				break;
			case _soap_body: {
				// nextTag moves to the first child element of Body; an empty Body yields no start
				// element, so nothing is handled.
				if (XMLStreamReader.START_ELEMENT == pathIterator.nextTag()) {
					// advance past the body so we can see if we have a fault or data
					if ("Fault".equals(pathIterator.getLocalName())) {
						// A Fault as the first child of Body is handled here and parsing stops, so
						// content after the fault is not read.
						handleFault(message, pathIterator);
						return;
					}
						
					handler = message.getResponseBodyHandler();
					if (handler != null) {
						XMLStreamReader isolatedReader = new IsolatedXMLStreamReader(pathIterator);
						handler.handle(isolatedReader);
					}
				}
				break;
			}
			case _soap_fault:
				// Covers a Fault matched by path that was not the first child of Body.
				handleFault(message, pathIterator);
				return;

			default:
				break;
			}
	}
    }
    
    /**
     * With a fault handler registered, the fault is passed to it and nothing is thrown, so execute
     * returns normally; otherwise the code, string and detail are collected and thrown as a
     * SOAPFault.
     */
    void handleFault(SOAPMessage message, PathIterator pathIterator) throws XMLStreamException, SOAPFault {
    	// if we have a registered fault handler, use it
    	//  otherwise, fall back to default
		IXMLHandler handler = message.getResponseFaultHandler();
		if (handler != null) {
			XMLStreamReader isolatedReader = new IsolatedXMLStreamReader(pathIterator);
			handler.handle(isolatedReader);
			return;
		}
        String faultCode = null;
        String faultString = null;
        String faultDetail = null;

        final int _faultcode = 0;
        final int _faultstring = 1;
        final int _faultdetail = 2;
        final int _faultdetail2 = 3;
    	
        String[] faultElements = new String[]{
        		"/Envelope/Body/Fault/faultcode",
        		"/Envelope/Body/Fault/faultstring",
        		"/Envelope/Body/Fault/faultdetail",
        		"/Envelope/Body/Fault/detail"
        };

        int i;
        while ((i = pathIterator.moveToNextPath(faultElements)) != -1) {
			switch (i) {
			case _faultcode:
				// extract the fault code text
				faultCode = pathIterator.getElementText();
				break;
			case _faultstring:
				// extract the fault string text
				faultString = pathIterator.getElementText();
				break;
			// Both faultdetail and detail are stored as XML text under a newly written detail
			// element; if both appear, the later one replaces the earlier.
			case _faultdetail:
			case _faultdetail2:
				// save detail as a string
				StringWriter writer = new StringWriter();
				XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter(writer);
				xsw.writeStartElement("detail");
				StaxUtils.copyChildren(pathIterator, xsw);
				xsw.writeEndElement();
				xsw.close();
				faultDetail = writer.getBuffer().toString();
				break;

			default:
				break;
			}
		}

        // start the fault object
        SOAPFault fault = new SOAPFault();
        // The fault code becomes a QName with an empty namespace, so a prefixed value such as
        // SOAP-ENV:Server keeps its prefix in the local part; without a faultcode element the code
        // stays null.
        fault.setFaultCode(faultCode != null ? new QName("", faultCode) : null);
        fault.setFaultString(faultString);
        fault.setDetail(faultDetail);
        throw fault;
		
	}

	public void disconnect() {
        m_connection.disconnect();
    }
	
	/**
	 * The Header element is always written, even when writeHeaders adds nothing; the final flush
	 * pushes everything through the given writer, which a subclass relies on before reading its
	 * buffer.
	 */
	protected void writeRequest(SOAPMessage requestMsg, Writer output, boolean includeXmlProlog) throws IOException
	{
		if (includeXmlProlog) {
			output.write(XML_PROLOG);
		}
		output.write(SOAP_ENV_OPEN);
		output.write(SOAP_HEADER_OPEN);
        requestMsg.writeHeaders(output);
        output.write(SOAP_HEADER_CLOSE);
        output.write(SOAP_BODY_OPEN);
        requestMsg.writeBody(output);
        output.write(SOAP_BODY_CLOSE);
        output.write(SOAP_ENV_CLOSE);
        output.flush();
	} 
	
	/**
	 * The request is serialised to a string only when debug logging or pipeline debug mode is on;
	 * writeRequest runs again for this copy, so an override such as signing also runs again.
	 */
	protected void logRequest(SOAPMessage message) throws IOException, XMLStreamException {
		context = (PipelineContext) ThreadLocalPropertyManager.get(SOAPConnectionProperties.PROP_PIPELINE_CONTEXT);
    	if ((logger != null && logger.isDebugEnabled()) || (context != null && context.isDebugMode())) {
    		StringWriter writer = new StringWriter();
    		writeRequest(message, writer, true);
    		writer.write("\n");  		
    		writer.flush();
    		String request = writer.toString();
    		
    		if (logger != null && logger.isDebugEnabled())
    			logger.debug("SOAP Request:\n" + request);
    		if (context != null && context.isDebugMode())
    			context.addTraceXML("soap_request", XMLStreamFactory.createXMLStreamReader(new StringReader(request)));
    	}
	}
	
    /**
     * Reading the whole reply here consumes the original stream, which is why the caller must use
     * the ByteArrayInputStream built from the bytes.
     */
    private InputStream logResponse(InputStream input, String contentTypeValue) throws IOException, XMLStreamException {
    	// The SOAP response is only logged if debugging or trace mode is on. In that case
    	// the full response is drained from the server and written to a local bytebuffer.
    	// A new InputStream is initialized from the bytebuffer and returned to the calling function.
    	if ((logger != null && logger.isDebugEnabled()) || (context != null && context.isDebugMode())) {
    		ByteArrayOutputStream bio = new ByteArrayOutputStream();
    		
    		byte[] buf = new byte[4096];
    		int bytesRead;
    		bytesRead = input.read(buf, 0, 4096);
    		while (bytesRead != -1) {
    			bio.write(buf, 0, bytesRead);
    			bytesRead = input.read(buf, 0, 4096);
    		}

    		byte[] response = bio.toByteArray();

    		if (logger != null && logger.isDebugEnabled())
    			logger.debug("SOAP Response:\n" + new String(response));
    		if (context != null && context.isDebugMode()) {
    			// A multipart reply is not one XML document, so for tracing, its raw text and
    			// content type are escaped into a small wrapper element instead of being parsed.
    			if (contentTypeValue.regionMatches(true, 0, MULTIPART_MIME_TYPE, 0, MULTIPART_MIME_TYPE.length())) {
    				StringBuffer buffer = new StringBuffer();
    				buffer.append("<response_attachment>");
    				buffer.append("<content_type_value>");
    				EncodingUtils.xmlEncode(contentTypeValue, buffer);
    				buffer.append("</content_type_value>");
    				buffer.append("<attachment>");
    				EncodingUtils.xmlEncode(new String(response,"UTF-8"), buffer);
    				buffer.append("</attachment>");
    				buffer.append("</response_attachment>");
    				
    				context.addTraceXML("soap_response_attachment", XMLStreamFactory.createXMLStreamReader(new StringReader(buffer.toString())));
    			} else {
    				context.addTraceXML("soap_response", XMLStreamFactory.createXMLStreamReader(new StringReader(new String(response,"UTF-8"))));
    			}
    		}
    					
    		input = new ByteArrayInputStream(response);
    	}
    	return input;
    }
    
    /**
     * Lowercase header name passed to getHeaderField; MULTIPART_MIME_TYPE is the prefix that both
     * processResponse and logResponse test against.
     */
    protected static final String CONTENT_TYPE = "content-type";
    protected static final String MULTIPART_MIME_TYPE = "multipart/related";
}
