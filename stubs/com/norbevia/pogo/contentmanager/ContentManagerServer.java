// Stand-in for the maker's content manager server behind bus://cm (not available): answers query (one or several
// requests, with reference options), update and delete over an XML object store file, and saves the changes.
// Store layout: the root element is "/"; each other element is an object whose name is its class, with attributes
// for its plain properties ("name" is the defaultName; storeID; passport: the passport ids signed in as this account)
// and <property name="p">value content</property> children for the others (XML text, item lists such as
// permissions and userCapabilities). References portalPages, portlet and target are attributes holding storeIDs.
// Search paths are translated to XPath over the store: ~ and ~~ are the object of the request's passport,
// storeID("x") is the object with that storeID, permission("p") tests the permissions items.
package com.norbevia.pogo.contentmanager;

import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.jaxen.SimpleVariableContext;

public class ContentManagerServer implements ServerConnection.Endpoint
{
    private static final String BUS = "http://developer.norbevia.com/schemas/bibus/3/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final QName XSI_TYPE = QName.get("type", "xsi", XSI);
    private static final List<String> REFERENCES = Arrays.asList("portalPages", "portlet", "target");
    private static final Pattern STORE_ID = Pattern.compile("^storeID\\(\\s*(\"[^\"]*\"|'[^']*')\\s*\\)");
    private static final Pattern PERMISSION = Pattern.compile("permission\\(\\s*(\"[^\"]*\"|'[^']*')\\s*\\)");

    private final File file;
    private final Document store;

    /** A missing file is an empty store, written on the first change. */
    public ContentManagerServer(File file) throws DocumentException
    {
        this.file = file;
        store = file.exists() ? new SAXReader().read(file) : DocumentHelper.createDocument(DocumentHelper.createElement("store"));
    }

    public void serve(String pathAndQuery, ServerConnection connection) throws IOException
    {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        connection.writeRequestBody(request);
        BIBusEnvelope response = new BIBusEnvelope();
        int status = 200;
        try
        {
            BIBusEnvelope envelope = new BIBusEnvelope(new SAXReader().read(new ByteArrayInputStream(request.toByteArray())));
            response.setBIBusHeader(envelope.getBIBusHeader());
            List commands = envelope.getBody().elements();
            if (commands.isEmpty())
                throw new IllegalArgumentException("the request has an empty Body");
            synchronized (store)
            {
                answer((Element)commands.get(0), envelope.getPassportID(), response.getBody());
            }
        }
        catch (Exception e)
        {
            status = 500;
            response.getBody().clearContent();
            Element fault = response.getBody().addElement("SOAP-ENV:Fault", "http://schemas.xmlsoap.org/soap/envelope/");
            fault.addElement("faultcode").setText("SOAP-ENV:Client");
            fault.addElement("faultstring").setText(String.valueOf(e.getMessage()));
            fault.addElement("detail").addElement("exception").addElement("message").addElement("messageString").setText(String.valueOf(e.getMessage()));
        }
        connection.setResponse(status, status == 200 ? "OK" : "Internal Server Error", "text/xml; charset=utf-8",
                new ByteArrayInputStream(response.getAsString().getBytes(StandardCharsets.UTF_8)));
    }

    private void answer(Element command, String passport, Element body) throws Exception
    {
        Element reply = body.addElement("bus:" + command.getName() + "Response", BUS);
        reply.addNamespace("xsi", XSI);
        if ("query".equals(command.getName()))
        {
            Element requests = command.element("requests");
            for (Iterator it = requests != null ? requests.elementIterator("item") : Arrays.asList(command).iterator(); it.hasNext();)
            {
                Element request = (Element)it.next();
                Map<String, List<String>> refProps = new HashMap<String, List<String>>();
                for (Node refProp : (List<Node>)request.selectNodes("options/refProps/item"))
                    refProps.put(refProp.valueOf("refPropName"), texts(((Element)refProp).element("properties")));
                List<String> properties = texts(request.element("properties"));
                refProps.keySet().stream().filter(name -> !properties.contains(name)).forEach(properties::add); // a reference named in refProps is answered too
                Element result = reply.addElement("queryResult");
                for (Element object : find(request.elementTextTrim("search"), passport))
                    write(result.addElement("item"), object, properties, refProps);
            }
        }
        else if ("update".equals(command.getName()))
        {
            Element result = reply.addElement("result");
            for (Node item : (List<Node>)command.selectNodes("objects/item"))
            {
                List<Element> objects = find(item.valueOf("searchPath/value"), passport);
                if (objects.isEmpty())
                    throw new IllegalArgumentException("CM-REQ-4012 no object at the search path " + item.valueOf("searchPath/value"));
                for (Element object : objects)
                {
                    for (Iterator props = ((Element)item).elementIterator(); props.hasNext();)
                    {
                        Element prop = (Element)props.next();
                        if (!"searchPath".equals(prop.getName()) && prop.element("value") != null)
                            set(object, prop.getName(), prop.element("value"));
                    }
                    write(result.addElement("item"), object, Arrays.asList("searchPath"), null);
                }
            }
            save();
        }
        else if ("delete".equals(command.getName()))
        {
            List<Element> objects = find(command.elementTextTrim("search"), passport);
            for (Element object : objects)
                object.detach();
            reply.addElement("result").setText(Integer.toString(objects.size()));
            save();
        }
        else
            throw new IllegalArgumentException("unsupported content manager request " + command.getName());
    }

    /** The objects at the search path. */
    private List<Element> find(String searchPath, String passport) throws Exception
    {
        StringBuilder xpath = new StringBuilder();
        for (String path : searchPath.split("\\|(?=(?:[^'\"]|'[^']*'|\"[^\"]*\")*$)"))
        {
            path = path.trim();
            Matcher storeID = STORE_ID.matcher(path);
            if (path.startsWith("~"))
                path = "$me" + path.substring(path.startsWith("~~") ? 2 : 1);
            else if (storeID.find())
                path = "//*[@storeID=" + storeID.group(1) + "]" + path.substring(storeID.end());
            else if (path.startsWith("/"))
                path = path.length() == 1 ? "." : "." + path;
            else
                throw new IllegalArgumentException("CM-REQ-4010 invalid search path " + searchPath);
            path = path.replace("@objectClass", "local-name()").replace("@defaultName", "@name");
            path = PERMISSION.matcher(path).replaceAll("property[@name='permissions']/item[.=$1]");
            path = path.replaceAll("(^|/)\\*", "$1*[not(self::property)]");
            xpath.append(xpath.length() > 0 ? " | " : "").append(path);
        }
        XPath expression = DocumentHelper.createXPath(xpath.toString());
        if (xpath.indexOf("$me") != -1)
        {
            SimpleVariableContext variables = new SimpleVariableContext();
            variables.setVariableValue("me", me(passport));
            expression.setVariableContext(variables);
        }
        List<Element> objects = new ArrayList<Element>();
        for (Object node : expression.selectNodes(store.getRootElement()))
            if (node instanceof Element)
                objects.add((Element)node);
        return objects;
    }

    /** The object signed in with the passport. */
    private List<Element> me(String passport) throws Exception
    {
        for (Object node : store.selectNodes("//*[@passport]"))
            if (passport != null && Arrays.asList(((Element)node).attributeValue("passport").trim().split("\\s+")).contains(passport))
                return new ArrayList<Element>(Arrays.asList((Element)node));
        throw new IllegalArgumentException("CM-REQ-4159 the request has no valid passport");
    }

    /** Writes the requested properties the object has, each as <name><value>...</value></name>. */
    private void write(Element item, Element object, List<String> properties, Map<String, List<String>> refProps)
    {
        item.addAttribute(XSI_TYPE, "bus:" + object.getName());
        for (String name : properties)
        {
            Element property = DocumentHelper.createElement(name);
            Element value = property.addElement("value");
            Element stored = (Element)object.selectSingleNode("property[@name='" + name + "']");
            String attribute = object.attributeValue("defaultName".equals(name) ? "name" : name);
            if ("searchPath".equals(name))
                value.setText(searchPath(object));
            else if ("objectClass".equals(name))
                value.setText(object.getName());
            else if ("parent".equals(name) || REFERENCES.contains(name) && attribute != null)
            {
                List<Element> targets = new ArrayList<Element>();
                if ("parent".equals(name) && object.getParent() != null)
                    targets.add(object.getParent());
                for (String id : attribute == null ? new String[0] : attribute.trim().split("\\s+"))
                    targets.addAll((List<Element>)store.selectNodes("//*[@storeID='" + id.replace("'", "") + "']"));
                List<String> props = refProps != null && refProps.containsKey(name) ? refProps.get(name) : Arrays.asList("searchPath", "storeID");
                for (Element target : targets)
                    write(value.addElement("item"), target, props, null);
            }
            else if (stored != null)
            {
                for (Object node : stored.content())
                    value.add((Node)((Node)node).clone());
            }
            else if (attribute != null)
                value.setText(attribute);
            else
                continue;
            item.add(property);
        }
    }

    /** The value's content becomes a <property> if it has elements or the object keeps it so, else an attribute. */
    private void set(Element object, String name, Element value)
    {
        Element stored = (Element)object.selectSingleNode("property[@name='" + name + "']");
        if (stored == null && value.elements().isEmpty())
        {
            object.addAttribute("defaultName".equals(name) ? "name" : name, value.getText());
            return;
        }
        if (stored == null)
            stored = object.addElement("property").addAttribute("name", name);
        stored.clearContent();
        for (Object node : value.content())
            stored.add((Node)((Node)node).clone());
    }

    private static String searchPath(Element object)
    {
        String path = "";
        for (Element e = object; e.getParent() != null; e = e.getParent())
        {
            String name = e.attributeValue("name");
            String quote = name != null && name.indexOf('\'') != -1 ? "\"" : "'";
            path = "/" + e.getName() + (name != null ? "[@name=" + quote + name + quote + "]" : "") + path;
        }
        return path.length() == 0 ? "/" : path;
    }

    private static List<String> texts(Element array)
    {
        List<String> texts = new ArrayList<String>();
        if (array != null)
            for (Iterator it = array.elementIterator("item"); it.hasNext();)
                texts.add(((Element)it.next()).getTextTrim());
        return texts;
    }

    private void save() throws IOException
    {
        try (OutputStream out = new FileOutputStream(file))
        {
            XMLWriter writer = new XMLWriter(out);
            writer.write(store);
            writer.flush();
        }
    }
}
