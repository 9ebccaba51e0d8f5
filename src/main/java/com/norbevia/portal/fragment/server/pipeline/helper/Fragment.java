/*
 * Models one content-manager fragment, a portlet or another typed object, filled from XML through
 * readItem and written back out as a fragment element with an href. Reading stores permissions,
 * handle, context, flags, the parent's storeID as producer id and deployment references. Writing
 * first checks the permission string and the capabilities the producer cache lists for the
 * portlet, and writes a disabled or insufficient-permissions message instead when needed.
 * FragmentInstance reuses buildHref, writeInfo, writeCustomProperties and the permission checks of
 * its nested Fragment.
 */
package com.norbevia.portal.fragment.server.pipeline.helper;

import com.norbevia.portal.fragment.server.producer.CacheFault;
import com.norbevia.portal.fragment.server.producer.PortletProducerCache;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.xml.pipeline.PipelineContext;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Fragment extends BaseFragmentObject
{

    /**
     * Filled from the storeID inside the parent element by readParentId.
     */
    private String producerId; // portlet only
    /**
     * Text of all item elements under permissions, joined with no separator; access checks search
     * it for substrings.
     */
    private String permissions;
    private boolean disabled;
    private boolean locked;
    private String  handle;  
    
    public Fragment ( PipelineContext currentContext )
    {
        super ( currentContext );
    }

    String getId()
    {
        return id;
    }
    
    String getProducerId()
    {
        return producerId;
    }
    
    void buildHref( StringBuffer href )
    {
        // Non-portlet types give /type/id, e.g. type "folder" and id "f1" give "/folder/f1"; a
        // null or "portlet" type gives /cmprovider/producerId/id, e.g. "/cmprovider/p7/f1".
        if ( type != null && ! "portlet".equals( type ) )
        {
            href.append( '/' ).append( type );
            href.append( '/' ).append( id );
        }
        else
        {
            href.append( "/cmprovider" );
            // add the producer id should be in prefix of the drilldown command
            href.append( '/' ).append( producerId );
            //now append the id
            href.append( '/' ).append( id );
        }
        //StringBuffer returned to the caller to continue appending
        // data when necessary
    }

    public void setParameters ( Parameters parameters )
    {
        this.parameters = parameters;
    }

    boolean isDisabled()
    {
        return disabled;
    }
    
    boolean isLocked() 
    {
        return locked;
    }
    
    boolean canEdit() 
    {
        return permissions != null && permissions.indexOf("write") != -1;
    }

    boolean hasCapabilities()
    {
        try {
            String requiredCapabilities = null;
            // Without both a producer id and a handle no cache lookup is made and null is passed
            // as the required capabilities.
            if ( producerId != null && handle != null )
            {
               requiredCapabilities = PortletProducerCache.getInstance().getPortletProperty ( producerId, handle, "requiredCapabilities", currentContext ); //$NON-NLS-1$
            }
            return env.hasCapabilities ( requiredCapabilities );
        }
        catch ( CacheFault e )
        {
            // A cache failure is printed, not propagated, and the fragment is then treated as not
            // showable.
            e.printStackTrace(System.err);
            return false;
        }
    }

    boolean canShow() 
    {
        // All three conditions are needed; permissions "readwriteexecute" with matching
        // capabilities pass, while "readwrite" alone does not.
        return hasCapabilities() && permissions != null && permissions.indexOf("execute") != -1 && permissions.indexOf("read") != -1; //$NON-NLS-1$
    }
    public void setContext( String context )
    {
        this.context = context;
    }
    
    public void write( XMLStreamWriter xsw ) throws XMLStreamException
    {
       // Permission is checked before the disabled flag, so a disabled fragment the user cannot
       // see reports insufficient permissions rather than disabled.
       if ( ! canShow() )
       {
           writeMessageFragment( null, "pf.fragment.cmprovider.fragment.insufficient.permissions",null, xsw); //$NON-NLS-1$
       }
       else if ( isDisabled() ) 
       {
           // we need a new fragment element name
           writeMessageFragment( null,"pf.fragment.cmprovider.fragment.disabled", name, xsw); //$NON-NLS-1$
       }
       else
       {
           writeFragmentStart( xsw );
           StringBuffer href = new StringBuffer();
           buildHref( href );
           href.append( '/' ).append( id );                  
           xsw.writeAttribute( "href", href.toString() ); //$NON-NLS-1$
           writeInfo( xsw );
           writeCustomProperties( xsw );
           writeFragmentEnd( xsw );
       }
    }
    
    public String getHandle()
    {
        return handle;
    }

    /**
     * Custom properties are written into an in-memory document under a single custom root, then
     * parsed back so each param element becomes a Parameters entry named by its name attribute
     * with its text as value.
     */
    public Parameters getCustomParameters() throws XMLStreamException
    {
        StringWriter sw = new StringWriter();
        XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter( sw );
        xsw.writeStartDocument();
        xsw.writeStartElement( "custom" ); //$NON-NLS-1$
        writeCustomProperties( xsw );
        xsw.writeEndElement();
        xsw.writeEndDocument();
        xsw.flush();
        xsw.close();
        
        XMLStreamReader xsr = XMLStreamFactory.createXMLStreamReader( new StringReader( sw.toString() ) );
        Parameters customs = new Parameters();
        while( xsr.hasNext() )
        {
            switch ( xsr.next() )
            {
                case XMLStreamConstants.START_ELEMENT:
                    String localName = xsr.getLocalName();
                    if ( "param".equals( localName ) ) //$NON-NLS-1$
                    {
                        customs.add( xsr.getAttributeValue( "", "name" ), xsr.getElementText() ); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    break;
            }
        }
        xsr.close();

        return customs;
    }

    private static String readParentId( XMLStreamReader xsr ) throws XMLStreamException
    {
        // Level keeps the loop inside the element the reader started on; readCMValue consumes each
        // storeID whole, so only other elements move it, and if several storeIDs occur the last
        // one wins.
        int level = 0;
        String id = null;
        while ( xsr.hasNext() )
        {
            switch ( xsr.next() )
            {
              case XMLStreamConstants.START_ELEMENT:
                  String localName = xsr.getLocalName();
                  if ( "storeID".equals( localName ) ) //$NON-NLS-1$
                  {
                      id = CMParseUtils.readCMValue( xsr, "value" ); //$NON-NLS-1$
                  }
                  else
                  {
                      ++level;
                  }
                  break;
                  
              case XMLStreamConstants.END_ELEMENT:
                  if ( --level < 0 )
                  {
                      return id;
                  }
                  break;
            }
        }

        return id;
    }    
    
    protected boolean readItem( XMLStreamReader xsr, String localName ) throws XMLStreamException
    {
        // Each branch consumes the whole element and returns true; false means nothing was
        // consumed for this element name.
        if ( "permissions".equals( localName ) ) //$NON-NLS-1$
        {
            // Reads every item text in turn, so items read, write and execute become
            // "readwriteexecute".
            permissions = CMParseUtils.readCMValue( xsr, "item" ); //$NON-NLS-1$
            return true;
        }
        else if ( "context".equals( localName ) ) //$NON-NLS-1$
        {
            context = CMParseUtils.readCMValue( xsr, "value" ); //$NON-NLS-1$
            return true;
        }
        else if ( "handle".equals( localName ) ) //$NON-NLS-1$
        {
            handle = CMParseUtils.readCMValue( xsr, "value" ); //$NON-NLS-1$
            return true;
        }
        else if ( "parent".equals( localName ) ) //$NON-NLS-1$
        {
            producerId = readParentId( xsr );
            return true;
        }
        else if ( "disabled".equals( localName ) ) //$NON-NLS-1$
        {
            // Only a trimmed value of exactly "true" disables; a missing or other value leaves it
            // false.
            disabled = "true".equals(  CMParseUtils.readCMValue( xsr, "value" ) ); //$NON-NLS-1$
            return true;
        }
        else if ( "canCustomize".equals( localName ) ) //$NON-NLS-1$
        {
            // Only a value of exactly "false" locks; anything else, including empty text, leaves
            // the fragment unlocked.
            locked = "false".equals(  CMParseUtils.readCMValue( xsr, "value" ) ); //$NON-NLS-1$
            return true;
        }
        else if ( "deploymentReferences".equals( localName ) ) //$NON-NLS-1$
        {
            deploymentReferences = new DeploymentReferences();
            deploymentReferences.read( xsr );
            return true;
        }
        return false;
    }

}
