// Stand-in for the maker's BIBusEnvelope (not available): a SOAP envelope (a dom4j document) whose Header holds the
// bus header. Layout of the bus header used here:
//   biBusHeader/CAM/CAMPassport/id                       the passport
//   biBusHeader/hdrSession/{formFieldVars, environmentVars, cookieVars, setCookieVars}
//   biBusHeader/{userPreferenceVars, dispatcherTransportVars, userCapabilitiesCache}
// Each *Vars element holds item elements with name and value (setCookieVars items also path, maxAge).
// Elements are found by local name; new ones are made in the bus namespace, their items unqualified.
package com.norbevia.pogo.pdk;

import com.norbevia.pogo.pdk.common.SetCookieVar;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class BIBusEnvelope
{
    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String BUS = "http://developer.norbevia.com/schemas/bibus/3/";

    private static final List<String> SESSION_VARS = Arrays.asList("formFieldVars", "environmentVars", "cookieVars", "setCookieVars");

    private final Document document;

    /** An envelope with an empty bus header and an empty Body. */
    public BIBusEnvelope()
    {
        document = DocumentHelper.createDocument();
        Element envelope = document.addElement("SOAP-ENV:Envelope", SOAP_ENV);
        envelope.addElement("SOAP-ENV:Header", SOAP_ENV).addElement("bus:biBusHeader", BUS);
        envelope.addElement("SOAP-ENV:Body", SOAP_ENV);
    }

    /** Wraps a parsed SOAP envelope (for the host). */
    public BIBusEnvelope(Document soapEnvelope)
    {
        document = soapEnvelope;
    }

    public String getAsString() throws java.io.IOException
    {
        java.io.StringWriter out = new java.io.StringWriter();
        new org.dom4j.io.XMLWriter(out).write(document);
        return out.toString();
    }

    public Element getBody()
    {
        return child(document.getRootElement(), "Body", SOAP_ENV);
    }

    public Element getBIBusHeader()
    {
        return child(child(document.getRootElement(), "Header", SOAP_ENV), "biBusHeader", BUS);
    }

    /** Replaces the bus header; an element that belongs to another tree is copied. */
    public void setBIBusHeader(Element header)
    {
        Element soapHeader = child(document.getRootElement(), "Header", SOAP_ENV);
        Element old = soapHeader.element("biBusHeader");
        if (old != null)
            soapHeader.remove(old);
        soapHeader.add(adopt(header));
    }

    public BiBusHeader getBiBusHeader()
    {
        return new BiBusHeader();
    }

    public void setCAM(Element cam)
    {
        Element header = getBIBusHeader();
        Element old = header.element("CAM");
        if (old != null)
            header.remove(old);
        header.content().add(0, adopt(cam));
    }

    /** The id of the CAM passport, or null. */
    public String getPassportID()
    {
        Element cam = getBIBusHeader().element("CAM");
        Element passport = cam == null ? null : cam.element("CAMPassport");
        String id = passport == null ? null : passport.elementTextTrim("id");
        return id == null || id.length() == 0 ? null : id;
    }

    /** May be null. */
    public Element getOptionalUserCapabilitiesCache()
    {
        return getBIBusHeader().element("userCapabilitiesCache");
    }

    public Element getFormFieldVars()
    {
        return vars("formFieldVars", true);
    }

    public String getFormValue(String name)
    {
        return value(vars("formFieldVars", false), name);
    }

    public String getEnvironmentValue(String name)
    {
        return value(vars("environmentVars", false), name);
    }

    public void setEnvironment(String name, String value)
    {
        setItem(vars("environmentVars", true), name, value);
    }

    /** May be null. */
    public Element getCookieVars()
    {
        return vars("cookieVars", false);
    }

    public String getCookieValue(String name)
    {
        return value(vars("cookieVars", false), name);
    }

    /** May be null. */
    public Element getSetCookieVars()
    {
        return vars("setCookieVars", false);
    }

    public String getSetCookieValue(String name)
    {
        return value(vars("setCookieVars", false), name);
    }

    public void addSetCookie(org.apache.commons.httpclient.Cookie cookie)
    {
        addSetCookie(cookie.getName(), cookie.getValue(), cookie.getPath(), -1);
    }

    public void addSetCookieServlet(javax.servlet.http.Cookie cookie)
    {
        addSetCookie(cookie.getName(), cookie.getValue(), cookie.getPath(), cookie.getMaxAge());
    }

    public String getDispatcherTransportValue(String name)
    {
        return value(vars("dispatcherTransportVars", false), name);
    }

    public void setDispatcherTransport(String name, String value)
    {
        setItem(vars("dispatcherTransportVars", true), name, value);
    }

    public Element getUserPreferenceVars()
    {
        return vars("userPreferenceVars", true);
    }

    public String getUserPreferenceValue(String name)
    {
        return value(vars("userPreferenceVars", false), name);
    }

    public void setUserPreference(String name, String value)
    {
        setItem(vars("userPreferenceVars", true), name, value);
    }

    private void addSetCookie(String name, String value, String path, int maxAge)
    {
        Element item = vars("setCookieVars", true).addElement("item");
        item.addElement("name").setText(name);
        item.addElement("value").setText(value == null ? "" : value);
        if (path != null)
            item.addElement("path").setText(path);
        if (maxAge >= 0)
            new SetCookieVar(item).setMaxAge(maxAge);
    }

    private Element vars(String name, boolean create)
    {
        Element parent = getBIBusHeader();
        if (SESSION_VARS.contains(name))
            parent = create ? child(parent, "hdrSession", BUS) : parent.element("hdrSession");
        return parent == null ? null : create ? child(parent, name, BUS) : parent.element(name);
    }

    /** The child of that local name, made if missing (in the namespace, with the parent's prefix if it is the same; a SOAP Header goes first). */
    private static Element child(Element parent, String name, String namespace)
    {
        Element child = parent.element(name);
        if (child == null)
        {
            Namespace ns = namespace.equals(parent.getNamespaceURI()) ? parent.getNamespace()
                    : Namespace.get(SOAP_ENV.equals(namespace) ? "SOAP-ENV" : "bus", namespace);
            child = DocumentHelper.createElement(QName.get(name, ns));
            parent.content().add("Header".equals(name) ? 0 : parent.content().size(), child);
        }
        return child;
    }

    private static Element item(Element vars, String name)
    {
        if (vars != null)
        {
            for (Iterator it = vars.elementIterator(); it.hasNext();)
            {
                Element item = (Element)it.next();
                String itemName = item.elementTextTrim("name");
                // environment variables (CGI values and request headers) are named case-insensitively
                if (name.equals(itemName) || "environmentVars".equals(vars.getName()) && name.equalsIgnoreCase(itemName))
                    return item;
            }
        }
        return null;
    }

    private static String value(Element vars, String name)
    {
        Element item = item(vars, name);
        return item == null ? null : item.elementText("value");
    }

    private static Element setItem(Element vars, String name, String value)
    {
        Element item = item(vars, name);
        if (item == null)
        {
            item = vars.addElement("item");
            item.addElement("name").setText(name);
        }
        Element element = item.element("value");
        if (element == null)
            element = item.addElement("value");
        element.setText(value == null ? "" : value);
        return item;
    }

    private static Element adopt(Element element)
    {
        return element.getParent() != null || element.getDocument() != null ? element.createCopy() : element;
    }

    /** Typed view of the bus header, as far as getHdrSession().getSetCookieVars() goes. */
    public class BiBusHeader
    {
        public HdrSession getHdrSession()
        {
            return new HdrSession();
        }
    }

    public class HdrSession
    {
        public SetCookieVars getSetCookieVars()
        {
            return new SetCookieVars();
        }
    }

    public class SetCookieVars
    {
        /** Sets the value of the named item, adding the item if missing. */
        public void setSetCookie(String name, String value)
        {
            setItem(vars("setCookieVars", true), name, value);
        }

        /** The named item, or null. */
        public SetCookieVar getSetCookie(String name)
        {
            Element item = item(vars("setCookieVars", false), name);
            return item == null ? null : new SetCookieVar(item);
        }
    }
}
