/*
 * Holds a property's description as a plain bean: each getter returns what its setter stored, or
 * null until it is set, with no checks.
 */
package com.norbevia.portal.fragment.meta;

import javax.xml.namespace.QName;

/**
 * A custom or transient property declared in a fragment's <meta>: its name, label, hint,
 * datatype and default.
 */
public class MetaProperty
{
    private String name;
    private MetaLocalizedString title;
    private MetaLocalizedString hint;
    /**
     * A QName, so both namespace URI and local part identify the datatype.
     */
    private QName dataType;
    /**
     * Holds the default value and its allowed enumerated values.
     */
    private MetaDefault def;
    
    public String getName()
    {
        return name;
    }
    
    public void setName( String name )
    {
        this.name = name;
    }
    
    public MetaLocalizedString getTitle()
    {
        return title;
    }
    
    public void setTitle( MetaLocalizedString title )
    {
        this.title = title;
    }
    
    public MetaLocalizedString getHint()
    {
        return hint;
    }
    
    public void setHint( MetaLocalizedString hint )
    {
        this.hint = hint;
    }
    
    public QName getDataType()
    {
        return dataType;
    }
    
    public void setDataType( QName dataType )
    {
        this.dataType = dataType;
    }
    
    public MetaDefault getDefault()
    {
        return def;
    }
    
    public void setDefault( MetaDefault def )
    {
        this.def = def;
    }
}
