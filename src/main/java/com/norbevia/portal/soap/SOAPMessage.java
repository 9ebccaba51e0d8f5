package com.norbevia.portal.soap;

import java.io.IOException;
import java.io.Writer;

/**
 * A SOAP request: writes its header entries and body content, and carries the handlers that
 * receive the parts of the response.
 */
public abstract class SOAPMessage {
    private String soapAction;
    private IXMLHandler headerHandler;
    private IXMLHandler bodyHandler;
    private IAttachmentHandler attachmentHandler;

    public abstract void writeHeaders(Writer writer) throws IOException;

    public abstract void writeBody(Writer writer) throws IOException;

    /**
     * Null sends no SOAPAction header.
     */
    public void setSOAPAction(String soapAction) {
        this.soapAction = soapAction;
    }

    public String getSOAPAction() {
        return soapAction;
    }

    public void setResponseHeaderHandler(IXMLHandler handler) {
        headerHandler = handler;
    }

    public IXMLHandler getResponseHeaderHandler() {
        return headerHandler;
    }

    public void setResponseBodyHandler(IXMLHandler handler) {
        bodyHandler = handler;
    }

    public IXMLHandler getResponseBodyHandler() {
        return bodyHandler;
    }

    /**
     * A message that handles faults itself returns its handler here; with none (the default) a
     * fault response is thrown as a SOAPFault.
     */
    public IXMLHandler getResponseFaultHandler() {
        return null;
    }

    public void setResponseAttachmentHandler(IAttachmentHandler handler) {
        attachmentHandler = handler;
    }

    public IAttachmentHandler getResponseAttachmentHandler() {
        return attachmentHandler;
    }
}
