// Stand-in for the maker's SetCookieVar (not available): one item of the bus header's setCookieVars.
package com.norbevia.pogo.pdk.common;

import org.dom4j.Element;

public class SetCookieVar
{
    private final Element item;

    public SetCookieVar(Element item)
    {
        this.item = item;
    }

    public void setMaxAge(int maxAge)
    {
        Element element = item.element("maxAge");
        if (element == null)
            element = item.addElement("maxAge");
        element.setText(Integer.toString(maxAge));
    }
}
