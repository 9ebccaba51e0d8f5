/*
 * Base for objects that read a content-store entry from XML and write it back as fragment markup.
 * An instance is built from a pipeline context whose params parameter decides whether a page
 * banner header is emitted. read fills the shared name, store ID, search path and type fields, and
 * hands other direct children to the subclass's readItem. On the write side, writeFragmentStart
 * and writeFragmentEnd bracket the subclass's body, wrapping it in a page with banner and body
 * layout rows when the header is shown. writeCustomProperties turns the serialized context into
 * custom params, remapping content-store references through deploymentReferences.
 */
package com.norbevia.portal.fragment.server.pipeline.helper;

import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.server.document.DashboardDocument;
import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.utils.MessagesManager;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.xml.pipeline.PipelineContext;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * 
 * This class represents a base class for composite fragment model
 */
abstract class BaseFragmentObject {
    /**
     * Request parameter names; FRAG_HEADER is read by the constructor to decide whether the banner
     * header is shown.
     */
    static final String FRAG_HEADER = "frag-header";
    static final String FRAG_HEADERPAGEEDIT = "frag-headerPageEdit";

    /**
     * Serialized XML source context. When it is non-empty, writeCustomProperties parses it for the
     * portlet state, the portlet handle and the extension state.
     */
    protected String context;
    /**
     * Maps custom parameter names and external reference names to replacement store IDs and search
     * paths; when this is null, no remapping happens.
     */
    protected DeploymentReferences deploymentReferences;
    protected String id;
    protected String searchPath;
    protected String name;
    protected String type;
    /**
     * showPageEdit only adds the pageId param to the banner. showHeader drives every banner and
     * page wrapper decision and must not change between writeFragmentStart and writeFragmentEnd.
     */
    protected boolean showPageEdit = false;
    protected boolean showHeader = false;
    protected PipelineContext currentContext;
    protected Environment env;
    protected Parameters parameters;

    /**
     * The context must carry a Parameters object under params, because it is dereferenced here.
     * The header is shown when frag-header parses as true, ignoring case, and the
     * hideDefaultHeader property is absent or not true. For example, frag-header=TRUE with
     * hideDefaultHeader=false gives showHeader true.
     */
    public BaseFragmentObject(PipelineContext currentContext) {
        this.currentContext = currentContext;
        this.env = currentContext.getEnv();
        this.parameters = (Parameters) currentContext.getParam("params");
        String headerParam = this.parameters.getValue(BaseFragmentObject.FRAG_HEADER);
        if (headerParam != null && Boolean.valueOf(headerParam)) {
            String hideHeaderProperty = (String) this.env.getProperty("hideDefaultHeader");

            if (hideHeaderProperty == null || !Boolean.valueOf(hideHeaderProperty))
                showHeader = true;
        }
    }

    public String getName() {
        return this.name;
    }

    /**
     * Must be called with the reader on the object's own start tag, because readType reads that
     * tag's attributes first. level counts open descendants, so only direct children are matched.
     * The loop returns when the object's own end tag drops level below zero.
     */
    public void read(XMLStreamReader xsr) throws XMLStreamException {
        String localName;
        int event;
        int level = 0;

        type = readType(xsr);
        while (xsr.hasNext()) {
            event = xsr.next();
            switch (event) {
            // Recognised children break without raising level, so CMParseUtils.readCMValue and
            // readItem must leave the reader on that child's end tag. Otherwise the child's
            // END_ELEMENT would drop level below zero and end read early.
            case XMLStreamConstants.START_ELEMENT:
                // only looking for direct children
                if (level == 0) {
                    // look for tags we care about
                    localName = xsr.getLocalName();
                    // 2. gather the settings that apply
                    if ("defaultName".equals(localName) == true) {
                        name = CMParseUtils.readCMValue(xsr, "value");
                        break;
                    }
                    else if ("storeID".equals(localName) == true) {
                        id = CMParseUtils.readCMValue(xsr, "value");
                        break;
                    }
                    else if ("searchPath".equals(localName) == true) {
                        searchPath = CMParseUtils.readCMValue(xsr, "value");
                        break;
                    }
                    else if (readItem(xsr, localName) == true)
                        break;
                }
                // Unrecognised children, and every element below a direct child, raise level so
                // that their end tags balance it out.
                level++;
                break;

            case XMLStreamConstants.END_ELEMENT:
                if (--level < 0)
                    return;
                break;
            }
        }

    }

    /**
     * Lets a subclass consume a direct child it knows. Return true only after reading through that
     * child's end tag; return false to have the child and its descendants skipped.
     */
    protected abstract boolean readItem(XMLStreamReader xsr, String localName) throws XMLStreamException;

    /**
     * Writes this fragment object.
     * 
     * @param xsw
     *            XMLStreamWriter
     * @throws XMLStreamException
     */
    public abstract void write(XMLStreamWriter xsw) throws XMLStreamException;

    /**
     * Writes a fragment that displays a localized message, with an optional
     * title.
     * 
     * @param id
     * @param xsw
     * @throws XMLStreamException
     */
    protected void writeMessageFragment(String id, String messageId, String preferredTitle, XMLStreamWriter xsw)
            throws XMLStreamException {
        // With an id the message becomes a fragmentInstance carrying that id; otherwise it becomes
        // an anonymous fragmentReference, and both point at /displayMessage. The message text is
        // looked up for the environment's product locale, while the title is written as given.
        if (id != null) {
            xsw.writeStartElement("fragmentInstance");
            xsw.writeAttribute("id", id);
        }
        else {
            xsw.writeStartElement("fragmentReference");
        }
        xsw.writeAttribute("href", "/displayMessage");

        xsw.writeStartElement("custom");
        if (preferredTitle != null) {
            xsw.writeStartElement("param");
            xsw.writeAttribute("name", "title");
            xsw.writeCharacters(preferredTitle);
            xsw.writeEndElement();
        }
        xsw.writeStartElement("param");
        xsw.writeAttribute("name", "message");
        // localized message
        xsw.writeCharacters(MessagesManager.getInstance().getMessage(env.getProductLocale(), messageId));
        xsw.writeEndElement();

        // Closes custom, then the outer fragmentInstance or fragmentReference.
        xsw.writeEndElement();

        xsw.writeEndElement();

    }

    /**
     * If there are custom properties from the source context, they are copied
     * over.
     * 
     * @param xsw
     *            XMLStreamWriter
     * @throws XMLStreamException
     */
    protected void writeCustomProperties(XMLStreamWriter xsw) throws XMLStreamException {

        // A null or empty context writes nothing. Any non-empty context writes a custom element,
        // even when no portletState is found in it.
        if (context != null && context.length() > 0) {
            xsw.writeStartElement("custom");

            XMLStreamReader contextReader = XMLStreamFactory.createXMLStreamReader(new StringReader(context));
            String portletState = null;
            String instancePortletHandle = null;
            String wsrpExternalRefExtension = null;

            // When an element occurs more than once, the last occurrence wins. The state element
            // is matched only in the cps wsrp extensions namespace and is serialized whole,
            // children included, for writeWSRPStateExtension.
            while (contextReader.hasNext()) {
                int event = contextReader.next();
                switch (event) {
                case XMLStreamConstants.START_ELEMENT:
                    String localName = contextReader.getLocalName();
                    String namespace = contextReader.getNamespaceURI();
                    if ("portletState".equals(localName)) {
                        portletState = contextReader.getElementText();
                    }
                    else if ("portletHandle".equals(localName)) {
                        instancePortletHandle = contextReader.getElementText();
                    }
                    else if ("state".equals(localName) && "http://developer.norbevia.com/schemas/cps/wsrp/extensions/1/".equals(namespace)) {
                        StringWriter writer = new StringWriter();
                        StaxUtils.copyCurrentElement(contextReader, XMLStreamFactory.createXMLStreamWriter(writer));
                        wsrpExternalRefExtension = writer.getBuffer().toString();
                    }
                    break;
                }
            }
            if (portletState != null && portletState.length() > 0) {
                // Decoded customs become one param each. If decoding yields null, the raw state
                // and handle are passed on as wsrp_portlet_context and wsrp_portlet_handle
                // instead.
                Parameters customs = DashboardDocument.decodeCustoms(portletState);
                if (customs != null) {
                    String name;
                    String value;
                    Parameters.NameValuePair nvp;
                    Iterator it = customs.iterator();
                    while (it.hasNext()) {
                        nvp = (Parameters.NameValuePair) it.next();
                        name = nvp.getName();
                        value = nvp.getValue();
                        xsw.writeStartElement("param");
                        xsw.writeAttribute("name", name);
                        if (deploymentReferences != null) {
                            // A deployment reference is applied only when it has both a store ID
                            // and a search path, and the value keeps its form. storeID("a") with
                            // reference store ID b becomes storeID("b"), and the single-quoted
                            // form is handled the same way. A value starting with / becomes the
                            // search path, and anything else, including a null value, becomes the
                            // bare store ID.
                            DeploymentReferences.DeploymentReference cmDeployementRefValue = (DeploymentReferences.DeploymentReference) deploymentReferences.get(name);
                            if (cmDeployementRefValue != null && cmDeployementRefValue.storeID != null && cmDeployementRefValue.searchPath != null) {
                                if (value != null && value.startsWith("storeID(\"")) {
                                    value = "storeID(\"" + cmDeployementRefValue.storeID + "\")";
                                }
                                else if (value != null && value.startsWith("storeID('")) {
                                    value = "storeID('" + cmDeployementRefValue.storeID + "')";
                                }
                                else if (value != null && value.startsWith("/")) {
                                    value = cmDeployementRefValue.searchPath;
                                }
                                else {
                                    value = cmDeployementRefValue.storeID;
                                }

                            }
                        }
                        if (value != null)
                            xsw.writeCharacters(value);
                        xsw.writeEndElement();
                    }
                }
                else {
                    xsw.writeStartElement("param");
                    xsw.writeAttribute("name", "wsrp_portlet_context");
                    xsw.writeCharacters(portletState);
                    xsw.writeEndElement();

                    xsw.writeStartElement("param");
                    xsw.writeAttribute("name", "wsrp_portlet_handle");
                    xsw.writeCharacters(instancePortletHandle);
                    xsw.writeEndElement();

                    // The extension is written only with deploymentReferences set, because
                    // writeWSRPStateExtension looks references up without a null check.
                    if (wsrpExternalRefExtension != null && deploymentReferences != null) {
                        writeWSRPStateExtension(wsrpExternalRefExtension, xsw);
                    }
                }

            }

            xsw.writeEndElement();

        }
    }

    /**
     * Reparses the serialized state element and computes a replacement value for each externalRef
     * whose name has a deployment reference. Only references whose value actually changes are
     * kept, and if none change, no param is written.
     */
    private void writeWSRPStateExtension(String wsrpExternalRefExtension, XMLStreamWriter xsw) throws XMLStreamException {
        XMLStreamReader xsr = XMLStreamFactory.createXMLStreamReader(new StringReader(wsrpExternalRefExtension));
        StringBuffer externalRefsExtension = null;
        while (xsr.hasNext()) {
            int event = xsr.next();
            switch (event) {
            case XMLStreamConstants.START_ELEMENT:
                String localName = xsr.getLocalName();
                if ("externalRef".equals(localName)) {
                    String name = xsr.getAttributeValue("", "name");
                    String type = xsr.getAttributeValue("", "type");
                    String value = xsr.getElementText();

                    DeploymentReferences.DeploymentReference deploymentRef = (DeploymentReferences.DeploymentReference) deploymentReferences.get(name);
                    if (deploymentRef != null) {
                        String newValue = null;
                        // For cm references the same form-preserving rule as in
                        // writeCustomProperties applies, and the result counts only if it differs
                        // from the current value.
                        if (type != null && "cm".equals(type)) {
                            String cmValue = null;
                            if (value != null && value.startsWith("storeID(\"")) {
                                cmValue = "storeID(\"" + deploymentRef.storeID + "\")";
                            }
                            else if (value != null && value.startsWith("storeID('")) {
                                cmValue = "storeID('" + deploymentRef.storeID + "')";
                            }
                            else if (value != null && value.startsWith("/")) {
                                cmValue = deploymentRef.searchPath;
                            }
                            else {
                                cmValue = deploymentRef.storeID;
                            }
                            if (!cmValue.equals(value)) {
                                newValue = cmValue;
                            }
                        }
                        else {
                            // map the reference to a navigation id
                            String navIdFormStoreId = NavHelper.getNavIdFromCMId(deploymentRef.storeID);
                            // For other types the reference becomes the navigation ID of its store
                            // ID. This happens only when both the store ID and the search path map
                            // to navigation IDs and neither of them equals the current value.
                            if (navIdFormStoreId != null && !navIdFormStoreId.equals(value)) {
                                String navIdFormSearchPath = NavHelper.getNavIdFromCMSearchPath(deploymentRef.searchPath);
                                if (navIdFormSearchPath != null && !navIdFormSearchPath.equals(value)) {
                                    newValue = navIdFormStoreId;
                                }
                            }
                        }
                        if (newValue != null) {
                            // Add the externalRef extension
                            if (externalRefsExtension == null) {
                                externalRefsExtension = new StringBuffer();
                            }
                            // The name and new value go through EncodingUtils.xmlEncode because
                            // they are spliced into hand-built markup.
                            externalRefsExtension.append("<cpsext:externalRef name=\"");
                            EncodingUtils.xmlEncode(name, externalRefsExtension);
                            externalRefsExtension.append("\">");
                            EncodingUtils.xmlEncode(newValue, externalRefsExtension);
                            externalRefsExtension.append("</cpsext:externalRef>");
                        }
                    }
                }
                break;
            }
        }
        if (externalRefsExtension != null) {
            // add the external refs extension
            xsw.writeStartElement("param");
            xsw.writeAttribute("name", "wsrp_portlet_state_extension");
            // The whole cpsext:state element, with its namespace declaration, is passed as the
            // param's character data, so the writer escapes it and the receiver gets it as text.
            xsw.writeCharacters("<cpsext:state xmlns:cpsext=\"http://developer.norbevia.com/schemas/cps/wsrp/extensions/1/\">" + externalRefsExtension.toString() + "</cpsext:state>");
            xsw.writeEndElement();
        }
    }

    /**
     * Emits the layout row for the banner slot; its refid banner matches the fragmentInstance id
     * written by writeBannerFragment.
     */
    protected void writeBannerLayout(XMLStreamWriter xsw) throws XMLStreamException {
        if (!showHeader)
            return;
        // write the layout
        xsw.writeStartElement("row");
        // insert a column
        xsw.writeStartElement("column");
        // req only
        xsw.writeAttribute("width", "100%");
        // insert a fragment
        xsw.writeStartElement("fragment");
        // req only
        xsw.writeAttribute("refid", "banner");

        xsw.writeStartElement("layoutProperties");

        // pass caption parameter
        xsw.writeStartElement("param");
        xsw.writeAttribute("name", "caption");
        xsw.writeCharacters("false");
        xsw.writeEndElement();

        // pass border parameter
        xsw.writeStartElement("param");
        xsw.writeAttribute("name", "borders");
        xsw.writeCharacters("false");
        xsw.writeEndElement();

        xsw.writeStartElement("param");
        xsw.writeAttribute("name", "overflow");
        xsw.writeCharacters("hidden");
        xsw.writeEndElement();

        // end layoutProperties
        xsw.writeEndElement();

        // end fragment
        xsw.writeEndElement();

        // end column
        xsw.writeEndElement();

        // end row
        xsw.writeEndElement();
    }

    /**
     * Defines the banner fragment the layout refers to. pageSearchPath and displayText come from
     * read and are left out when null, and pageId is added only when showPageEdit is set.
     */
    protected void writeBannerFragment(XMLStreamWriter xsw) throws XMLStreamException {
        if (!showHeader)
            return;
        // write fragmentInstance
        xsw.writeStartElement("fragmentInstance");
        // add an id
        xsw.writeAttribute("id", "banner");
        // set an href of the form fragment-producer/module/banner
        xsw.writeAttribute("href", "/fragmentproducer/utilities/banner");
        // custom
        xsw.writeStartElement("custom");
        // bannerOptions
        xsw.writeStartElement("param");
        xsw.writeAttribute("name", "bannerOptions");
        xsw.writeStartElement("value");
        xsw.writeCharacters("HRB");
        xsw.writeEndElement();
        xsw.writeStartElement("value");
        xsw.writeCharacters("HMM");
        xsw.writeEndElement();
        xsw.writeStartElement("value");
        xsw.writeCharacters("HHM");
        xsw.writeEndElement();
        xsw.writeEndElement();
        
        if (this.searchPath != null) {
            xsw.writeStartElement("param");
            xsw.writeAttribute("name", "pageSearchPath");
            xsw.writeCharacters(this.searchPath);
            xsw.writeEndElement();
        }

        if (this.name != null) {
            xsw.writeStartElement("param");
            xsw.writeAttribute("name", "displayText");
            xsw.writeCharacters(this.name);
            xsw.writeEndElement();
        }
        
        xsw.writeStartElement("param");
        xsw.writeAttribute("name", "mode");
        xsw.writeCharacters("page");
        xsw.writeEndElement();

        if (this.showPageEdit) {
            xsw.writeStartElement("param");
            xsw.writeAttribute("name", "pageId");
            xsw.writeCharacters(this.id);
            xsw.writeEndElement();
        }

        // end custom
        xsw.writeEndElement();

        // end fragment
        xsw.writeEndElement();
    }

    /**
     * Leaves elements open for the subclass's body. With the header, the page and the body
     * fragmentInstance stay open, its id matching the layout's body refid, after the layout and
     * banner are closed. Without the header, only a fragmentReference stays open.
     */
    protected void writeFragmentStart(XMLStreamWriter xsw) throws XMLStreamException {
        // Start the fragment section.
        // if the header is shown, we simulate a page content rooted on a page.
        // other wise, emit fragmentReference
        if (showHeader) {
            // write the page
            xsw.writeStartElement("page");

            // write the layout
            xsw.writeStartElement("layout");

            // layout version
            xsw.writeAttribute("version", "2.0");

            writeBannerLayout(xsw);

            // now write a layout for the body fragment
            // write the layout
            xsw.writeStartElement("row");
            // insert a column
            xsw.writeStartElement("column");
            // req only
            xsw.writeAttribute("width", "100%");
            // insert a fragment
            xsw.writeStartElement("fragment");
            // req only
            xsw.writeAttribute("refid", "body");
            // end fragment
            xsw.writeEndElement();
            // end column
            xsw.writeEndElement();
            // end row
            xsw.writeEndElement();

            // end layout
            xsw.writeEndElement();

            writeBannerFragment(xsw);

            // write fragmentInstance
            xsw.writeStartElement("fragmentInstance");
            // add an id
            xsw.writeAttribute("id", "body");
        }
        else {
            xsw.writeStartElement("fragmentReference");
        }
    }

    /**
     * Closes the element left open last by writeFragmentStart, plus the page when showHeader is
     * set; the pair balances only if showHeader is unchanged in between.
     */
    protected void writeFragmentEnd(XMLStreamWriter xsw) throws XMLStreamException {
        xsw.writeEndElement(); // close fragment
        if (showHeader) {
            // end page
            xsw.writeEndElement();
        }

    }

    /**
     * Writes an info title only when read found a defaultName.
     */
    protected void writeInfo(XMLStreamWriter xsw) throws XMLStreamException {
        if (this.name != null) {
            // write info data
            xsw.writeStartElement("info");
            // add title
            xsw.writeStartElement("title");
            xsw.writeCharacters(this.name);
            xsw.writeEndElement();
            // end info
            xsw.writeEndElement();
        }

    }

    /**
     * Reads xsi:type from the current start tag and drops any prefix, so cm:report becomes report.
     * A value starting with a colon is kept as is, and a missing attribute yields null.
     */
    private String readType(XMLStreamReader xsr) {
        String cmType = xsr.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "type");
        if (cmType != null) {
            // strip off namespace prefix
            int sep = cmType.indexOf(':');
            if (sep > 0)
                cmType = cmType.substring(sep + 1);

        }

        return cmType;
    }
}
