// Stand-in for the maker's bus dispatcher and gateway (not available): one servlet that hosts the bus handlers.
// Init parameters: "<service>" = handler class (or a chain of them, run in order until one sets a fault),
// "<service>.<attribute>" = handler attribute. /bus/<service>/... (or
// the SOAPAction of a posted SOAP envelope) picks the handler; a posted SOAP envelope is the request envelope as it
// is, any other request becomes a bus header of its parameters, headers/CGI values and cookies. It answers a SOAP
// request with the response envelope (multipart/related with the attachments), a browser request with the first
// attachment, and a request with a usersessionid cookie the header "frag-authToken". It also serves bus://dispatcher
// in-process and plugs in the content-manager stand-in for bus://cm (store file: system property or configuration
// value "contentStore").
package com.norbevia.pogo.host;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.ccl4j.bibus.CAMCookieFactory;
import com.norbevia.pogo.contentmanager.ContentManagerServer;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoEngineContext;
import com.norbevia.pogo.transport.DispatcherConnectionManager;
import com.norbevia.portal.utils.TrustedSessionHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class DispatcherServlet extends HttpServlet implements ServerConnection.Endpoint
{
    private static final String BUS = "http://developer.norbevia.com/schemas/bibus/3/";

    private final Map<String, List<BasicHandler>> handlers = new LinkedHashMap<String, List<BasicHandler>>();
    private ICCLConfiguration configuration;
    private String dispatcherPath;

    /** Starts the content manager, the in-process dispatcher, then each handler (one that fails is left out). */
    public void init() throws ServletException
    {
        try
        {
            configuration = CCLConfigurationFactory.getInstance();
            dispatcherPath = new URL(configuration.getValue("internalDispatcher", true)).getPath();
            String store = System.getProperty("contentStore", configuration.getValue("contentStore", true));
            DispatcherConnectionManager.setEndpoint("cm", new ContentManagerServer(new File(store)));
            DispatcherConnectionManager.setEndpoint("dispatcher", this);
        }
        catch (Exception e)
        {
            throw new ServletException("cannot start the dispatcher", e);
        }
        PogoEngine engine = new PogoEngine(new PogoEngineContext(getServletContext()));
        for (String service : Collections.list(getInitParameterNames()))
        {
            if (service.indexOf('.') != -1)
                continue;
            try
            {
                List<BasicHandler> chain = new ArrayList<BasicHandler>();
                for (String className : getInitParameter(service).trim().split("[\\s,]+"))
                {
                    BasicHandler handler = (BasicHandler)Class.forName(className).getConstructor().newInstance();
                    handler.compose_impl(engine);
                    Configuration handlerConfiguration = new Configuration(configuration);
                    for (String name : Collections.list(getInitParameterNames()))
                        if (name.startsWith(service + "."))
                            handlerConfiguration.setAttribute(name.substring(service.length() + 1), getInitParameter(name));
                    handler.configure_impl(handlerConfiguration);
                    handler.initialize();
                    chain.add(handler);
                }
                handlers.put(service, chain);
            }
            catch (Exception | LinkageError e)
            {
                log("cannot start the bus service '" + service + "'", e);
            }
        }
    }

    public void destroy()
    {
        DispatcherConnectionManager.setEndpoint("dispatcher", null);
        DispatcherConnectionManager.setEndpoint("cm", null);
        for (List<BasicHandler> chain : handlers.values())
            for (BasicHandler handler : chain)
                handler.dispose();
        handlers.clear();
    }

    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String path = request.getPathInfo() != null ? request.getPathInfo() : "";
        String type = request.getContentType();
        boolean soap = "POST".equals(request.getMethod()) && type != null && (type.startsWith("text/xml") || type.startsWith("application/soap+xml"));
        BIBusEnvelope envelope;
        try
        {
            envelope = soap ? new BIBusEnvelope(new SAXReader().read(request.getInputStream())) : formEnvelope(request, path);
        }
        catch (Exception e)
        {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "not a SOAP envelope: " + e.getMessage());
            return;
        }
        MessageContext mc = dispatch(request.getHeader("SOAPAction"), path, envelope, response);
        Answer answer = answer(mc, envelope, soap);
        response.setStatus(answer.status);
        for (Enumeration e = answer.headers.getAllHeaders(); e.hasMoreElements();)
        {
            Header header = (Header)e.nextElement();
            response.addHeader(header.getName(), header.getValue());
        }
        for (Cookie cookie : answer.cookies)
            response.addCookie(cookie);
        // as the gateway does, a signed-in browser gets the authenticity token of its user session
        for (Cookie cookie : request.getCookies() != null ? request.getCookies() : new Cookie[0])
            if ("usersessionid".equals(cookie.getName()))
                response.setHeader("frag-authToken", TrustedSessionHelper.staticGenerateAuthToken(cookie.getValue()));
        if (answer.type != null)
            response.setContentType(answer.type);
        response.getOutputStream().write(answer.body);
    }

    /** bus://dispatcher: a SOAP envelope posted to the dispatcher path, the service named by SOAPAction. */
    public void serve(String pathAndQuery, ServerConnection connection) throws IOException
    {
        String path = pathAndQuery.startsWith(dispatcherPath) ? pathAndQuery.substring(dispatcherPath.length()) : pathAndQuery;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        connection.writeRequestBody(body);
        BIBusEnvelope envelope;
        try
        {
            envelope = new BIBusEnvelope(new SAXReader().read(new ByteArrayInputStream(body.toByteArray())));
        }
        catch (Exception e)
        {
            throw new IOException("not a SOAP envelope", e);
        }
        Answer answer = answer(dispatch(connection.getRequestHeader("SOAPAction"), path, envelope, null), envelope, true);
        connection.setResponse(answer.status, answer.reason, answer.type, new ByteArrayInputStream(answer.body));
    }

    /** Runs the handlers of the service (the SOAPAction if it names one, else the first path segment). */
    private MessageContext dispatch(String soapAction, String path, BIBusEnvelope envelope, HttpServletResponse response)
    {
        String service = soapAction != null ? soapAction.replace("\"", "") : "";
        if (!handlers.containsKey(service))
            service = path.length() > 1 ? path.substring(1).split("/")[0] : "";
        MessageContext mc = new MessageContextImpl();
        mc.setProperty("request.envelope", envelope);
        mc.setProperty("request.soapaction", service);
        mc.setProperty("path_info", path);
        mc.setProperty("requestID", UUID.randomUUID().toString());
        mc.setProperty("auth.passportid", envelope.getPassportID());
        mc.setProperty("servlet.response", response);
        List<BasicHandler> chain = handlers.get(service);
        try
        {
            if (chain == null)
            {
                mc.setProperty("response.status_code", "404");
                throw new IllegalArgumentException("no bus service '" + service + "'");
            }
            for (Iterator<BasicHandler> it = chain.iterator(); it.hasNext() && mc.getProperty("response.fault") == null;)
                it.next().invokeImpl(mc);
        }
        catch (Exception e)
        {
            log("bus service '" + service + "' failed", e);
            mc.setProperty("response.status_msg", String.valueOf(e.getMessage()));
            mc.setFault(new Fault("SOAP-ENV:Server", null));
        }
        return mc;
    }

    /** The request envelope of a browser (form) request, as a gateway makes it. */
    private BIBusEnvelope formEnvelope(HttpServletRequest request, String path) throws Exception
    {
        BIBusEnvelope envelope = new BIBusEnvelope();
        Element form = envelope.getFormFieldVars();
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet())
            for (String value : parameter.getValue())
                item(form, parameter.getKey(), value);
        envelope.setEnvironment("REQUEST_METHOD", request.getMethod());
        envelope.setEnvironment("SCRIPT_NAME", request.getContextPath() + request.getServletPath());
        envelope.setEnvironment("PATH_INFO", path);
        envelope.setEnvironment("QUERY_STRING", request.getQueryString() != null ? request.getQueryString() : "");
        envelope.setEnvironment("SERVER_NAME", request.getServerName());
        envelope.setEnvironment("SERVER_PORT", Integer.toString(request.getServerPort()));
        envelope.setEnvironment("REMOTE_ADDR", request.getRemoteAddr());
        envelope.setEnvironment("WEB_CONTENT_ROOT", request.getContextPath());
        for (String name : Collections.list(request.getHeaderNames()))
        {
            envelope.setEnvironment(name, request.getHeader(name));
            envelope.setEnvironment("HTTP_" + name.toUpperCase().replace('-', '_'), request.getHeader(name));
        }
        Element cookies = form.getParent().addElement("bus:cookieVars", BUS);
        for (Cookie cookie : request.getCookies() != null ? request.getCookies() : new Cookie[0])
        {
            item(cookies, cookie.getName(), cookie.getValue());
            if ("cam_passport".equals(cookie.getName()))
                envelope.setCAM(CAMCookieFactory.createCAMCookie(cookie.getValue()).asXML());
        }
        String locale = request.getLocale().toLanguageTag().toLowerCase();
        if (configuration.mapContentLocale(locale, true) != null)
            envelope.setUserPreference("contentLocale", configuration.mapContentLocale(locale, true));
        if (configuration.mapProductLocale(locale, true) != null)
            envelope.setUserPreference("productLocale", configuration.mapProductLocale(locale, true));
        return envelope;
    }

    private static Answer answer(MessageContext mc, BIBusEnvelope request, boolean soap) throws IOException
    {
        try
        {
            return new Answer(mc, request, soap);
        }
        catch (MessagingException e)
        {
            throw new IOException("cannot read or write the attachments", e);
        }
    }

    private static void item(Element vars, String name, String value)
    {
        Element item = vars.addElement("item");
        item.addElement("name").setText(name);
        item.addElement("value").setText(value);
    }

    /** What the handler left on the message context, as status, headers, cookies, content type and body. */
    private static class Answer
    {
        int status;
        String reason;
        String type;
        byte[] body = new byte[0];
        InternetHeaders headers = new InternetHeaders();
        List<Cookie> cookies = new ArrayList<Cookie>();

        Answer(MessageContext mc, BIBusEnvelope request, boolean soap) throws IOException, MessagingException
        {
            Fault fault = (Fault)mc.getProperty("response.fault");
            String code = mc.getStrProperty("response.status_code");
            status = code != null ? Integer.parseInt(code) : fault != null ? 500 : 200;
            reason = mc.getStrProperty("response.status_msg");
            if (reason == null)
                reason = status == 404 ? "Not Found" : status == 304 ? "Not Modified" : status >= 400 ? "Error" : "OK";
            for (String name : new String[] { "response.headers", ".responseheaders" })
            {
                InternetHeaders set = (InternetHeaders)mc.getProperty(name);
                for (Enumeration e = set != null ? set.getNonMatchingHeaders(new String[] { "Content-Type" }) : null; e != null && e.hasMoreElements();)
                {
                    Header header = (Header)e.nextElement();
                    headers.addHeader(header.getName(), header.getValue());
                }
            }
            BIBusEnvelope envelope = fault != null && fault.getEnvelope() != null ? fault.getEnvelope() : (BIBusEnvelope)mc.getProperty("response.envelope");
            if (envelope == null)
            {
                envelope = new BIBusEnvelope();
                envelope.setBIBusHeader(request.getBIBusHeader().createCopy());
            }
            List<Cookie> handlerCookies = mc.getProperty("response.cookies") != null ? (List<Cookie>)mc.getProperty("response.cookies") : new ArrayList<Cookie>();
            if (fault != null)
            {
                Element faultElement = envelope.getBody().element("Fault");
                if (faultElement == null)
                    faultElement = envelope.getBody().addElement("SOAP-ENV:Fault", "http://schemas.xmlsoap.org/soap/envelope/");
                if (faultElement.element("faultcode") == null)
                    faultElement.addElement("faultcode");
                faultElement.element("faultcode").setText(fault.getFaultCode());
                if (faultElement.element("faultstring") == null)
                    faultElement.addElement("faultstring").setText(mc.getStrProperty("response.status_msg") != null ? reason : fault.getFaultCode());
            }
            Iterator attachments = fault == null ? (Iterator)mc.getProperty("response.attachments") : null;
            if (soap)
            {
                for (Cookie cookie : handlerCookies)
                    envelope.addSetCookieServlet(cookie);
                byte[] xml = envelope.getAsString().getBytes(StandardCharsets.UTF_8);
                type = "text/xml; charset=utf-8";
                body = xml;
                if (attachments != null && attachments.hasNext())
                {
                    final String boundary = mc.getStrProperty("response.boundary");
                    MimeMultipart multipart = new MimeMultipart("related") {
                        {
                            contentType = "multipart/related; type=\"text/xml\"; boundary=\"" + boundary + "\"";
                        }
                    };
                    InternetHeaders xmlHeaders = new InternetHeaders();
                    xmlHeaders.setHeader("Content-Type", type);
                    multipart.addBodyPart(new MimeBodyPart(xmlHeaders, xml));
                    while (attachments.hasNext())
                    {
                        InputStream in = (InputStream)attachments.next();
                        multipart.addBodyPart(new MimeBodyPart(new InternetHeaders(in), in.readAllBytes()));
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    multipart.writeTo(out);
                    body = out.toByteArray();
                    type = multipart.getContentType();
                }
            }
            else
            {
                cookies.addAll(handlerCookies);
                Element setCookies = envelope.getSetCookieVars();
                for (Iterator it = setCookies != null ? setCookies.elementIterator("item") : Collections.emptyIterator(); it.hasNext();)
                {
                    Element item = (Element)it.next();
                    Cookie cookie = new Cookie(item.elementText("name"), item.elementText("value"));
                    if (item.elementText("path") != null)
                        cookie.setPath(item.elementText("path"));
                    if (item.elementText("maxAge") != null)
                        cookie.setMaxAge(Integer.parseInt(item.elementText("maxAge")));
                    cookies.add(cookie);
                }
                if (attachments != null && attachments.hasNext())
                {
                    // a gateway answers a browser with the first attachment, under its own headers
                    InputStream in = (InputStream)attachments.next();
                    InternetHeaders own = new InternetHeaders(in);
                    for (Enumeration e = own.getAllHeaders(); e.hasMoreElements();)
                    {
                        Header header = (Header)e.nextElement();
                        if ("Content-Type".equalsIgnoreCase(header.getName()))
                            type = header.getValue();
                        else
                            headers.addHeader(header.getName(), header.getValue());
                    }
                    body = in.readAllBytes();
                }
                else if (fault != null)
                {
                    type = "text/xml; charset=utf-8";
                    body = envelope.getAsString().getBytes(StandardCharsets.UTF_8);
                }
            }
        }
    }
}
