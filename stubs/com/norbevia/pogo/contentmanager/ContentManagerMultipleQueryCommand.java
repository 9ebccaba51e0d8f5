// Stand-in for the maker's ContentManagerMultipleQueryCommand (not available): sends one content-manager query
// with several query requests (built by the subclass) to bus://cm and hands the response Body to the subclass.
package com.norbevia.pogo.contentmanager;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.http.httpclient.MsgBodyGenerator;
import com.norbevia.pogo.http.mime.MIMEPartParser;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.transport.DispatcherConnectionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.mail.internet.InternetHeaders;

import org.apache.log.Logger;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

public abstract class ContentManagerMultipleQueryCommand
{
    private static final String SOAP_ACTION = "http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/201904/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final QName XSI_TYPE = QName.get("type", "xsi", XSI);

    private final Logger logger;
    private Element busHeader;
    private BIBusEnvelope responseEnvelope;

    /** The logger may be null. */
    protected ContentManagerMultipleQueryCommand(Logger logger)
    {
        this.logger = logger;
    }

    protected abstract void executeImpl(Element bodyElement) throws CommandExecutionException;

    protected abstract void handleResponseImpl(Element bodyElement) throws CommandExecutionException;

    public void setBIBusHeader(Element busHeader)
    {
        this.busHeader = busHeader;
    }

    /** The answer; until one arrives, an envelope with the request's bus header. */
    public BIBusEnvelope getResponseEnvelope()
    {
        return responseEnvelope;
    }

    /** Adds bus:query with an empty requests array to the Body and returns the array. */
    protected Element createRequestsElement(Element body)
    {
        Element query = body.addElement("bus:query", "http://developer.norbevia.com/schemas/bibus/3/");
        query.addNamespace("xsi", XSI);
        query.addNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
        query.addNamespace("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/");
        return array(query, "requests", "queryRequest");
    }

    protected void addQueryElement(Element requests, String searchPath, String[] properties)
    {
        Element item = requests.addElement("item").addAttribute(XSI_TYPE, "bus:queryRequest");
        item.addElement("search").addAttribute(XSI_TYPE, "xsd:string").setText(searchPath);
        Element array = array(item, "properties", "propEnum");
        for (int i = 0; i < properties.length; i++)
            array.addElement("item").addAttribute(XSI_TYPE, "bus:propEnum").setText(properties[i]);
    }

    public void execute() throws CommandExecutionException
    {
        BIBusEnvelope request = new BIBusEnvelope();
        if (busHeader != null)
            request.setBIBusHeader(busHeader);
        responseEnvelope = new BIBusEnvelope();
        responseEnvelope.setBIBusHeader(request.getBIBusHeader());
        executeImpl(request.getBody());
        try
        {
            String cmPath = new URL(CCLConfigurationFactory.getInstance().getValue("contentManager", true)).getFile();
            final byte[] body = request.getAsString().getBytes(StandardCharsets.UTF_8);
            ServerConnection connection = DispatcherConnectionManager.getContentManagerConnection();
            try
            {
                connection.setRequestHeader("SOAPAction", SOAP_ACTION);
                connection.setRequestHeader("Content-Type", "text/xml; charset=utf-8");
                connection.setRequestBodySource(new MsgBodyGenerator() {
                    public void writeBody(OutputStream out) throws IOException
                    {
                        out.write(body);
                    }
                });
                int status = connection.sendRequest(cmPath);
                if (status >= 400 && status != 500)
                    throw new IOException("content manager answered " + status + " " + connection.getStatusText());
                InputStream in = connection.getInputStream();
                String type = connection.getResponseContentType();
                if (type != null && type.toLowerCase().startsWith("multipart/"))
                {
                    // the first part is the SOAP envelope
                    Iterator parts = new MIMEPartParser(in, MIMEPartParser.getBoundaryFromContentType(type));
                    if (!parts.hasNext())
                        throw new IOException("empty multipart answer");
                    in = (InputStream)parts.next();
                    new InternetHeaders(in);
                }
                responseEnvelope = new BIBusEnvelope(new SAXReader().read(in));
            }
            finally
            {
                connection.release();
            }
        }
        catch (Exception e)
        {
            if (logger != null)
                logger.error("content manager query failed", e);
            throw new CommandExecutionException("content manager query failed: " + e.getMessage(), e);
        }
        Element fault = responseEnvelope.getBody().element("Fault");
        if (fault != null)
            throw new CommandExecutionException("content manager fault: " + fault.elementText("faultstring"), null);
        handleResponseImpl(responseEnvelope.getBody());
    }

    private static Element array(Element parent, String name, String itemType)
    {
        Element array = parent.addElement(name);
        array.addAttribute(XSI_TYPE, "SOAP-ENC:Array");
        array.addAttribute(QName.get("arrayType", "SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/"), "bus:" + itemType + "[]");
        return array;
    }
}
