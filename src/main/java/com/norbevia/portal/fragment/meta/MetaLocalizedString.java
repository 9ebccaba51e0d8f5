package com.norbevia.portal.fragment.meta;

/**
 * A text with its language and the id of the resource it was localized from.
 */
public class MetaLocalizedString
{
    private String lang;
    private String resourceID;
    private String string;
    
    public String getLang()
    {
        return lang;
    }
    
    public void setLang( String lang )
    {
        this.lang = lang;
    }
    
    public String getResourceID()
    {
        return resourceID;
    }
    
    public void setResourceID( String resourceID )
    {
        this.resourceID = resourceID;
    }
    
    public String getString()
    {
        return string;
    }
    
    public void setString( String string )
    {
        this.string = string;
    }
}
