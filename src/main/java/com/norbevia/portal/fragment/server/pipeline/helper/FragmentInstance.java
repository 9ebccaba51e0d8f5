/*
 * Models a placement of a fragment on a page, read from XML through readItem into its own flags
 * and context, a nested Fragment from the portlet element and a Page from the parent element.
 * Visibility and editability combine the instance's flags with those of the nested Fragment and
 * the Page's access checks. write emits either a fragmentInstance element with the instance name
 * as id or a fragmentReference element, with an href built from the nested fragment's path plus
 * the instance id. A page set through setPage before reading keeps readItem from replacing it.
 */
package com.norbevia.portal.fragment.server.pipeline.helper;

import com.norbevia.portal.xml.pipeline.PipelineContext;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class FragmentInstance extends BaseFragmentObject
{
    private Page page;

    private boolean disabled;
    private boolean locked;
    private Fragment fragment;
    private boolean instanceAsReference;
    
    public FragmentInstance( PipelineContext currentContext )
    {
        super( currentContext );
        
        // A query parameter present at construction makes the instance write as a
        // fragmentReference, whatever is read later.
        String instanceFilter = parameters.getValue( "query" ); //$NON-NLS-1$

        if ( instanceFilter != null )
        {
            instanceAsReference = true;
        }
    }
    
    public void setPage( Page page )
    {
        this.page = page;
    }

    /*
<s:element name="disabled" nillable="true" minOccurs="0" maxOccurs="1">
<s:complexType>
<s:attribute name="value" type="s:boolean" use="optional" />
</s:complexType>
</s:element>
<s:element name="canCustomize" nillable="true" minOccurs="0" maxOccurs="1">
<s:complexType>
<s:attribute name="value" type="s:boolean" use="optional" />
</s:complexType>
</s:element>
<s:element name="portlet" minOccurs="0" maxOccurs="1">
<s:complexType>
<s:sequence>
<s:element name="Item__1" type="s:string" />
</s:sequence>
</s:complexType>
</s:element>
<s:element name="parent" minOccurs="0" maxOccurs="1">
<s:complexType>
<s:sequence>
<s:element name="Item__1" type="s:string" />
</s:sequence>
</s:complexType>
</s:element>
<s:element name="deploymentReferences" minOccurs="0" maxOccurs="1">
<s:complexType>
<s:attribute name="type" type="s:string" use="optional" />
<s:attribute name="count" type="s:string" use="optional" />
</s:complexType>
</s:element>
     */
    protected boolean readItem( XMLStreamReader xsr, String localName ) throws XMLStreamException
    {
        if ( "disabled".equals( localName ) ) //$NON-NLS-1$
        {
            disabled = "true".equals( CMParseUtils.readCMValue( xsr,"value" ) ); //$NON-NLS-1$
            return true;
        }
        else if ( "canCustomize".equals( localName ) ) //$NON-NLS-1$
        {
            locked = "false".equals( CMParseUtils.readCMValue( xsr,"value" ) ); //$NON-NLS-1$
            return true;
        }
        else if ( "context".equals( localName ) ) //$NON-NLS-1$
        {
            context = CMParseUtils.readCMValue( xsr,"value" ); //$NON-NLS-1$
            return true;
        }
        else if ( "portlet".equals( localName ) ) //$NON-NLS-1$
        {
            // The nested fragment is read from the item child, then the reader skips to the
            // portlet end tag; with no item child no fragment is kept and canShow stays false.
            if ( StaxUtils.moveToChildElement( "item", xsr ) )
            {
                fragment = new Fragment( currentContext );
                fragment.read( xsr );
                StaxUtils.moveToEndElement( "portlet", xsr );
            }
            
            return true;
        }
        else if ( "parent".equals( localName ) ) //$NON-NLS-1$
        {
            // When a page is already set this branch falls through to return false without
            // consuming the parent element.
            if ( page == null ) 
            {
                  if ( StaxUtils.moveToChildElement( "item", xsr ) )
                  {
                      // Reading the parent page switches the instance to reference output.
                      instanceAsReference = true;
                      page = new Page( currentContext );
                      page.read( xsr );
                      // skip the <parent> node and goto the end of <parent>
                      StaxUtils.moveToEndElement( "parent", xsr ); //$NON-NLS-1$
                  }
                  return true;
            }
        }
        else if ( "deploymentReferences".equals( localName ) )
        {
            deploymentReferences = new DeploymentReferences();
            deploymentReferences.read( xsr );
            return true;
        }
        return false;
    }
    
    String getId()
    {
        return id;
    }
    void setId( String id )
    {
        this.id = id;
    }

    void setName( String name )
    {
        this.name = name;
    }

    private boolean isDisabled()    
    {
        // A referenced instance ignores its own disabled flag but still follows the nested
        // fragment's.
        return ( ! instanceAsReference && disabled ) || ( fragment != null && fragment.isDisabled() );
    }
    
    private boolean isLocked()    
    {
        return locked || ( fragment != null && fragment.isLocked() );
    }

    private boolean canShow ()
    {
        // Both the nested fragment and the page must be present, which write relies on before
        // dereferencing fragment.
        return fragment != null && fragment.canShow () && page !=null && page.hasExecuteAccess();       
    }

    public boolean canEdit ()
    {
        // Editing also requires the instance and its fragment to be enabled and unlocked and the
        // page to grant write access.
        return canShow() && ! isDisabled () && ! isLocked () && page.hasWriteAccess();
    }

    public void write( XMLStreamWriter xsw ) throws XMLStreamException
    {
        if ( ! canShow() )
        {
           // A referenced instance's message omits the instance name.
           writeMessageFragment( instanceAsReference ? null : getName(), "pf.fragment.cmprovider.fragment.insufficient.permissions", null, xsw ); //$NON-NLS-1$
        }
        else if ( isDisabled() ) 
        {
            // we need a new fragment element name
            writeMessageFragment( instanceAsReference ? null : getName(),"pf.fragment.cmprovider.fragment.disabled",fragment!=null ? fragment.getName() : null, xsw ); //$NON-NLS-1$
        }
        else
        {
            if (  instanceAsReference )
            {
                xsw.writeStartElement( "fragmentReference" ); //$NON-NLS-1$                
            }
            else
            {
                xsw.writeStartElement( "fragmentInstance" ); //$NON-NLS-1$
                xsw.writeAttribute( "id", name ); //$NON-NLS-1$
            }
            StringBuffer href = new StringBuffer();
            fragment.buildHref( href );
            // For a portlet fragment with producer p7 and id f1 and an instance id i9 this gives
            // "/cmprovider/p7/f1/i9".
            href.append( '/' ).append( id );                
            xsw.writeAttribute( "href", href.toString() ); //$NON-NLS-1$
            fragment.writeInfo( xsw );
            // The instance's own custom properties are used only when it has a non-empty context
            // and is not locked; otherwise the nested fragment's are written.
            if ( context != null && context.length() > 0 && ! isLocked() ) 
            {
                writeCustomProperties( xsw );
            }
            else if ( fragment != null )
            {
                fragment.writeCustomProperties( xsw );
            }
            xsw.writeEndElement();
        }
    }
}
