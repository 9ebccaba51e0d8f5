/*
 * Builds routing tables from content manager queries sent over SOAP, and reads the portal's
 * modification time. addProducerRoutings streams each queried object's storeID, binding and
 * registration through a handler that derives a producer endpoint. For each object with a storeID
 * it builds a producer RoutingTable, fills it through addPortletRoutings (a second query for that
 * producer's children) plus a DynamicPortletRoutingTable, and adds it to the provider table. Every
 * query gets its factory from the context property "trustedSoapConnectionFactory", runs against
 * the "contentManager" property value, and only logs failures while executing;
 * getPortalModificationTime parses one queried value as a UTC time.
 */
package com.norbevia.portal.fragment.routing;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.soap.IXMLHandler;
import com.norbevia.portal.soap.SOAPConnection;
import com.norbevia.portal.soap.SOAPConnectionFactory;
import com.norbevia.portal.soap.impl.bus.cm.Query;
import com.norbevia.portal.utils.IContext;
import com.norbevia.portal.utils.web.WebUtils;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Has only static members, and each of its three methods builds its own Query and connection, so
 * they keep no state between calls.
 */
public class RoutingUtils
{

    /**
     * Namespace that an endpoint element inside a registration's extensions must carry before
     * addProducerRoutings takes its text as the producer endpoint; endpoint elements in any other
     * namespace are ignored.
     */
    static final String WSRP_CPS_EXTENSION_NAMESPACE_URI                = "http://developer.norbevia.com/schemas/cps/wsrp/extensions/1/";

    /**
     * 'T' and 'Z' are quoted literals, so 'Z' is matched as text and not parsed as a time zone;
     * the formatter reads the value as UTC.
     * The millisecond part is required, and a value without it fails to parse.
     */
    static final String XSD_DATE_TIME_FORMAT                            = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /*
     * Holds a value which indicates the last known portal modification time.
     */
    static Date                             portalModificationTimeStamp = null;

    /**
     * addProducerRoutings
     * 
     * This method will query the CM service for all producers, find the producer endpoints
     * and populate the routing table.
     * @param routingTable
     * @param cmProvider
     * @param seachPath
     * @param context
     * @param logger
     */
    public static void addProducerRoutings( final RoutingTable routingTable, final RoutingTable cmProvider, final String seachPath, IContext context, ServiceLogger logger )
    {
        // The handler below reads properties in document order and emits a producer only when it
        // meets a registration element, so in each object of the response storeID and binding must
        // come before registration for them to count.
        Query query = new Query();

        query.setSearchPath( seachPath );
        query.addProperty( "storeID" );
        query.addProperty( "binding" );
        query.addProperty( "registration" );

        // Runs while connection.execute reads the response, walking it with one reader; storeID
        // and producerEndpoint carry across events until a registration element consumes and
        // clears them.
        query.setResponseBodyHandler( new IXMLHandler()
        {
            @Override
            public void handle( XMLStreamReader reader ) throws XMLStreamException
            {
                String storeID = null;
                String producerEndpoint = null;

                while( reader.hasNext() )
                {
                    int event = reader.next();
                    switch (event)
                    {
                        case XMLStreamConstants.START_ELEMENT:

                            String localName = reader.getLocalName();

                            if ( "storeID".equals( localName ) )
                            {
                                // nextTag skips whitespace to the property's value element;
                                // getElementText then leaves the reader on that value's end tag,
                                // so the outer loop resumes after it.
                                if ( reader.nextTag() == XMLStreamConstants.START_ELEMENT && "value".equals( reader.getLocalName() ) )
                                {
                                    storeID = reader.getElementText();
                                }
                                break;
                            }

                            if ( "binding".equals( localName ) )
                            {
                                if ( reader.nextTag() == XMLStreamConstants.START_ELEMENT && "value".equals( reader.getLocalName() ) )
                                {
                                    String binding = reader.getElementText();
                                    // The binding value is itself an XML document held as text, so
                                    // it gets a reader of its own and the outer reader keeps its
                                    // position.
                                    XMLStreamReader bindingReader = XMLStreamFactory.createXMLStreamReader( new StringReader( binding ) );

                                    // Index 0 means a segment element came first and 1 a port
                                    // element; any other result leaves the endpoint as it was.
                                    int index = StaxUtils.moveToAnyElement( new String[] { "segment", "port" }, bindingReader );
                                    // A segment binding both adds its parsed table to routingTable
                                    // and sets the endpoint from its segment name with a leading
                                    // slash ensured, e.g. "cps" becomes "/cps" and "" becomes "/".
                                    // A port binding is scanned for a WSRP endpoint only while no
                                    // endpoint is known for this object.
                                    if ( index == 0 )
                                    {
                                        /*
                                         * This is a regular content provider binding info, process it and retrieve
                                         * the producer endpoint
                                         */
                                        RoutingTable producerBindingTable = RoutingTable.parse( bindingReader );
                                        routingTable.addRouting( producerBindingTable );

                                        producerEndpoint = producerBindingTable.getSegmentName();
                                        if ( producerEndpoint.length() == 0 || producerEndpoint.charAt( 0 ) != '/' )
                                        {
                                            producerEndpoint = "/" + producerEndpoint;
                                        }
                                    }
                                    else if ( index == 1 && producerEndpoint == null )
                                    {
                                        /*
                                         * This is the WSRP binding from CPS producer (contains producer access
                                         * information)
                                         */
                                        producerEndpoint = scanWSRPBindingForProducerEndpoint( bindingReader );

                                    }
                                }
                                break;
                            }

                            if ( "registration".equals( localName ) )
                            {
                                // The registration value is read only when no endpoint is known;
                                // otherwise the short circuit skips nextTag and the outer loop
                                // passes over the value element, which matches no branch.
                                if ( producerEndpoint == null && reader.nextTag() == XMLStreamConstants.START_ELEMENT && "value".equals( reader.getLocalName() ) )
                                {
                                    String registration = reader.getElementText();
                                    XMLStreamReader registrationReader = XMLStreamFactory.createXMLStreamReader( new StringReader( registration ) );

                                    if ( StaxUtils.moveToElement( "extensions", registrationReader ) )
                                    {
                                        // Reads to the end of the registration document, so when
                                        // several matching endpoint elements appear the last one
                                        // wins.
                                        while( registrationReader.hasNext() )
                                        {
                                            switch (registrationReader.next())
                                            {
                                                case XMLStreamConstants.START_ELEMENT:
                                                    localName = registrationReader.getLocalName();
                                                    String namespaceURI = registrationReader.getNamespaceURI();
                                                    if ( "endpoint".equals( localName ) && WSRP_CPS_EXTENSION_NAMESPACE_URI.equals( namespaceURI ) )
                                                    {
                                                        producerEndpoint = registrationReader.getElementText();
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }

                                // An object with a storeID always yields a producer table: with an
                                // endpoint it uses the three-argument constructor and wsrp false;
                                // without one it gets an empty second argument and wsrp true,
                                // which makes addPortletRoutings build WSRP paths for its
                                // portlets.
                                if ( storeID != null )
                                {
                                    RoutingTable producerRouting;
                                    boolean wsrp;
                                    if ( producerEndpoint != null )
                                    {
                                        wsrp = false;
                                        producerRouting = new RoutingTable( storeID, producerEndpoint, true );
                                    }
                                    else
                                    {
                                        wsrp = true;
                                        producerRouting = new RoutingTable( storeID, "" );
                                    }

                                    RoutingUtils.addPortletRoutings( producerRouting, "storeID(\"" + storeID + "\")/*", context, wsrp, storeID, logger );
                                    producerRouting.addRouting( new DynamicPortletRoutingTable( context, wsrp, storeID, logger ) );
                                    cmProvider.addRouting( producerRouting );
                                }

                                // Cleared even when no storeID was found, so an endpoint never
                                // carries over into the next object.
                                producerEndpoint = null;
                                storeID = null;

                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        } );

        // If the factory property is absent the cast yields null and the next line throws straight
        // to the caller, since only the execute call sits inside the try.
        SOAPConnectionFactory factory = ( SOAPConnectionFactory )context.getProperty( "trustedSoapConnectionFactory" );
        SOAPConnection connection = factory.createConnection( logger );

        try
        {
            // Any exception from the query lands in the catch below; nothing here removes routings
            // already added to the tables before it was thrown.
            connection.execute( query, ( String )context.getProperty( "contentManager" ) );
        }
        catch ( Exception e )
        {
            if ( logger != null && logger.isErrorEnabled() )
            {
                logger.error( "malformed url for connection", e );
            }
        }
    }

    /**
     * Expects the reader already on the port start found by moveToAnyElement, which is why the
     * loop tests the current event before moving to the next port. Returns, from the first
     * WSRPBaseService port whose address location contains "/wsrp/fragments/markup", its handle
     * path-info parameter with a leading slash ensured, "/" when the location has no handle, or
     * null when no port qualifies.
     */
    static String scanWSRPBindingForProducerEndpoint( XMLStreamReader bindingReader ) throws XMLStreamException
    {
        /*
         * Find the first WSRPBaseService port with an address
         * -> attribute location includes '/wsrp/fragments/markup' (fragment
         * service) -> get the path-info's handle parameter
         */

        String producerEndpoint = null;

        do
        {
            if ( bindingReader.isStartElement() && "port".equals( bindingReader.getLocalName() ) )
            {
                String portName = bindingReader.getAttributeValue( "", "name" );
                if ( "WSRPBaseService".equals( portName ) && StaxUtils.moveToElement( "address", bindingReader ) )
                {
                    String location = bindingReader.getAttributeValue( "", "location" );
                    if ( location != null && location.indexOf( "/wsrp/fragments/markup" ) != -1 )
                    {
                        // E.g. a handle of "p1" becomes "/p1" below, while "/p1" is kept as is.
                        producerEndpoint = WebUtils.getPathInfoParameter( location, "handle", '/' );
                        if( producerEndpoint == null )
                        {
                            producerEndpoint = "/";
                        }
                        else if ( producerEndpoint.length() == 0 || producerEndpoint.charAt( 0 ) != '/' )
                        {
                            producerEndpoint = "/" + producerEndpoint;
                        }
                    }
                }
            }
        }
        while ( producerEndpoint == null && StaxUtils.moveToElement( "port", bindingReader ) );

        return producerEndpoint;
    }

    /**
     * addPortletRoutings
     * 
     * This method will query the CM service for portlets which are associated with the specified producer storeID
     * @param producerRoutingTable
     * @param path
     * @param context
     * @param wsrp
     * @param producerStoreID
     * @param logger
     */
    public static void addPortletRoutings( final RoutingTable producerRoutingTable, final String path, IContext context, final boolean wsrp, final String producerStoreID, ServiceLogger logger )
    {
        // Per object the handler expects parent, then storeID, then handle; the parent's own
        // storeID is consumed inside the parent branch and never reaches the storeID variable.
        Query query = new Query();

        query.setSearchPath( path );

        query.addProperty( "parent" );
        query.addProperty( "storeID" );
        query.addProperty( "handle" );

        query.setResponseBodyHandler( new IXMLHandler()
        {
            @Override
            public void handle( XMLStreamReader reader ) throws XMLStreamException
            {
                String storeID = null;

                while( reader.hasNext() )
                {
                    int event = reader.next();
                    switch (event)
                    {
                        case XMLStreamConstants.START_ELEMENT:

                            String localName = reader.getLocalName();

                            if ( "storeID".equals( localName ) )
                            {
                                if ( reader.nextTag() == XMLStreamConstants.START_ELEMENT && "value".equals( reader.getLocalName() ) )
                                {
                                    storeID = reader.getElementText();
                                }
                                break;
                            }

                            if ( "handle".equals( localName ) )
                            {
                                // A handle without a preceding storeID adds nothing, and storeID
                                // is cleared after every handle, so each storeID serves at most
                                // one routing.
                                if ( storeID != null && reader.nextTag() == XMLStreamConstants.START_ELEMENT && "value".equals( reader.getLocalName() ) )
                                {
                                    if( wsrp )
                                    {
                                        // WSRP portlets ignore the handle text and route by
                                        // storeID alone, e.g. storeID p1 gives "/wsrp/p1".
                                        RoutingTable rt = new RoutingTable( storeID, "/wsrp/" + storeID, true );
                                        producerRoutingTable.addRouting( rt );
                                    }
                                    else
                                    {
                                        String handle = reader.getElementText();
                                        // Everything from the first '#' on is dropped before the
                                        // path is built, e.g. handle "view#x", storeID p1 and
                                        // producer s9 give "/view/p1/prod/s9".
                                        int index = handle.indexOf( '#' );
                                        if ( index != -1 )
                                        {
                                            handle = handle.substring( 0, index );
                                        }
                                        if ( handle.length() == 0 || handle.charAt( 0 ) != '/' )
                                        {
                                            handle = "/" + handle;
                                        }
                                        handle += "/" + storeID + "/prod/" + producerStoreID;

                                        producerRoutingTable.addRouting( new RoutingTable( storeID, handle ) );
                                    }
                                }
                                storeID = null;

                                break;
                            }

                            if ( "parent".equals( localName ) )
                            {
                                StaxUtils.moveToElement( "storeID", reader );
                                if ( reader.nextTag() == XMLStreamConstants.START_ELEMENT && "value".equals( reader.getLocalName() ) )
                                {
                                    // the parent's storeID
                                    String tmpStoreId = reader.getElementText();
                                    // The first object whose parent differs from the producer ends
                                    // the whole handler, so later objects in the response are
                                    // skipped while routings already added stay in place.
                                    if ( ! tmpStoreId.equals( producerStoreID ) )
                                    {
                                        // Parent is not the producer - stop processing the response
                                        return;
                                    }
                                }
                                break;
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        } );

        SOAPConnectionFactory factory = ( SOAPConnectionFactory )context.getProperty( "trustedSoapConnectionFactory" );
        SOAPConnection connection = factory.createConnection( logger );

        try
        {
            connection.execute( query, ( String )context.getProperty( "contentManager" ) );
        }
        catch ( Exception e )
        {
            if ( logger != null && logger.isErrorEnabled() )
            {
                logger.error( "encountered a soap fault when trying to execute the connection", e );
            }
        }
    }

    /**
     * getPortalModificationTime
     * 
     * This method will query the Portlets folder of the portal package named Connection in order to get its modification time.
     * @param context
     * @param logger
     * @return the modification time, or null if it could not be retrieved
     */
    public static Date getPortalModificationTime( IContext context, ServiceLogger logger )
    {
        // A final map lets the anonymous handler hand its value back, since it can only capture
        // effectively final locals; a later modificationTime element overwrites an earlier one.
        final HashMap<String, String> hashMap = new HashMap<String, String>( 1 );
        Date modificationTimeStamp = null;

        Query query = new Query();

        query.setSearchPath( "/portal/portalPackage[@name='Connection']/portletFolder[@name='Portlets']" );

        query.addProperty( "modificationTime" );

        query.setResponseBodyHandler( new IXMLHandler()
        {
            @Override
            public void handle( XMLStreamReader reader ) throws XMLStreamException
            {
                while( reader.hasNext() )
                {
                    int event = reader.next();
                    switch (event)
                    {
                        case XMLStreamConstants.START_ELEMENT:

                            String localName = reader.getLocalName();

                            if ( "modificationTime".equals( localName ) )
                            {
                                if ( reader.nextTag() == XMLStreamConstants.START_ELEMENT && "value".equals( reader.getLocalName() ) )
                                {
                                    hashMap.put( "modificationTime", reader.getElementText() );
                                }

                                break;
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        } );

        SOAPConnectionFactory factory = ( SOAPConnectionFactory )context.getProperty( "trustedSoapConnectionFactory" );
        SOAPConnection connection = factory.createConnection( logger );

        try
        {
            // With no modificationTime value in the response the map yields null and parse throws;
            // that, like a ParseException, is caught below and the method returns null.
            connection.execute( query, ( String )context.getProperty( "contentManager" ) );
            // A new formatter on each call, because SimpleDateFormat is not thread-safe and no
            // instance is shared.
            SimpleDateFormat formatter = new SimpleDateFormat( XSD_DATE_TIME_FORMAT );
            formatter.setTimeZone( TimeZone.getTimeZone( "UTC" ) );

            /*
             * Portal returns date in XSD format, we need to parse it into a Java Date object
             */
            modificationTimeStamp = formatter.parse( hashMap.get( "modificationTime" ) );

        }
        catch ( Exception e )
        {
            if ( logger != null && logger.isErrorEnabled() )
            {
                logger.error( "encountered a soap fault when trying to execute the connection", e );
            }
        }

        // Null after any failure, otherwise the parsed instant.
        return modificationTimeStamp;
    }

}
