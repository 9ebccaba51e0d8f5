/*
 * Serves fragment pipeline requests against the content store over SOAP: it either reads an object
 * and streams it as XML, or stores a portlet instance's customized context. execute picks the
 * mode. Without an href, or with no custom parameters and no reset action, it builds a search path
 * from extraInfo or the path parameter and passes it to the subclass's callCM; otherwise an href
 * under /cmprovider/ goes to updateCustom. updateCustom checks the authenticity token against the
 * usersessionid cookie, derives portlet and instance ids from the href, builds a WSRP
 * portletContext document and sends it. Every request, read or update, goes through sendCMRequest,
 * which picks the connection factory by the trusted flag and maps transport and fault errors to
 * PipelineException.
 */
package com.norbevia.portal.fragment.server.pipeline;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.meta.Cookie;
import com.norbevia.portal.fragment.meta.Meta;
import com.norbevia.portal.fragment.meta.MetaProperty;
import com.norbevia.portal.fragment.server.Constants;
import com.norbevia.portal.fragment.server.document.DashboardDocument;
import com.norbevia.portal.fragment.server.pipeline.helper.Fragment;
import com.norbevia.portal.fragment.server.pipeline.helper.NavHelper;
import com.norbevia.portal.soap.IXMLHandler;
import com.norbevia.portal.soap.SOAPConnection;
import com.norbevia.portal.soap.SOAPConnectionFactory;
import com.norbevia.portal.soap.SOAPFault;
import com.norbevia.portal.soap.SOAPMessage;
import com.norbevia.portal.soap.impl.bus.cm.Query;
import com.norbevia.portal.soap.impl.bus.cm.UpdatePortletContext;
import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.utils.TrustedSessionHelper;
import com.norbevia.portal.utils.exceptions.InvalidCredentialsFault;
import com.norbevia.portal.xml.pipeline.IProcess;
import com.norbevia.portal.xml.pipeline.PipelineContext;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.pipeline.io.IPipelineOutput;
import com.norbevia.portal.xml.pipeline.io.PipelineOutputFactory;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Base for providers that retrieve fragment objects from CM.
 */
public abstract class CMBaseProvider implements IProcess
{
    /**
     * When true, sendCMRequest takes connections from the consumerTrustedSoapConnectionFactory
     * environment property instead of SoapConnectionFactory.
     */
    private boolean trustedConnection;

    /**
     * May be null; every logging call below checks for null first.
     */
    private ServiceLogger logger;

    private String name;

    public CMBaseProvider(ServiceLogger logger, boolean trusted)
    {
        // The logger is cloned for this class rather than kept as passed; a null logger stays
        // null.
        this.logger = logger != null ? logger.cloneForClass(CMBaseProvider.class) : null;
        trustedConnection = trusted;
    }

    /**
     * Needs no inputs; the subclasses override it with the same empty body.
     */
    public void initialize(Map inputs) throws PipelineException
    {
    }

    /**
     * Subclasses build a query for searchPath and write its result to xsw, normally through
     * sendCMRequest.
     */
    public abstract void callCM(String searchPath, PipelineContext context, XMLStreamWriter xsw) throws PipelineException;

    public void execute(PipelineContext context) throws PipelineException
    {
        String href = (String) context.getParam("href");
        Parameters customs = (Parameters) context.getParam("customUpdate");
        Parameters parameters = (Parameters) context.getParam("params");
        String action = null;

        // The output is created up front so the update branch can add it as the result even though
        // this method writes nothing into it there.
        IPipelineOutput output = PipelineOutputFactory.getInstance().createOutput();

        if (parameters != null)
        {
            action = parameters.getValue("frag-action");
        }

        // Read mode is chosen when there is no href, or when there are no custom parameters and
        // the action is not reset; an href with frag-action=reset and no customs still goes to the
        // update branch.
        if (href == null || (customs == null && !"reset".equals(action)))
        {
            // see if the path was passed as a parameter in the request
            String searchPath = null;

            // see if the searchpath was passed as extra info
            String extraInfo = (String) context.getParam("extraInfo");

            // If we have extra info with a length > 1 then extract the id from
            // it.
            if (extraInfo != null && extraInfo.length() > 1)
            {
                // Tokenizing on '/' skips leading slashes, so extraInfo "/abc/def" yields the id
                // "abc" and the search path storeID('abc'). An extraInfo of length 1 or less falls
                // through to the path parameter, but a longer one with no tokens, such as "//",
                // leaves the search path null.
                StringTokenizer tokens = new StringTokenizer(extraInfo, "/");

                if (tokens.hasMoreTokens())
                {
                    String id = tokens.nextToken();
                    searchPath = "storeID('" + id + "')";
                }
            }
            else if (parameters != null)
            {
                // Otherwise use the path parameter for the search path.
                searchPath = parameters.getValue("path");
            }

            // With no search path, no result output is added to the context.
            if (searchPath != null)
            {
                try
                {
                    callCM(searchPath, context, output.getXMLStreamWriter());
                }
                catch (InvalidCredentialsFault fault)
                {
                    // A fresh output replaces the one callCM may already have partly written, so
                    // the error document does not follow partial content.
                    output = PipelineOutputFactory.getInstance().createOutput();
                    writeInvalidPassportError(output.getXMLStreamWriter(), fault);
                }

                context.addOutput("result", output);
            }
        }
        else
        {
            // Hrefs outside /cmprovider/ produce no result output at all.
            if (href.startsWith("/cmprovider/"))
            {
                // Verifies the authenticity token is correct and matches the
                // user's session before updating.
                updateCustom(href, customs, context, action);
                context.addOutput("result", output);
            }
        }
    }

    /**
     * Writes a fragment/error document with the code invalidCredentials and the fault's message,
     * which execute returns in place of the query result.
     */
    private void writeInvalidPassportError(XMLStreamWriter xsw, InvalidCredentialsFault invalidPassport) throws PipelineException
    {
        try
        {
            xsw.writeStartDocument();
            xsw.writeStartElement("fragment");
            xsw.writeStartElement("error");
            xsw.writeStartElement("code");
            xsw.writeCharacters("invalidCredentials");
            xsw.writeEndElement();
            xsw.writeStartElement("message");
            xsw.writeCharacters(invalidPassport.getMessage());
            xsw.writeEndElement();
            xsw.writeEndElement();
            xsw.writeEndElement();
            xsw.writeEndDocument();
        }
        catch (XMLStreamException e)
        {
            throw new PipelineException("pf.fragment.server.executionfailed", e);
        }
    }

    /**
     * Sends a context update to CM for the portlet instance named in the href.
     * If the request carries a wsrp_portlet_context parameter, that context is
     * stored; otherwise the custom parameters are encoded as the portlet state.
     * 
     * @param href
     *            the href of the render message
     * @param customs
     *            the custom parameters submitted by the client
     * @param pipelineContext
     *            the pipeline context
     * @param action
     *            the action to perform
     * 
     * @throws PipelineException
     *             if the authenticity token check or the CM request fails
     */
    private void updateCustom(String href, Parameters customs, PipelineContext pipelineContext, String action) throws PipelineException
    {
        // Retrieving the usersessionid cookie for verifying the authenticity
        // token
		Environment env = pipelineContext.getEnv();
        // The cookie list is filled from the request environment; the first cookie named
        // usersessionid wins, and if there is none the token is verified against a null session
        // id.
        List<Cookie> cookies = new ArrayList<Cookie>();
        env.createCookieList(cookies);
        String userSessionId = null;
        Iterator<Cookie> it = cookies.iterator();    
        while (it.hasNext())
        {
        	Cookie cookie = it.next();
        	if ("usersessionid".equals(cookie.getName()))
        	{
        		userSessionId = cookie.getValue();
        		break;
        	}
        }

        // The token comes from the environment's request parameters, not from the custom
        // parameters.
        String authtoken = pipelineContext.getEnv().getParameter("frag-authToken");
        // Verifying the authenticity token  
        if (!(TrustedSessionHelper.getInstance().verifyAuthenticityToken(authtoken, userSessionId)) ) {
          if(logger != null && logger.isErrorEnabled()) {
            logger.error("Verification of frag-authToken has failed.");
            }
            // Verification must pass before any id parsing or store request, so a failed check
            // sends nothing to the store.
            throw new PipelineException("pf.fragment.validation.verifyfailed");            
        }  

        // Any query string is cut off before the ids are taken from the path. For example,
        // "/cmprovider/abc/def?x=1" becomes "/cmprovider/abc/def", which gives instance id "def"
        // and portlet id "abc".
        int index = href.indexOf('?');

        if (index != -1)
        {
            href = href.substring(0, index);
        }

        index = href.lastIndexOf('/');

        String portletInstanceId = null;
        String portletId = null;

        // An href with no '/' leaves both ids null, and the method returns without sending a
        // request.
        if (index != -1)
        {
            portletInstanceId = href.substring(index + 1);
            portletId = href.substring(0, index);

            // Only the last segment before the instance id is kept as portletId; for
            // "/cmprovider/abc" the instance id is "abc" and the portlet id is "cmprovider".
            index = portletId.lastIndexOf('/');

            if (index != -1)
            {
                portletId = portletId.substring(index + 1);
            }
        }

        if (portletInstanceId != null)
        {
            // this is a portlet update request
            UpdatePortletContext update = new UpdatePortletContext();
            // This buffer becomes the context string of the update; on reset nothing is appended
            // to it, so an empty context is sent.
            StringBuffer context = new StringBuffer();

            if ("reset".equals(action))
            {
                // remove any custom context stored in CM
                Fragment portlet = getPortletFragment(portletId, pipelineContext);

                try
                {
                    // On reset, the portlet's stored custom parameters are fetched with a separate
                    // query and added to customs when customs is present.
                    if (customs != null)
                    {
                        customs.add(portlet.getCustomParameters());
                    }
                }
                catch (XMLStreamException e)
                {
                    throw new PipelineException("error getting custom parameters", e);
                }
            }
            else
            {
                // get the custom parameters as a context document
                String wsrp_context = customs.getValue("wsrp_portlet_context");
                // Here customs is non-null, because execute reaches the update without customs
                // only when the action is reset.
                String wsrp_handle = customs.getValue("wsrp_portlet_handle");
                String wsrp_state_extensions = customs.getValue("wsrp_portlet_state_extension");

                // The handle is the client's wsrp_portlet_handle when given; otherwise it is the
                // portlet's stored handle joined to the instance id with '#', as in "h1#def".
                context.append("<wsrp:portletContext xmlns:wsrp=\"urn:oasis:names:tc:wsrp:v1:types\"><wsrp:portletHandle>");

                if (wsrp_handle != null)
                {
                    EncodingUtils.xmlEncode(wsrp_handle, context);
                }
                else
                {
                    // Costs an extra query to the store to read the portlet's handle.
                    Fragment portlet = getPortletFragment(portletId, pipelineContext);
                    String ph = portlet.getHandle();

                    EncodingUtils.xmlEncode(ph + "#" + portletInstanceId, context);
                }

                context.append("</wsrp:portletHandle><wsrp:portletState>");

                // The state is the raw wsrp_portlet_context if present, or else the custom
                // parameters encoded by DashboardDocument; either way it is XML-escaped into the
                // element.
                EncodingUtils.xmlEncode(wsrp_context != null ? wsrp_context : DashboardDocument.encodeCustoms(customs), context);

                context.append("</wsrp:portletState>");

                // Without a client context, external references come from meta custom properties
                // whose data type is the CM object type and whose custom value is non-empty. Each
                // one is both written into a cpsext:state extension and registered on the update.
                if (wsrp_context == null)
                {
                    Meta meta = (Meta) pipelineContext.getParam("meta");

                    if (meta != null)
                    {
                        Enumeration enumeration = meta.getCustomProperties();

                        boolean foundExternalRef = false;

                        while (enumeration.hasMoreElements())
                        {
                            MetaProperty prop = (MetaProperty) enumeration.nextElement();

                            if (Constants.FRAGMENT_CM_PROVIDER.CM_OBJECT_DATATYPE.equals(prop.getDataType()))
                            {
                                String propName = prop.getName();
                                String value = customs.getValue(propName);

                                if (value != null && value.length() > 0)
                                {
                                    // The extensions wrapper is opened only for the first matching
                                    // property and closed after the loop, so no empty extensions
                                    // element is written.
                                    if (!foundExternalRef)
                                    {
                                        context.append("<wsrp:extensions><cpsext:state xmlns:cpsext=\"http://schemas.portal.example/cps/wsrp/extensions/1/\">");

                                        foundExternalRef = true;
                                    }

                                    context.append("<cpsext:externalRef type=\"cm\" name=\"");
                                    EncodingUtils.xmlEncode(propName, context);
                                    context.append("\">");
                                    EncodingUtils.xmlEncode(value, context);
                                    context.append("</cpsext:externalRef>");

                                    // A bare id becomes a store-id path, so "abc" becomes
                                    // storeID('abc'); values that start with storeID( or '/' are
                                    // used as they are. charAt is reached only for non-empty
                                    // values.
                                    if (!value.startsWith("storeID(") && value.charAt(0) != '/')
                                    {
                                        value = "storeID('" + value + "')";
                                    }

                                    update.addExternalReference(propName, value);
                                }
                            }
                        }

                        if (foundExternalRef)
                        {
                            context.append("</cpsext:state></wsrp:extensions>");
                        }
                    }
                }
                else if (wsrp_state_extensions != null)
                {
                    // if the client passes back the extensions it received
                    // then deploy those ext refs/update references to CM
                    context.append("<wsrp:extensions>");
                    // The client's extensions are appended unescaped, so they become part of the
                    // context document exactly as received.
                    context.append(wsrp_state_extensions);
                    context.append("</wsrp:extensions>");

                    try
                    {
                        // The same extensions string is parsed again to register each of its
                        // externalRef elements on the update.
                        XMLStreamReader xsr = XMLStreamFactory.createXMLStreamReader(new StringReader(wsrp_state_extensions));

                        while (xsr.hasNext())
                        {
                            int event = xsr.next();

                            if (event == XMLStreamReader.START_ELEMENT && "externalRef".equals(xsr.getLocalName()))
                            {
                                String name = xsr.getAttributeValue("", "name");
                                String type = xsr.getAttributeValue("", "type");
                                // an empty value leaves the searchPath null so
                                // no reference is added
                                String searchPath = null;
                                // getElementText reads the element's text and leaves the reader on
                                // its end tag, so the loop continues with the next element.
                                String value = xsr.getElementText();
                                if (value != null && value.length() > 0)
                                {
                                    // Type cm normalizes the value as the meta branch does; any
                                    // other or missing type is converted from a navigation id by
                                    // NavHelper.
                                    if (type != null && type.equals("cm"))
                                    {
                                        if (!value.startsWith("storeID(") && !value.startsWith("/"))
                                        {
                                            searchPath = "storeID('" + value + "')";
                                        }
                                        else
                                        {
                                            searchPath = value;
                                        }
                                    }
                                    else
                                    {
                                        searchPath = NavHelper.getSearchPathFromNavId(value);
                                    }
                                }
                                // ignore externalrefs that point to all content
                                if (searchPath != null && !searchPath.equals("root") && !"userDefault".equals(value))
                                {
                                    // A reference is skipped when its value is empty, when its
                                    // path is root, or when its value is userDefault.
                                    update.addExternalReference(name, searchPath);
                                }
                            }
                        }
                    }
                    catch (XMLStreamException e)
                    {
                        throw new PipelineException("pf.fragment.bridge.xml.error", e);
                    }
                }
                context.append("</wsrp:portletContext>");
            }

            // An href whose last two segments match, such as "/cmprovider/abc/abc", marks the
            // target as a portlet object rather than an instance.
            if (portletInstanceId.equals(portletId))
            {
                update.setObjectClass("portlet");
            }

            // The update targets the instance id in double quotes, while the external reference
            // paths above use single quotes.
            update.setSearchPath("storeID(\"" + portletInstanceId + "\")");
            update.setContext(context.toString());

            Object header = pipelineContext.getParam("busHeader");
            // The bus header parameter is passed in its string form, or as null when absent.
            update.setBusHeader(header != null ? header.toString() : null);

            sendCMRequest(update, pipelineContext);
        }
    }

    /**
     * Queries the portlet by store id for its handle, context and deploymentReferences. Every item
     * element of the response is read into the one Fragment, which is returned once the request
     * completes.
     */
    private Fragment getPortletFragment(String portletId, PipelineContext pipelineContext) throws PipelineException
    {
        // get the current wsrp handle and custom context for the given portlet
        Query query = new Query();

        query.setSearchPath("storeID(\"" + portletId + "\")");
        query.addProperty("handle");
        query.addProperty("context");
        query.addProperty("deploymentReferences");

        Object header = pipelineContext.getParam("busHeader");
        query.setBusHeader(header != null ? header.toString() : null);

        // Final so that the anonymous handler can fill it; it is populated during sendCMRequest,
        // before the return.
        final Fragment portletFrag = new Fragment(pipelineContext);

        query.setResponseBodyHandler(new IXMLHandler()
            {
                public void handle(XMLStreamReader reader) throws XMLStreamException
                {
                    while (reader.hasNext())
                    {
                        int event = reader.next();

                        if (event == XMLStreamReader.START_ELEMENT && "item".equals(reader.getLocalName()))
                        {
                            portletFrag.read(reader);
                        }
                    }
                }
            });

        sendCMRequest(query, pipelineContext);

        return portletFrag;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Opens a new connection on each call and executes the message against the contentManager
     * environment property; the message's response handler runs inside execute.
     */
    protected void sendCMRequest(SOAPMessage message, PipelineContext pipelineContext) throws PipelineException
    {
        SOAPConnection connection;

        if (trustedConnection)
            connection = ((SOAPConnectionFactory) pipelineContext.getEnv().getProperty("consumerTrustedSoapConnectionFactory")).createConnection(logger);
        else
            connection = ((SOAPConnectionFactory) pipelineContext.getEnv().getProperty("SoapConnectionFactory")).createConnection(logger);

        try
        {
            connection.execute(message, (String) pipelineContext.getEnv().getProperty("contentManager"));
        }
        catch (MalformedURLException e)
        {
            // Malformed URL, IO and XML stream errors are each logged when a logger exists and
            // then wrapped in the same PipelineException message.
            if (logger != null && logger.isErrorEnabled())
            {
                logger.error("bad url.", e);
            }
            throw new PipelineException("error while retrieving object from CM", e);
        }
        catch (SOAPFault e)
        {
            String detail = e.getDetail();
            // A fault whose detail contains CM-REQ-4159 becomes InvalidCredentialsFault, which
            // execute catches around callCM; all other faults are logged and wrapped.
            if (detail != null && detail.indexOf("CM-REQ-4159") != -1)
            {
                throw new InvalidCredentialsFault("pf.fragment.server.invalidcredentials", null, e);
            }
            else
            {
                if (logger != null && logger.isErrorEnabled())
                {
                    logger.error("Content Manager returned a fault in the response.", e);
                }
                throw new PipelineException("error while retrieving object from CM", e);
            }

        }
        catch (IOException e)
        {
            if (logger != null && logger.isErrorEnabled())
            {
                logger.error("Encountered an IO exception while retrieving the object from cm.", e);
            }
            throw new PipelineException("error while retrieving object from CM", e);
        }
        catch (XMLStreamException e)
        {
            if (logger != null && logger.isErrorEnabled())
            {
                logger.error("Encountered an xml stream exception while retrieving the object from cm.", e);
            }
            throw new PipelineException("error while retrieving object from CM", e);
        }
    }

    public boolean canShare()
    {
        // Always true; instance fields are set only at construction or through setName, and
        // execute keeps per-request data in locals and the context.
        return true;
    }
}
