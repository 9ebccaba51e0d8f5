package com.norbevia.portal.xml;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Base of the XMLReaders that feed SAX events from another source than text. The handlers the
 * caller installs are kept in {@link #filter}, where subclasses read them. The events are
 * namespace aware; other features and the properties are accepted and ignored, since no text is
 * parsed.
 */
public abstract class XMLBaseParser implements XMLReader {

    protected XMLFilterImpl filter = new XMLFilterImpl();

    public boolean getFeature(String name) {
        return "http://xml.org/sax/features/namespaces".equals(name);
    }

    public void setFeature(String name, boolean value) {
    }

    public Object getProperty(String name) {
        return null;
    }

    public void setProperty(String name, Object value) {
    }

    public void setEntityResolver(EntityResolver resolver) {
        filter.setEntityResolver(resolver);
    }

    public EntityResolver getEntityResolver() {
        return filter.getEntityResolver();
    }

    public void setDTDHandler(DTDHandler handler) {
        filter.setDTDHandler(handler);
    }

    public DTDHandler getDTDHandler() {
        return filter.getDTDHandler();
    }

    public void setContentHandler(ContentHandler handler) {
        filter.setContentHandler(handler);
    }

    public ContentHandler getContentHandler() {
        return filter.getContentHandler();
    }

    public void setErrorHandler(ErrorHandler handler) {
        filter.setErrorHandler(handler);
    }

    public ErrorHandler getErrorHandler() {
        return filter.getErrorHandler();
    }
}
