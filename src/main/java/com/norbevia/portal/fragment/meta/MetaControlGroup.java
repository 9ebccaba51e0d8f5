package com.norbevia.portal.fragment.meta;

/**
 * A control group declared in a fragment's <meta>: its id and label.
 */
public class MetaControlGroup
{
    private String groupId;
    private MetaLocalizedString label;
    
    public String getGroupId()
    {
        return groupId;
    }
    
    public void setGroupId( String groupId )
    {
        this.groupId = groupId;
    }
    
    public MetaLocalizedString getLabel()
    {
        return label;
    }
    
    public void setLabel( MetaLocalizedString label )
    {
        this.label = label;
    }
}
