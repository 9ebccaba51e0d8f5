// Stand-in for the maker's MessageContextImpl (not available): a map of request and response properties.
package com.norbevia.pogo.impl;

import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

public class MessageContextImpl implements MessageContext
{
    private final Map<String, Object> properties = new HashMap<String, Object>();

    public Object getProperty(String name)
    {
        return properties.get(name);
    }

    public String getStrProperty(String name)
    {
        Object value = properties.get(name);
        return value == null ? null : value.toString();
    }

    public void setProperty(String name, Object value)
    {
        properties.put(name, value);
    }

    public void setResponseName(String name)
    {
        properties.put("response.name", name);
    }

    @SuppressWarnings("unchecked")
    public void addCookie(Cookie cookie)
    {
        List<Cookie> cookies = (List<Cookie>)properties.get("response.cookies");
        if (cookies == null)
            properties.put("response.cookies", cookies = new ArrayList<Cookie>());
        cookies.add(cookie);
    }

    public void setFault(Fault fault)
    {
        properties.put("response.fault", fault);
    }
}
