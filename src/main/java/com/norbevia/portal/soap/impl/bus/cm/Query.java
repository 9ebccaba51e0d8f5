/*
 * Builds a query request body from one or more query requests. Setters always fill currentRequest;
 * addNewQuery starts another one. With a single request, its search, properties and options are
 * written straight inside the query element; after addNewQuery they are wrapped in a requests
 * array with one typed item per request. Each request always lists searchPath as its first
 * property, and adds an options block only when reference properties were added.
 */
package com.norbevia.portal.soap.impl.bus.cm;

import com.norbevia.portal.soap.impl.bus.BusCommand;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class Query extends BusCommand {
    /**
     * Null until the first addNewQuery; once created it holds every request in order, with
     * currentRequest always as its last entry.
     */
    List queries;
    QueryRequest currentRequest = new QueryRequest();

    class QueryRequest {
        /**
         * Maps a reference property name to the property names to fetch for it; null until the
         * first addRefPropProperty, and as a HashMap its entries are written in hash order, not in
         * insertion order.
         */
        private Map refProps;
        private List properties = new ArrayList();
        private String searchPath;

        public QueryRequest() {
            // Makes searchPath the first requested property of every request, so a later
            // addProperty("searchPath") is skipped as a duplicate.
            properties.add("searchPath");
        }

    }


    public Query() {
        super();
        setSOAPAction("http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/201904/");
    }

    public void setSearchPath(String searchPath) {
        currentRequest.searchPath = searchPath;
    }

    public void addProperty(String property) {
        // Duplicates are ignored and insertion order is kept.
        if (!currentRequest.properties.contains(property)) currentRequest.properties.add(property);
    }

    public void addRefPropProperty(String refProp, String property) {
        if (currentRequest.refProps == null) currentRequest.refProps = new HashMap();
        List refPropProperties = (List) currentRequest.refProps.get(refProp);
        if (refPropProperties == null) {
            refPropProperties = new ArrayList();
            currentRequest.refProps.put(refProp, refPropProperties);
        }
        // Unlike addProperty, repeated names are appended again here.
        refPropProperties.add(property);
    }

    /**
     * On the first call the existing request is saved before being replaced, so setters used
     * before it are not lost; two calls on request A give [A, B, C], with C now current.
     */
    public void addNewQuery() {
        if (queries == null) {
            queries = new ArrayList();
            queries.add(currentRequest);
        }
        currentRequest = new QueryRequest();
        queries.add(currentRequest);
    }

    public void writeBody(Writer writer) throws IOException {
        try {
            XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter(writer);
            this.writeBusElement("query", xsw);
            // Single-request form: children go directly into the query element with no array
            // wrapper.
            if (queries == null) {
                writeQuery(currentRequest, xsw);

            }
            else {
                // The requests array has no declared length; each item is typed bus:queryRequest
                // and closed after its children.
                this.writerArrayElement("requests", "queryRequest", xsw);
                for (Iterator it = queries.iterator(); it.hasNext();) {
                    this.writeStartBusElement("item", "queryRequest", xsw);
                    writeQuery((QueryRequest) it.next(), xsw);
                    xsw.writeEndElement();
                }
                // Closes the requests array; the following end closes the query element in both
                // branches.
                xsw.writeEndElement();
            }
            xsw.writeEndElement();
            xsw.flush();
        }
        catch (XMLStreamException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Writes one request's children into an element the caller has already opened and will close.
     */
    private void writeQuery(QueryRequest current, XMLStreamWriter xsw) throws XMLStreamException {
        this.writeStartBusElement("search", XSD_NAMESPACE_PREFIX, XSD_NAMESPACE_URI, "string", xsw);
        xsw.writeCharacters(current.searchPath);
        xsw.writeEndElement();
        this.writerArrayElement("properties", "propEnum", xsw);
        if (current.properties != null) {
            for (Iterator it = current.properties.iterator(); it.hasNext();) {
                String prop = (String) it.next();
                this.writeStartBusElement("item", "propEnum", xsw);
                xsw.writeCharacters(prop);
                xsw.writeEndElement();
            }
        }
        // Closes the properties array, which is written even when only searchPath is listed.
        xsw.writeEndElement();
        // Skipped entirely when no reference property was added, so no options element appears.
        if (current.refProps != null) {
            this.writerArrayElement("options", "queryOptions", xsw);
            this.writerArrayElement("refProps", "refProp", xsw);
            for (Iterator it = current.refProps.entrySet().iterator(); it.hasNext();) {
                Map.Entry refProp = (Map.Entry) it.next();
                String name = (String) refProp.getKey();
                List properties = (List) refProp.getValue();
                this.writeStartBusElement("item", "refProp", xsw);
                this.writeStartBusElement("refPropName", "propEnum", xsw);
                xsw.writeCharacters(name);
                xsw.writeEndElement();
                this.writerArrayElement("properties", "propEnum", xsw);
                for (Iterator it2 = properties.iterator(); it2.hasNext();) {
                    String prop = (String) it2.next();
                    this.writeStartBusElement("item", "propEnum", xsw);
                    xsw.writeCharacters(prop);
                    xsw.writeEndElement();
                }
                // Ends in order: inner properties array, refProp item, then after the loop the
                // refProps array and the options element.
                xsw.writeEndElement();
                xsw.writeEndElement();
            }
            xsw.writeEndElement();
            xsw.writeEndElement();
        }
    }
}
