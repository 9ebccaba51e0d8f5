/*
 * Builds an update request for one object identified by its search path. The object gets its
 * context as an XML-encoded property and a deployment references array built from the
 * name-to-searchPath map filled by addExternalReference. Each reference becomes an item with a
 * one-entry English name and a one-entry folder object holding that path. The object type defaults
 * to portletInstance when objectClass is null.
 */
package com.norbevia.portal.soap.impl.bus.cm;

import com.norbevia.portal.soap.impl.bus.BusCommand;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class UpdatePortletContext extends BusCommand {

    private String context;
    private String searchPath;
    public String objectClass;
    /**
     * Null until the first addExternalReference; a repeated name replaces the earlier path, and
     * items are written in the HashMap's iteration order.
     */
    private Map externalRefMap;

    public UpdatePortletContext() {
        super();
        setSOAPAction("http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/201904/");
    }

    public void setContext(String context) {
        this.context = context;
    }

    public void setSearchPath(String searchPath) {
        this.searchPath = searchPath;
    }

    public void setObjectClass(String objectClass) {
        this.objectClass = objectClass;
    }

    public void writeBody(Writer writer) throws IOException {
        try {
            XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter(writer);
            this.writeBusElement("update", xsw);
            this.writerArrayElement("objects", "baseClass", xsw);
            this.writeStartBusElement("item", objectClass != null ? objectClass : "portletInstance", xsw);
            // The search path is a bus:stringProp whose value child is typed xsd:string.
            this.writeBusElementWithValue("searchPath", "bus", BUS_NAMESPACE_URI, "stringProp", searchPath, "xsd", XSD_NAMESPACE_URI, "string", xsw);
            // Context is typed bus:xmlEncodedXMLProp with a bus:xmlEncodedXML value, and
            // writeCharacters escapes its markup so any XML inside travels as text.
            this.writeBusElementWithValue("context", "xmlEncodedXMLProp", context, "xmlEncodedXML", xsw);
            this.writeStartBusElement("deploymentReferences", "deploymentReferenceArrayProp", xsw);
            // The declared length matches the map size, or 0 with no references, so an empty value
            // array is still written.
            this.writeArrayElement("value", "deploymentReference", externalRefMap != null ? externalRefMap.size() : 0, xsw);
            if (externalRefMap != null) {
                for (Iterator it = externalRefMap.entrySet().iterator(); it.hasNext();) {
                    Map.Entry entry = (Map.Entry) it.next();
                    //<item xsi:type="deploymentReference">
                    this.writeStartBusElement("item", "deploymentReference", xsw);
                    //<name xsi:type="SOAP-ENC:Array" SOAP-ENC:arrayType="bus:baseClass[1]">
                    this.writeArrayElement("name", "baseClass", 1, xsw);
                    //<item xsi:type="multilingualToken">
                    this.writeStartBusElement("item", "multilingualToken", xsw);
                    //<locale xsi:type="xsd:string">en</locale>
                    this.writeStartBusElement("locale", "xsd", XSD_NAMESPACE_URI, "string", xsw);
                    // The locale of every reference name is fixed to "en".
                    xsw.writeCharacters("en");
                    xsw.writeEndElement();
                    //<value xsi:type="xsd:string">reference name</value>
                    this.writeStartBusElement("value", "xsd", XSD_NAMESPACE_URI, "string", xsw);
                    xsw.writeCharacters((String) entry.getKey());
                    xsw.writeEndElement();

                    // Closes the multilingualToken item and then the name array.
                    xsw.writeEndElement();
                    xsw.writeEndElement();

                    this.writeArrayElement("objects", "baseClass", 1, xsw);
                    //<item xsi:type="folder">
                    this.writeStartBusElement("item", "folder", xsw);
                    //<searchPath xsi:type="bus:stringProp">
                    this.writeBusElementWithValue("searchPath", "bus", BUS_NAMESPACE_URI, "stringProp", (String) entry.getValue(), "xsd", XSD_NAMESPACE_URI, "string", xsw);

                    // Closes the folder item, the objects array and the deploymentReference item.
                    xsw.writeEndElement();
                    xsw.writeEndElement();
                    xsw.writeEndElement();
                }
            }
            // Closes, in order, the value array, deploymentReferences, the object item, the
            // objects array and the update element, matching the five opened before the loop.
            xsw.writeEndElement();
            xsw.writeEndElement();
            xsw.writeEndElement();
            xsw.writeEndElement();
            xsw.writeEndElement();
            xsw.flush();
        }
        catch (XMLStreamException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * A repeated name overwrites the earlier search path.
     */
    public void addExternalReference(String name, String searchPath) {
        if (externalRefMap == null) externalRefMap = new HashMap();
        externalRefMap.put(name, searchPath);
    }

    /**
     * Returns null when no reference was ever added or the name is unknown.
     */
    public String getExternalRef(String name) {
        if (externalRefMap != null) return (String) externalRefMap.get(name);
        else return null;
    }

}
