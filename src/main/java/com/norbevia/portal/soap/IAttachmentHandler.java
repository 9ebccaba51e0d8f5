package com.norbevia.portal.soap;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.internet.InternetHeaders;

/**
 * Receives each attachment of a multipart SOAP response: its body and its MIME headers.
 */
public interface IAttachmentHandler {
    void handle(InputStream part, InternetHeaders headers) throws IOException;
}
