// Stand-in for the maker's validator document (not available). It holds the parameters a validator XML declares:
//   <validator ...> <import parameter="true" namespace=".."/>
//     <parameter sign="true" skipJavaScript="true"> <name>n</name> <rule>regex</rule> </parameter>
//     <parameter> <name>n</name> <rule><type><int/></type></rule> </parameter> </validator>
// (elements matched by local name; types string, int, long, unsignedInt, hex, each with optional minLength and
// maxLength attributes; no rule accepts any value).
// compile(target) gives a signed text form (imports kept by namespace) that only loadFromCompile with the same
// target accepts.
package com.norbevia.validator.api;

import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Document
{
    /** type name -> the pattern a value of the type matches (null: any text) */
    private static final Map TYPES = new LinkedHashMap();
    static
    {
        TYPES.put("string", null);
        TYPES.put("int", "[-+]?\\d{1,10}");
        TYPES.put("long", "[-+]?\\d{1,19}");
        TYPES.put("unsignedInt", "\\+?\\d{1,10}");
        TYPES.put("hex", "[0-9A-Fa-f]+");
    }

    static class Parameter
    {
        String name;
        String type;
        Pattern rule;
        boolean signed;
        boolean skipJavaScript;
        int minLength;
        int maxLength = Integer.MAX_VALUE;

        Pattern pattern()
        {
            String typePattern = type != null ? (String)TYPES.get(type) : null;
            return rule != null ? rule : typePattern != null ? Pattern.compile(typePattern) : null;
        }

        boolean accepts(String value)
        {
            String v = value != null ? value : "";
            if (v.length() < minLength || v.length() > maxLength)
                return false;
            Pattern p = pattern();
            if (p != null && !p.matcher(v).matches())
                return false;
            try
            {
                if ("int".equals(type))
                    Integer.parseInt(v);
                else if ("long".equals(type))
                    Long.parseLong(v);
                else if ("unsignedInt".equals(type))
                    return Long.parseLong(v) <= 0xFFFFFFFFL;
                return true;
            }
            catch (NumberFormatException e)
            {
                return false;
            }
        }

        public String toString()
        {
            return name + (type != null ? " type " + type : "") + (rule != null ? " rule " + rule.pattern() : "") + (signed ? " signed" : "");
        }
    }

    private final ValidatorFactory factory;
    private final Map parameters = new LinkedHashMap();
    private final Properties userProperties = new Properties();
    /** the document as loaded, its imports unresolved */
    private Element source;
    private boolean loaded;

    Document(ValidatorFactory factory)
    {
        this.factory = factory;
    }

    boolean isLoaded()
    {
        return loaded;
    }

    Parameter getParameter(String name)
    {
        return (Parameter)parameters.get(name);
    }

    Set getParameterNames()
    {
        return parameters.keySet();
    }

    /** Loads the document of the namespace; false when no resolver of the factory knows it. */
    public boolean loadFromNamespace(String namespace) throws ValidatorException
    {
        Reader reader = factory.resolve(namespace);
        if (reader == null)
            return false;
        Set seen = new HashSet();
        seen.add(namespace);
        load(reader, seen);
        return true;
    }

    public void loadFromXML(Reader reader) throws ValidatorException
    {
        load(reader, new HashSet());
    }

    public void loadFromCompile(String compiled, String target) throws ValidatorException
    {
        int sep = compiled.lastIndexOf('.');
        if (sep == -1 || !MessageDigest.isEqual(ValidatorFactory.sign(target, compiled.substring(0, sep)).getBytes(), compiled.substring(sep + 1).getBytes()))
            throw new ValidatorException("the compiled validator is not valid for target " + target, null);
        byte[] xml = Base64.getUrlDecoder().decode(compiled.substring(0, sep));
        loadFromXML(new StringReader(new String(xml, StandardCharsets.UTF_8)));
    }

    public String getUserProperty(String name)
    {
        return userProperties.getProperty(name);
    }

    public void setUserProperty(String name, String value)
    {
        userProperties.setProperty(name, value);
    }

    public String compile(String target) throws ValidatorException
    {
        checkLoaded();
        Element root = source.createCopy();
        for (Iterator it = new ArrayList(root.elements("property")).iterator(); it.hasNext();)
            root.remove((Element)it.next());
        for (Iterator it = userProperties.stringPropertyNames().iterator(); it.hasNext();)
        {
            String name = (String)it.next();
            root.addElement("property").addAttribute("name", name).setText(userProperties.getProperty(name));
        }
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(root.asXML().getBytes(StandardCharsets.UTF_8));
        return payload + "." + ValidatorFactory.sign(target, payload);
    }

    /**
     * The client-side checks as a JavaScript object: parameter name -> regular expression source
     * (whole value) or null for any value; parameters marked skipJavaScript are left out.
     */
    public String asJavaScript()
    {
        StringBuffer js = new StringBuffer("{");
        for (Iterator it = parameters.values().iterator(); it.hasNext();)
        {
            Parameter p = (Parameter)it.next();
            if (p.skipJavaScript)
                continue;
            if (js.length() > 1)
                js.append(',');
            jsString(p.name, js);
            js.append(':');
            Pattern pattern = p.pattern();
            if (pattern != null)
                jsString("^(?:" + pattern.pattern() + ")$", js);
            else
                js.append("null");
        }
        return js.append('}').toString();
    }

    public boolean isParameter(String name) throws ValidatorException
    {
        checkLoaded();
        return parameters.containsKey(name);
    }

    private void checkLoaded() throws ValidatorException
    {
        if (!loaded)
            throw new ValidatorException("no validator document is loaded", null);
    }

    private void load(Reader reader, Set seen) throws ValidatorException
    {
        parameters.clear();
        userProperties.clear();
        loaded = false;
        source = parse(reader);
        read(source, seen);
        loaded = true;
    }

    private static Element parse(Reader reader) throws ValidatorException
    {
        try
        {
            return new SAXReader().read(reader).getRootElement();
        }
        catch (DocumentException e)
        {
            throw new ValidatorException("cannot read the validator document: " + e.getMessage(), e);
        }
    }

    /** Adds the declarations of the document; later declarations of a name replace earlier ones. */
    private void read(Element root, Set seen) throws ValidatorException
    {
        for (Iterator it = root.elementIterator(); it.hasNext();)
        {
            Element e = (Element)it.next();
            String kind = e.getName();
            if ("import".equals(kind) && "true".equals(e.attributeValue("parameter")))
            {
                String namespace = e.attributeValue("namespace");
                if (!seen.add(namespace))
                    continue;
                Reader imported = factory.resolve(namespace);
                if (imported == null)
                    throw new ValidatorException("cannot resolve the validator namespace " + namespace, null);
                read(parse(imported), seen);
            }
            else if ("parameter".equals(kind))
            {
                Parameter p = readParameter(e);
                if (p != null)
                    parameters.put(p.name, p);
            }
            else if ("property".equals(kind))
            {
                userProperties.setProperty(e.attributeValue("name"), e.getText());
            }
        }
    }

    /** null for a parameter without a name (a markup validate block declares none). */
    private Parameter readParameter(Element e) throws ValidatorException
    {
        Element nameElement = child(e, "name");
        String name = nameElement != null ? nameElement.getTextTrim() : "";
        if (name.length() == 0)
            return null;
        Parameter p = new Parameter();
        p.name = name;
        p.signed = "true".equals(e.attributeValue("sign"));
        p.skipJavaScript = "true".equals(e.attributeValue("skipJavaScript"));
        Element rule = child(e, "rule");
        Element type = rule != null ? child(rule, "type") : null;
        if (type != null)
        {
            Element t = type.elements().isEmpty() ? null : (Element)type.elements().get(0);
            if (t == null || !TYPES.containsKey(t.getName()))
                throw new ValidatorException("unknown type for parameter " + name + ": " + (t != null ? t.getName() : ""), null);
            p.type = t.getName();
            if (t.attributeValue("minLength") != null)
                p.minLength = Integer.parseInt(t.attributeValue("minLength"));
            if (t.attributeValue("maxLength") != null)
                p.maxLength = Integer.parseInt(t.attributeValue("maxLength"));
        }
        else if (rule != null && rule.getTextTrim().length() > 0)
        {
            try
            {
                p.rule = Pattern.compile(rule.getTextTrim());
            }
            catch (PatternSyntaxException x)
            {
                throw new ValidatorException("bad rule for parameter " + name + ": " + x.getMessage(), x);
            }
        }
        return p;
    }

    private static Element child(Element parent, String localName)
    {
        for (Iterator it = parent.elementIterator(); it.hasNext();)
        {
            Element e = (Element)it.next();
            if (localName.equals(e.getName()))
                return e;
        }
        return null;
    }

    private static void jsString(String text, StringBuffer out)
    {
        out.append('"');
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '"' || c == '\\')
                out.append('\\').append(c);
            else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
                out.append(String.format("\\u%04x", (int)c));
            else
                out.append(c);
        }
        out.append('"');
    }
}
