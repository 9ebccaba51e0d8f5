/*
 * Holds fragment metadata: modes, window states, a required-capabilities string, custom and
 * transient properties, and control groups, each list created on its first add. write emits them
 * in a fixed order as repeated children of a meta element. read parses that form back in one
 * depth-counting loop that tracks the current property, default and control group. When a
 * Validator is supplied, read also hands globalValidator and validate elements to it, and it
 * registers a validator for each property that has no validate child.
 */
package com.norbevia.portal.fragment.meta;

import com.norbevia.portal.fragment.validation.Validator;
import com.norbevia.portal.utils.ListEnumerator;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Meta implements IXMLSerializable
{
    public Meta( XMLStreamReader xsr ) throws XMLStreamException
    {
        read( xsr );
    }
    
    public Meta()
    {
    };
    
    /**
     * Only this constructor sets validator; with the others, read skips validator elements
     * instead.
     */
    public Meta( Validator validator )
    {
        this.validator = validator;
    }
    
    /**
     * Lists stay null until their first add; write checks for null, and an emptied list yields no
     * elements either.
     */
    public void addControlGroup( MetaControlGroup aControlGroup )
    {
        if ( controlGroups == null )
        {
            controlGroups = new ArrayList();
        }
        controlGroups.add( aControlGroup );
    }
    public void addCustomProperty( MetaProperty property )
    {
        if ( customs == null )
        {
            customs = new ArrayList();
        }
        customs.add( property );
    }
    
    /**
     * Removes only the first group whose id equals aGroupId and then returns, so further groups
     * with the same id stay.
     */
    public void removeControlGroup ( String aGroupId )
    {
        if ( controlGroups != null )
        {
            for ( Iterator it = controlGroups.iterator(); it.hasNext(); )
            {
                MetaControlGroup group = (MetaControlGroup)it.next();
                if ( group.getGroupId().equals( aGroupId ))
                {
                    it.remove();
                    return;
                }
            }
        }
    }
    
    /**
     * Removes only the first custom property with the given name; transient properties live in a
     * separate list.
     */
    public void removeCustomProperty ( String name )
    {
        if ( customs != null )
        {
            for ( Iterator it = customs.iterator(); it.hasNext(); )
            {
                MetaProperty prop = (MetaProperty)it.next();
               
                if ( prop.getName().equals( name ))
                {
                    it.remove();
                    return;
                }
            }
        }
    }

    /**
     * returns an enumeration of MetaControlGroup objects
     */
    public Enumeration getControlGroups()
    {
        // Passes the list field as is, which is null before the first add.
        return new ListEnumerator( controlGroups );
    }
    
    /**
     * returns an enumeration of transient MetaProperty objects
     */
    public Enumeration getTransientProperties()
    {
        return new ListEnumerator( transients );
    }

    /**
     * Transient properties are kept apart from custom ones and are written as transientProperties
     * elements.
     */
    public void addTransientProperty( MetaProperty property )
    {
        if ( transients == null )
        {
            transients = new ArrayList();
        }
        transients.add( property );
    }

    public void removeTransientProperty ( String name )
    {
        if ( transients != null )
        {
            for ( Iterator it = transients.iterator(); it.hasNext(); )
            {
                MetaProperty prop = (MetaProperty)it.next();
               
                if ( prop.getName().equals( name ))
                {
                    it.remove();
                    return;
                }
            }
        }
    }

    /**
     * returns an enumeration of custom MetaProperty objects.
     */
    public Enumeration getCustomProperties()
    {
        return new ListEnumerator( customs );
    }

    /**
     * Setting null omits the requiredCapabilities element from write.
     */
    public void setRequiredCapabilities( String requiredCapabilities )
    {
        this.requiredCapabilities = requiredCapabilities;
    }
    
    public String getRequiredCapabilities()
    {
        return requiredCapabilities;
    }
    
    public void addMode( String mode )
    {
        if ( modes == null)
            modes = new ArrayList();
        modes.add( mode );
    }
    
    /**
     * List.remove drops only the first equal entry, so a mode added twice remains once.
     */
    public void removeMode( String mode )
    {
        if ( modes != null)
            modes.remove( mode );
    }
    
    public Enumeration getModes()
    {
        return new ListEnumerator( modes );
    }
    
    /**
     * Duplicates are allowed, and each added entry is written as its own windowStates element.
     */
    public void addWindowState( String windowState )
    {
        if ( windowStates == null)
            windowStates = new ArrayList();
        windowStates.add( windowState );
    }
    
    public void removeWindowState( String windowState )
    {
        if ( windowStates != null)
            windowStates.remove( windowState );
    }
    
    public Enumeration getWindowStates()
    {
        return new ListEnumerator( windowStates );
    }
    
    /* Write this <meta> element to an XMLStreamWriter.
     *  @see com.norbevia.portal.xml.stream.IXMLSerializable#write(javax.xml.stream.XMLStreamWriter)
     * 
     * The output is of the form:
     * 
     *   <meta>
     *       [<modes>...] [<windowStates>...] [<requiredCapabilities>...]
     *       [<customProperties name="theName"><label>...]
     *       [<transientProperties name="theName"><label>...]
     *       [<controlGroups id="xxx"><label>...]
     *   </meta>
     */
    public void write( XMLStreamWriter writer ) throws XMLStreamException
    {
        writer.writeStartElement( "meta" );

        // write modes
        if ( modes != null )
        {
            writeModes( writer );
        }
        
        // write window states
        if ( windowStates != null )
        {
            writeWindowStates( writer );
        }
        
        // write required capabilities
        if ( requiredCapabilities != null )
        {
            writer.writeStartElement( "requiredCapabilities" );
            writer.writeCharacters( requiredCapabilities );
            writer.writeEndElement();
        }
        
        // write properties
        if ( customs != null )
        {
            writeProperties( customs, "customProperties", writer );
        }
        
        if ( transients != null )
        {
            writeProperties( transients, "transientProperties", writer );
        }
        
        // write control groups
        if ( controlGroups != null )
        {
            writeControlGroups( controlGroups, writer );
        }
        
        // end of meta
        writer.writeEndElement();
        writer.flush();
    }

    /**
     * Each mode becomes its own modes element, so modes view and edit give two sibling modes
     * elements, the repeated form that read collects with addMode.
     */
    private void writeModes( XMLStreamWriter writer ) throws XMLStreamException 
    {
        for ( Iterator it = modes.iterator(); it.hasNext(); ) 
        {
            String mode = (String)it.next();
            writer.writeStartElement( "modes" );
            writer.writeCharacters( mode );
            writer.writeEndElement();
        }
    }
    
    private void writeWindowStates( XMLStreamWriter writer ) throws XMLStreamException 
    {
        for ( Iterator it = windowStates.iterator(); it.hasNext(); ) 
        {
            String windowState = (String)it.next();
            writer.writeStartElement( "windowStates" );
            writer.writeCharacters( windowState );
            writer.writeEndElement();
        }
    }
    
    /**
     * Writes lang in the XML namespace as xml:lang, which readLang looks up first, and
     * resourceName as a plain attribute; all three parts are optional.
     */
    private void writelocalizedString( String name, MetaLocalizedString string, XMLStreamWriter writer ) throws XMLStreamException
    {
        writer.writeStartElement( name );

        if ( string.getLang() != null )
        {
            writer.writeAttribute( "xml", "http://www.w3.org/XML/1998/namespace", "lang", string.getLang() );
        }
        
        if ( string.getResourceID() != null )
        {
            writer.writeAttribute( "resourceName", string.getResourceID() );
        }
        
        String value = string.getString();
        if ( value != null )
        {
            writer.writeCharacters( value );
        }
        
        writer.writeEndElement();
    }
    
    /*
     * writes out the controlgroups in the form
     *       <controlGroups id="xxx">
     *           <label>
     *           </label>
     *       </controlGroups>
     */
    private void writeControlGroups( List list, XMLStreamWriter writer )
            throws XMLStreamException
    {
        // Each group is written as a controlGroups element with an id attribute and an optional
        // label child, matching what read collects into aGroup.
        for ( Iterator it = list.iterator(); it.hasNext(); )
        {
            MetaControlGroup aGroup = (MetaControlGroup)it.next();
            writer.writeStartElement( "controlGroups" );
            writer.writeAttribute( "id", aGroup.getGroupId() );
            MetaLocalizedString label = aGroup.getLabel();
            if ( label != null )
            {
                writelocalizedString( "label", label, writer );
            }
            writer.writeEndElement();
        }
    }

    /**
     * Serves both the custom and the transient lists, with name choosing the element; each
     * property writes label, hint, datatype and default in that order, each only when present.
     */
    private void writeProperties( List list, String name, XMLStreamWriter writer )
            throws XMLStreamException
    {
        for ( Iterator it = list.iterator(); it.hasNext(); )
        {
            MetaProperty m = (MetaProperty)it.next();
            writer.writeStartElement( name );
            // read takes this attribute back as the property name, which the remove methods and
            // validators use.
            writer.writeAttribute( "name", m.getName() );
            MetaLocalizedString title = m.getTitle();
            if ( title != null )
            {
                writelocalizedString( "label", title, writer );
            }
            
            MetaLocalizedString hint = m.getHint();
            if ( hint != null )
            {
                writelocalizedString( "hint", hint, writer );
            }
            
            if ( m.getDataType() != null )
            {
                writer.writeStartElement( "datatype" );
                // The QName is written through StaxUtils.writeQNameText, and read turns the text
                // back with StaxUtils.toQName against the element's namespace context.
                StaxUtils.writeQNameText( writer, m.getDataType() );
                writer.writeEndElement();
            }
            
            MetaDefault def = m.getDefault();
            if ( def != null )
            {
                writer.writeStartElement( "default" );
                MetaLocalizedString value = def.getValue();
                if ( value != null )
                {
                    writelocalizedString( "value", value, writer );
                }
                writer.writeEndElement();
            }
            writer.writeEndElement();
            
        }
    }

    /**
     * Expects the reader on the meta start tag; clearing the lists first makes a repeated read
     * replace earlier content rather than append to it, while requiredCapabilities keeps its old
     * value when the new input has none.
     */
    public void read( XMLStreamReader reader ) throws XMLStreamException
    {
        if ( transients != null )
            transients.clear();
        if ( customs != null )
            customs.clear();
        if ( modes != null )
            modes.clear();
        if ( windowStates != null )
            windowStates.clear();
        if ( controlGroups != null )
            controlGroups.clear();
        
        // level counts open elements inside meta that are not consumed whole; property, def and
        // aGroup hold the item that nested elements apply to.
        int level = 0;
        MetaProperty property = null;
        MetaDefault def = null;
        String localName;
        MetaControlGroup aGroup = null;
        
        // Records whether the current property has had a validate child, so its end tag knows
        // whether a default validator is still needed.
        boolean hasValidate = false;
        
        int event = reader.next();
        while( event != XMLStreamReader.END_DOCUMENT )
        {
            switch( event )
            {
                case XMLStreamReader.START_ELEMENT:
                    localName = reader.getLocalName();
                    // Container elements raise level because their children are handled in later
                    // iterations, and their end tags lower it again.
                    if ( "transientProperties".equals( localName ))
                    {
                        hasValidate = false;
                        property = new MetaProperty();
                        property.setName( reader.getAttributeValue( "", "name" ));
                        addTransientProperty( property );
                        ++level;
                    }
                    else if ( "controlGroups".equals( localName ))
                    {
                        aGroup = new MetaControlGroup(); 
                        aGroup.setGroupId( reader.getAttributeValue( "", "id" ) );
                        addControlGroup( aGroup );
                        ++level;
                    }
                    else if ( "customProperties".equals( localName ))
                    {
                        hasValidate = false;
                        property = new MetaProperty();
                        property.setName( reader.getAttributeValue( "", "name" ));
                        addCustomProperty( property );
                        ++level;
                    }
                    else if( "requiredCapabilities".equals( localName ))
                    {
                        // Text-only elements are consumed through their end tag by getElementText,
                        // so they never change level.
                        setRequiredCapabilities( reader.getElementText() );
                    }
                    else if ( "modes".equals( localName ))
                    {
                        addMode( reader.getElementText() );
                    }
                    else if ( "windowStates".equals( localName ))
                    {
                        addWindowState( reader.getElementText() );
                    }
                    else if ( "globalValidator".equals( localName ))
                    {
                    	// globalValidator does not raise level, so the validator call or
                    	// StaxUtils.moveToNextSibling has to leave the reader past its end tag;
                    	// otherwise that end tag would lower level and could end the read early.
                    	if (validator != null){
                    		validator.readValidatorParam( reader );
                    	}
                    	else{
                    		StaxUtils.moveToNextSibling( reader );
                    	}
                    }
                    else if ( aGroup != null )
                    {
                        // aGroup is tested before property, so while a control group waits for its
                        // label its children go to the group, even if a property was read earlier.
                        if ( "label".equals( localName ))
                        {
                            // Labels, hints and default values are all read as MetaLocalizedString
                            // with lang from readLang, resourceName as a plain attribute and the
                            // element text.
                            MetaLocalizedString localizedStr = new MetaLocalizedString();
                            localizedStr.setLang( readLang( reader ));
                            localizedStr.setResourceID( reader.getAttributeValue( "", "resourceName" ));
                            localizedStr.setString( reader.getElementText() );
                            aGroup.setLabel( localizedStr );
                            // Clearing aGroup after the label keeps only the first label of a
                            // group; later elements fall to the branches below.
                            aGroup = null;
                        }
                        else
                        {
                            ++level;
                        }
                    }
                    else if ( property != null )
                    {
                        if ( "label".equals( localName ))
                        {
                            MetaLocalizedString localizedStr = new MetaLocalizedString();
                            localizedStr.setLang( readLang( reader ));
                            localizedStr.setResourceID( reader.getAttributeValue( "", "resourceName" ));
                            localizedStr.setString( reader.getElementText() );
                            property.setTitle( localizedStr);
                        }
                        else if ( "hint".equals( localName ))
                        {
                            MetaLocalizedString localizedStr = new MetaLocalizedString();
                            localizedStr.setLang( readLang( reader ));
                            localizedStr.setResourceID( reader.getAttributeValue( "", "resourceName" ));
                            localizedStr.setString( reader.getElementText() );
                            property.setHint( localizedStr);
                        }
                        else if ( "datatype".equals( localName ))
                        {
                            // The prefix in the datatype text is resolved by StaxUtils.toQName
                            // with the namespace context of the datatype element.
                            property.setDataType(StaxUtils.toQName(reader.getElementText(), reader.getNamespaceContext()));
                        }
                        else if ( "default".equals( localName ))
                        {
                            // def stays set until the closing default tag, so value and enum
                            // elements inside it go to this default.
                            def = new MetaDefault();
                            property.setDefault( def );
                            ++level;
                        }
                        else if ( "control".equals( localName ))
                        {
                            // ignore <control>, only track its nesting
                            ++level;
                        }
                        else if ( def != null )
                        {
                            if ( "value".equals( localName ))
                            {
                                MetaLocalizedString localizedStr = new MetaLocalizedString();
                                localizedStr.setLang( readLang( reader ));
                                localizedStr.setResourceID( reader.getAttributeValue( "", "resourceName" ));
                                localizedStr.setString( reader.getElementText() );
                                def.setValue( localizedStr);                            
                            }
                            else if ( "enum".equals( localName ))
                            {
                                // Each enum element adds one entry to the default.
                                def.addEnumValue( reader.getElementText() );
                            }
                            else
                            {
                                ++level;
                            }
                        }
                        else if ( "validate".equals( localName ))
                        {
                        	// validate is only recognised outside a default, since inside one def
                        	// is set and the element just raises level; seeing it stops the
                        	// property's end tag from registering a default validator.
                        	hasValidate = true;
                        	if (validator != null){
                        		// Passes the name and datatype read so far, so a datatype element
                        		// placed after validate is not seen here.
                        		validator.addValidatorForProperty(property.getName(), property.getDataType(), reader );
                        	}
                        	else{
                        		StaxUtils.moveToNextSibling( reader );
                        	}
                        }
                        else
                        {
                            // Any other child of a property raises level so that its own content
                            // is passed over.
                            ++level;
                        }
                    }
                    else
                    {
                        // Outside any group or property, unknown elements are skipped by depth
                        // alone.
                        ++level;
                    }
                    break;

                case XMLStreamReader.END_ELEMENT:
                    // The end tag that takes level below 0 is the closing meta tag; returning
                    // there leaves the reader on it.
                    if ( --level < 0 )
                        return;
                    
                    // def is cleared at the closing default tag so later children of the property
                    // are not taken as default values.
                    if( "default".equals( reader.getLocalName() ))
                    {
                        def = null;
                    }
                    else if( "customProperties".equals( reader.getLocalName() ) ||
                    		"transientProperties".equals( reader.getLocalName() ))
                    {
                    	// Example: a customProperties element named a holding only a label raises
                    	// level to 1, reads the label whole, and at its end tag returns level to
                    	// 0; with a validator present and no validate child seen, it then calls
                    	// addValidatorForProperty for a with a null reader.
                    	if (validator != null && property != null && !hasValidate){
                    		validator.addValidatorForProperty(property.getName(), property.getDataType(), null );
                    	}
                    }
                    
                    break;
            }
            event = reader.next();
        }
    }

    /**
     * xml:lang as write gives it, else a plain lang attribute.
     */
    private static String readLang( XMLStreamReader reader )
    {
        String lang = reader.getAttributeValue( "http://www.w3.org/XML/1998/namespace", "lang" );
        return ( lang != null ) ? lang : reader.getAttributeValue( "", "lang" );
    }

    /**
     * Lists of MetaProperty, MetaProperty, MetaControlGroup, String and String respectively, each
     * null until its first add.
     */
    List customs;
    List transients;
    List controlGroups;
    List modes;
    List windowStates;
    
    /**
     * Null unless set by the Meta(Validator) constructor; read consults it for globalValidator,
     * validate and properties without validate.
     */
    Validator validator = null;
    
    String requiredCapabilities;
}
