package com.norbevia.portal.fragment.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * The default of a meta property: a value and the enumerated values allowed.
 */
public class MetaDefault
{
    private MetaLocalizedString value;
    private List enumValues = new ArrayList();
    
    public MetaLocalizedString getValue()
    {
        return value;
    }
    
    public void setValue( MetaLocalizedString value )
    {
        this.value = value;
    }
    
    public void addEnumValue( String enumValue )
    {
        enumValues.add( enumValue );
    }
}
