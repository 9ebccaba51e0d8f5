/*
 * Reads a producer description from "producer.xml" under a resource path, turns it into producer
 * settings, Fragment objects and optional plugins, and then builds WSRP endpoint URLs and writes
 * service-description and routing XML from that state. All the work happens in the constructor:
 * parse() fills the fields and collects problems in a lazily created error buffer, and
 * fixUpFragments() runs only if no error was recorded. Callers should check isError() or
 * getError() first, because a missing handle stops parsing early and leaves the later fields
 * unset. A missing "producer.xml" records no error and leaves the constructor defaults in place.
 */
package com.norbevia.portal.fragment.autoregistration;

import com.norbevia.pogo.pdk.PogoEngineContext;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.utils.localization.DispatcherMessageFileHelper;
import com.norbevia.portal.xml.stream.StaxUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class FragmentProducer
{
    public static final String FRAGMENT_PRODUCER_ENDPOINT = "/fragmentproducer";
    private static final String DEFAULT_FRAGMENT_PRODUCER_WSRP_ENDPOINT = "bus://wsrp/fragments";
    private static final String DEFAULT_PORTAL_PACKAGE = "Connection";
    private static final String WSRP_NAMESPACE_URI = "urn:oasis:names:tc:wsrp:v1:types";
    private static final String WSRP_NAMESPACE_PREFIX = "wsrp";
    private final PogoEngineContext context;
    private String path;
    private String title;
    private String version;
    private String handle;
    private String endpoint;
    private String messageFile;
    private String portalPackage;
    /**
     * Holds only the fragments that parsed without error, in document order. addFragment also adds
     * to it, and getFragments hands out this same list.
     */
    private List fragments;
    private ServiceLogger logger;
    /**
     * Stays null until setWSRPEndpointBaseURI is called; the endpoint getters then fall back to
     * the bus default.
     */
    private String wsrpEndpointBaseURI;
    private String titleResourceID;
    private List titleResourceValueList;
    /**
     * Set only by fixUpFragments. With an empty fragment list nothing clears it, so it ends up
     * true. It stays false when parsing recorded an error, because fixUpFragments is then skipped.
     */
    private boolean useGenericEditForAllFragments;
    /**
     * A null buffer means no error, so isError is only a null check. addError creates the buffer
     * on first use and ends each message with a newline.
     */
    private StringBuffer errorBuffer;
    /**
     * Stays null until the first plugin element reaches addPlugin; executePlugins checks for this.
     */
    private List plugins;
    private static final String ROUTING_NAMESPACE_PREFIX = "r";
    private static final String ROUTING_NAMESPACE_URI = "http://developer.norbevia.com/schemas/fragments/routing/1/";

    /**
     * Pairs a plugin instance with its flag for also running on update passes; executePlugins
     * reads both.
     */
    class Plugin
    {
        IAutoRegistrationPlugin plugin;
        boolean executeOnUpdate;

        public Plugin(IAutoRegistrationPlugin plugin, boolean executeOnUpdate)
        {
            this.plugin = plugin;
            this.executeOnUpdate = executeOnUpdate;
        }
    }

    public FragmentProducer(PogoEngineContext context, String path, ServiceLogger logger)
    {
        version = "1.0";
        endpoint = "";
        // A null logger is allowed, and every logging call in this class checks for null first.
        this.logger = logger != null ? logger.cloneForClass(com.norbevia.portal.fragment.autoregistration.FragmentProducer.class) : null;
        this.context = context;
        this.path = path;
        fragments = new ArrayList();
        // The text "producer.xml" is appended straight to path, so a path ending in "/" gives path
        // + "producer.xml"; no separator is inserted.
        parse();
        if(!isError())
            fixUpFragments();
    }

    public boolean isError()
    {
        return errorBuffer != null;
    }

    public String getError()
    {
        return errorBuffer != null ? errorBuffer.toString() : null;
    }

    private void addError(String errorMessage)
    {
        if(errorBuffer == null)
            errorBuffer = new StringBuffer();
        errorBuffer.append(errorMessage);
        errorBuffer.append("\n");
    }

    /**
     * The first pass stops at the first fragment that does not use the generic editor. If every
     * fragment uses it, the producer-level flag stays true, which adds "/edit:generic" to the
     * markup endpoint, and the second pass clears the flag on each fragment.
     */
    private void fixUpFragments()
    {
        useGenericEditForAllFragments = true;
        Fragment fragment;
        for(Iterator it = fragments.iterator(); it.hasNext();)
        {
            fragment = (Fragment)it.next();
            if(!fragment.usesGenericEditor())
            {
                useGenericEditForAllFragments = false;
                break;
            }
        }

        if(useGenericEditForAllFragments)
        {
            for(Iterator it = fragments.iterator(); it.hasNext();)
            {
                fragment = (Fragment)it.next();
                fragment.removeGenericEditorFlag();
            }

        }
    }

    private void parse()
    {
        // If the resource is missing, nothing is parsed and no error is recorded: version stays
        // "1.0", endpoint stays "" and handle stays null.
        InputStream implementationStream = context.getResourceAsStream((new StringBuilder()).append(path).append("producer.xml").toString());
        if(implementationStream != null)
        {
            SAXReader reader = new SAXReader();
            try
            {
                // These calls turn off external entities and external DTD loading. If the parser
                // rejects one, the SAXException is ignored, and any setFeature calls after it in
                // this block are skipped.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            catch(SAXException se)
            {
                // parser does not support these features; continue with its defaults
            }
            try
            {
                Document doc = reader.read(implementationStream);
                Element producerElement = doc.getRootElement();
                if(producerElement == null)
                    return;
                // An absent or empty version attribute falls back to "1.0".
                version = producerElement.attributeValue("version");
                if(version == null || "".equals(version))
                    version = "1.0";
                // The XPaths match by local name, so child elements are found whatever their
                // namespace. Being absolute, they only match when the root element is named
                // "producer".
                Element e = (Element)producerElement.selectSingleNode("/*[local-name()='producer']/*[local-name()='message']");
                if(e != null)
                    messageFile = (new StringBuilder()).append("/WEB-INF/fragments/producers").append(e.attributeValue("source")).toString();
                e = (Element)producerElement.selectSingleNode("/*[local-name()='producer']/*[local-name()='name']");
                if(e != null)
                {
                    title = e.getText();
                    titleResourceID = e.attributeValue("resourceName");
                    titleResourceValueList = DispatcherMessageFileHelper.getResourceValueListContentLocale(titleResourceID, messageFile, context, logger);
                }
                // dom4j's valueOf returns an empty string when nothing matches, so a missing
                // portalPackage element also gets the "Connection" default.
                portalPackage = producerElement.valueOf("/*[local-name()='producer']/*[local-name()='portalPackage']");
                if(portalPackage == null || portalPackage.length() == 0)
                    portalPackage = "Connection";
                // This local list hides the plugins field; the field is filled inside addPlugin.
                List plugins = producerElement.selectNodes("/*[local-name()='producer']/*[local-name()='plugin']");
                if(plugins != null)
                {
                    Element pluginElement;
                    boolean executeOnUpdate;
                    // The loop's update clause calls addPlugin after the body has read each
                    // element's text, which is the class name, and its flag. The flag is true only
                    // for a case-insensitive "true".
                    for(Iterator it = plugins.iterator(); it.hasNext(); addPlugin(pluginElement.getText(), executeOnUpdate))
                    {
                        pluginElement = (Element)it.next();
                        executeOnUpdate = "true".equalsIgnoreCase(pluginElement.attributeValue("executeOnUpdate"));
                    }

                }
                handle = producerElement.valueOf("/*[local-name()='producer']/*[local-name()='handle']");
                // Without a handle the producer is unusable. The error is logged and recorded, and
                // parsing returns before href and the fragments are read, so the fragment list
                // stays empty. The finally block still closes the stream.
                if(handle == null || handle.length() == 0)
                {
                    String error = (new StringBuilder()).append("Missing handle for fragment producer: ").append(title).toString();
                    if(logger != null && logger.isErrorEnabled())
                        logger.error(error);
                    addError(error);
                    return;
                }
                e = (Element)producerElement.selectSingleNode("/*[local-name()='producer']/*[local-name()='href']");
                if(e != null)
                    endpoint = e.getText();
                List fragmentImplementations = producerElement.selectNodes("/*[local-name()='producer']/*[local-name()='fragment']");
                if(fragmentImplementations != null && fragmentImplementations.size() > 0)
                {
                    boolean includeEndPoint = true;
                    // If no href was given and every fragment has an implementation child, the
                    // endpoint becomes the local "/fragmentproducer" and each Fragment is built
                    // with includeEndPoint set to false.
                    if("".equals(endpoint) && isImplementationOnly(fragmentImplementations))
                    {
                        endpoint = "/fragmentproducer";
                        includeEndPoint = false;
                    }
                    Element frag;
                    for(Iterator it = fragmentImplementations.iterator(); it.hasNext();)
                    {
                        frag = (Element)it.next();
                        // A fragment that reports an error is left out and its message is
                        // appended. The rest are still added, so isError can be true while the
                        // list is partly filled.
                        Fragment fragment = new Fragment(context, frag, messageFile, includeEndPoint, logger);
                        if(!fragment.isError())
                            addFragment(fragment);
                        else
                            addError(fragment.getError());
                    }

                }
            }
            catch(DocumentException de)
            {
                // A malformed document is logged with its cause and recorded as an error. Fields
                // parsed before the failure keep their values.
                String error = (new StringBuilder()).append("An error occurred while parsing the implementaion file of the producer: ").append(path).toString();
                if(logger != null && logger.isErrorEnabled())
                    logger.error(error, de);
                addError(error);
            }
            finally
            {
                try
                {
                    // Closing in finally also covers the early returns above; a failure to close
                    // is ignored.
                    implementationStream.close();
                }
                catch(IOException ioe)
                {
                    // nothing more can be done with the stream
                }
            }
        }
    }

    /**
     * Returns false as soon as one fragment element lacks an implementation child; the XPath is
     * relative to each fragment element. An empty list would return true, but parse only calls
     * this when the list is non-empty.
     */
    private boolean isImplementationOnly(List fragments)
    {
        Element implElement;
        for(Iterator it = fragments.iterator(); it.hasNext();)
        {
            Element fragElement = (Element)it.next();
            implElement = (Element)fragElement.selectSingleNode("*[local-name()='implementation']");
            if(implElement == null)
                return false;
        }

        return true;
    }

    public List getTitleResourceValueList()
    {
        return titleResourceValueList;
    }

    /**
     * Gives the same value as getPath; the resource path serves as the identifier.
     */
    public String getIdentifier()
    {
        return path;
    }

    public String getVersion()
    {
        return version;
    }

    public String getPath()
    {
        return path;
    }

    public String getPortalPackage()
    {
        return portalPackage;
    }

    public String getHandle()
    {
        return handle;
    }

    public String getEndpoint()
    {
        return endpoint;
    }

    public String getDefaultTitle()
    {
        return title;
    }

    /**
     * Returns the internal list, so changes made by the caller show up in the XML written later.
     */
    public List getFragments()
    {
        return fragments;
    }

    public void addFragment(Fragment fragment)
    {
        fragments.add(fragment);
    }

    public String getMessageFile()
    {
        return messageFile;
    }

    public void setWSRPEndpointBaseURI(String baseURI)
    {
        wsrpEndpointBaseURI = baseURI;
    }

    private String getWSRPEndpointBaseURI()
    {
        // The default base applies until setWSRPEndpointBaseURI supplies a non-null value.
        return wsrpEndpointBaseURI != null ? wsrpEndpointBaseURI : "bus://wsrp/fragments";
    }

    public String getWSRPMarkupEndpoint()
    {
        StringBuffer href = new StringBuffer();
        href.append(getWSRPEndpointBaseURI());
        href.append("/markup/handle/");
        href.append(getHandle());
        if(useGenericEditForAllFragments)
            href.append("/edit:generic");
        return href.toString();
    }

    public String getWSRPDescriptionEndpoint()
    {
        String href = (new StringBuilder()).append(getWSRPEndpointBaseURI()).append("/description/producerxml/").toString();
        try
        {
            // The path is encoded as UTF-8 bytes with web64encode, so it fits in one URL segment.
            // Every Java platform supports UTF-8, so the wrapped RuntimeException is not expected
            // in practice.
            href = (new StringBuilder()).append(href).append(EncodingUtils.web64encode(getPath().getBytes("UTF-8"), true)).toString();
        }
        catch(UnsupportedEncodingException e)
        {
            if(logger != null && logger.isErrorEnabled())
                logger.error("getWSRPDescriptionEndpoint:: error while encoding path", e);
            throw new RuntimeException(e);
        }
        return href;
    }

    public String getWSRPRegistrationEndpoint()
    {
        // This is built the same way as the description endpoint, with
        // "/registration/producerxml/" as the segment before the encoded path.
        String href = (new StringBuilder()).append(getWSRPEndpointBaseURI()).append("/registration/producerxml/").toString();
        try
        {
            href = (new StringBuilder()).append(href).append(EncodingUtils.web64encode(getPath().getBytes("UTF-8"), true)).toString();
        }
        catch(UnsupportedEncodingException e)
        {
            if(logger != null && logger.isErrorEnabled())
                logger.error("getWSRPRegistrationEndpoint:: error while encoding path", e);
            throw new RuntimeException(e);
        }
        return href;
    }

    public String getWSRPManagementEndpoint()
    {
        // Unlike the other endpoints, this one contains neither the handle nor the path.
        return (new StringBuilder()).append(getWSRPEndpointBaseURI()).append("/management").toString();
    }

    public void writeServiceDescriptionResponse(XMLStreamWriter wsrpResponseXMLWriter)
        throws XMLStreamException
    {
        // The two public writers produce the same content and differ only in the name of the
        // wrapping element.
        writeServiceDescription(wsrpResponseXMLWriter, "getServiceDescriptionResponse");
    }

    public void writeServiceDescription(XMLStreamWriter wsrpResponseXMLWriter)
        throws XMLStreamException
    {
        writeServiceDescription(wsrpResponseXMLWriter, "serviceDescription");
    }

    /**
     * The children are written in a fixed order: requiresRegistration, one offered portlet per
     * fragment, requiresInitCookie, then the combined resource list.
     */
    private void writeServiceDescription(XMLStreamWriter wsrpResponseXMLWriter, String tag)
        throws XMLStreamException
    {
        // Binding the prefix before writeStartElement lets the writer use "wsrp"; writeNamespace
        // then writes the xmlns declaration on the element.
        wsrpResponseXMLWriter.setPrefix("wsrp", "urn:oasis:names:tc:wsrp:v1:types");
        wsrpResponseXMLWriter.writeStartElement("wsrp", tag, "urn:oasis:names:tc:wsrp:v1:types");
        wsrpResponseXMLWriter.writeNamespace("wsrp", "urn:oasis:names:tc:wsrp:v1:types");
        StaxUtils.writeTextElement(wsrpResponseXMLWriter, "urn:oasis:names:tc:wsrp:v1:types", "requiresRegistration", "true");
        Fragment fragment;
        // The update clause writes each fragment after the body has fetched it.
        for(Iterator it = fragments.iterator(); it.hasNext(); fragment.writeOfferedPortlet(wsrpResponseXMLWriter))
            fragment = (Fragment)it.next();

        StaxUtils.writeTextElement(wsrpResponseXMLWriter, "urn:oasis:names:tc:wsrp:v1:types", "requiresInitCookie", "perUser");
        writeResourceList(wsrpResponseXMLWriter);
        wsrpResponseXMLWriter.writeEndElement();
    }

    private void writeResourceList(XMLStreamWriter xsw)
        throws XMLStreamException
    {
        // Only the namespace URI is passed here, so this relies on the "wsrp" prefix already bound
        // by writeServiceDescription.
        xsw.writeStartElement("urn:oasis:names:tc:wsrp:v1:types", "resourceList");
        Fragment fragment;
        for(Iterator it = fragments.iterator(); it.hasNext(); fragment.writeResourceList(xsw))
            fragment = (Fragment)it.next();

        xsw.writeEndElement();
    }

    /**
     * Writes one outer segment named by the producer handle, with "set" holding the endpoint.
     * Inside it goes one "add" segment for each fragment whose handle is not null.
     */
    public void writeRouting(XMLStreamWriter xsw)
        throws XMLStreamException
    {
        xsw.setPrefix("r", "http://developer.norbevia.com/schemas/fragments/routing/1/");
        xsw.writeStartElement("http://developer.norbevia.com/schemas/fragments/routing/1/", "segment");
        xsw.writeNamespace("r", "http://developer.norbevia.com/schemas/fragments/routing/1/");
        xsw.writeAttribute("name", handle);
        xsw.writeAttribute("set", endpoint);
        for(Iterator it = fragments.iterator(); it.hasNext();)
        {
            Fragment fragment = (Fragment)it.next();
            // This local variable hides the handle field, which was used above for the outer
            // segment's name.
            String handle = fragment.getHandle();
            if(handle != null)
            {
                xsw.writeStartElement("http://developer.norbevia.com/schemas/fragments/routing/1/", "segment");
                // the routing segment name excludes anything after '#'
                int index = handle.indexOf('#');
                // For example, a fragment handle "news#main" is written as "news".
                if(index != -1)
                    handle = handle.substring(0, index);
                xsw.writeAttribute("name", handle);
                xsw.writeAttribute("add", fragment.getHref());
                xsw.writeEndElement();
            }
        }

        xsw.writeEndElement();
    }

    /**
     * Loads the class with this class's own class loader and calls its public no-argument
     * constructor. Every failure, including a class that does not implement the interface, is only
     * logged; the plugin is dropped, nothing goes into the error buffer, and isError is
     * unaffected.
     */
    private void addPlugin(String className, boolean executeOnUpdate)
    {
        if(plugins == null)
            plugins = new ArrayList();
        try
        {
            Class pluginClazz = getClass().getClassLoader().loadClass(className);
            Constructor constructor = pluginClazz.getConstructor(new Class[0]);
            Object obj = constructor.newInstance(new Object[0]);
            if(obj instanceof IAutoRegistrationPlugin)
                plugins.add(new Plugin((IAutoRegistrationPlugin)obj, executeOnUpdate));
            else
            if(logger != null && logger.isErrorEnabled())
                logger.error((new StringBuilder()).append("The plugin class '").append(className).append("' for producer '").append(path).append("' does not implement the IAutoRegistrationPlugin interface").toString());
        }
        catch(ClassNotFoundException e)
        {
            if(logger != null && logger.isErrorEnabled())
                logger.error((new StringBuilder()).append("Could not find the plugin class '").append(className).append("' for producer '").append(path).append("'").toString());
        }
        catch(NoSuchMethodException e)
        {
            if(logger != null && logger.isErrorEnabled())
                logger.error((new StringBuilder()).append("Could not find the correct constructor for the plugin class '").append(className).append("' for producer '").append(path).append("'").toString(), e);
        }
        catch(Exception e)
        {
            if(logger != null && logger.isErrorEnabled())
                logger.error((new StringBuilder()).append("Could not create instance of the plugin class '").append(className).append("' for producer '").append(path).append("'").toString(), e);
        }
    }

    /**
     * Runs the plugins in document order. When updating is true, only plugins flagged
     * executeOnUpdate run; when it is false, all of them run. For example, flags (true, false)
     * with updating=true run only the first plugin.
     */
    public void executePlugins(boolean updating)
    {
        if(plugins != null)
        {
            Plugin pluginHolder;
            for(Iterator it = plugins.iterator(); it.hasNext();)
            {
                pluginHolder = (Plugin)it.next();
                if(pluginHolder.executeOnUpdate || !updating)
                {
                    boolean result = false;
                    // Catching Throwable means one failing plugin does not stop the rest. Its
                    // result stays false, so it is also logged as having failed to execute.
                    try
                    {
                        result = pluginHolder.plugin.execute(logger);
                    }
                    catch(Throwable t)
                    {
                        if(logger != null && logger.isErrorEnabled())
                            logger.error((new StringBuilder()).append("An error occured while executing the plugin '").append(pluginHolder.plugin.getClass().getName()).append("' for producer '").append(path).append("'.").toString(), t);
                    }
                    if(result)
                    {
                        if(logger != null && logger.isInfoEnabled())
                            logger.info((new StringBuilder()).append("The plugin '").append(pluginHolder.plugin.getClass().getName()).append("' for producer '").append(path).append("' executed successfully.").toString());
                    } else
                    if(logger != null && logger.isInfoEnabled())
                        logger.info((new StringBuilder()).append("The plugin '").append(pluginHolder.plugin.getClass().getName()).append("' for producer '").append(path).append("' failed to execute.").toString());
                }
            }

        }
    }
}
