/*
 * Reads a SOAP bus header from a streaming XML reader. It copies every named set-cookie value,
 * with its maxAge, into the response envelope, and keeps the cam_passport value seen in the
 * set-cookie list and in the cookie list. The name variables carry state between path events,
 * because a name element must come before its value. Call handle before getPassportCookie, which
 * prefers a non-empty set-cookie passport over the request cookie passport.
 */
package com.norbevia.portal.fragment.wsrp;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.SetCookieVar;
import com.norbevia.portal.soap.IXMLHandler;
import com.norbevia.portal.xml.stream.PathIterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class BusHeader implements IXMLHandler
{
    /**
     * The index returned by moveToNextPath is a position in this array and is matched by the
     * switch cases, so reordering or inserting entries shifts every case.
     */
    String[] paths = {
        "/Header/biBusHeader/hdrSession/setCookieVars/item",
        "/Header/biBusHeader/hdrSession/setCookieVars/item/name",
        "/Header/biBusHeader/hdrSession/setCookieVars/item/value",
        "/Header/biBusHeader/hdrSession/setCookieVars/item/maxAge",
        "/Header/biBusHeader/hdrSession/cookieVars/item/name",
        "/Header/biBusHeader/hdrSession/cookieVars/item/value",
    };
    
    /**
     * Data store for a cookieVar value that occurs for the name cam_passport.
     * This can be null if we have not encountered a cam_passport value yet.
     */
    private String cookieVarPassport;
    
    /**
     * Data store for a setCookieVar value that occurs for the name cam_passport.
     * This can be null if we have not encountered a cam_passport value yet.
     */
    private String setCookieVarPassport;

    /**
     * Response envelope in which we store the set cookie values. 
     */
    private BIBusEnvelope responseEnvelope;

    public BusHeader(BIBusEnvelope responseEnvelope)
    {
    	this.responseEnvelope = responseEnvelope;
    }
    
    @Override
    public void handle(XMLStreamReader reader) throws XMLStreamException
    {
        PathIterator it = new PathIterator( reader, paths );
        
        // A value with no name before it in the same item is ignored.
        String setCookieVarname = null;
        String cookieVarName = null;
        
        int index;
        while( (index = it.moveToNextPath()) != -1 )
        {
            switch( index )
            {                
            case 0: // /Header/biBusHeader/hdrSession/setCookieVars/item
                // Clearing the name at each new item stops a nameless item's value from being
                // stored under the previous item's name.
                setCookieVarname = null;
                break;
            case 1: // /Header/biBusHeader/hdrSession/setCookieVars/item/name
            	setCookieVarname = it.getElementText();
                break;
            case 2: // /Header/biBusHeader/hdrSession/setCookieVars/item/value
            	if( setCookieVarname != null ) {
                	if( "cam_passport".equals(setCookieVarname) ) {
                		setCookieVarPassport = it.getElementText();
                		responseEnvelope.getBiBusHeader().getHdrSession().getSetCookieVars().setSetCookie(setCookieVarname, setCookieVarPassport);
                	} else {
                		responseEnvelope.getBiBusHeader().getHdrSession().getSetCookieVars().setSetCookie(setCookieVarname, it.getElementText());
                	}
            	}
            	break;
            case 3: // /Header/biBusHeader/hdrSession/setCookieVars/item/maxAge
            	if( setCookieVarname != null ) {
            		// maxAge is applied only when getSetCookie returns an entry for this name,
            		// which the value case stores, so maxAge must follow the value.
            		SetCookieVar setCookie = responseEnvelope.getBiBusHeader().getHdrSession().getSetCookieVars().getSetCookie(setCookieVarname);
            		if( setCookie != null ) {
            			String maxAge = it.getElementText();
            			int maxAgeInt;
            			try {
            				// A non-numeric or missing maxAge, such as "abc", becomes 0 instead of
            				// failing the whole header parse.
            				maxAgeInt = Integer.parseInt(maxAge);
            			} catch( Exception e ) {
            				maxAgeInt = 0;
            			}
            			setCookie.setMaxAge(maxAgeInt);
            		}
            	}
            	break;
            case 4: // /Header/biBusHeader/hdrSession/cookieVars/item/name
            	cookieVarName = it.getElementText();
                break;
            case 5: // /Header/biBusHeader/hdrSession/cookieVars/item/value
            	if( cookieVarName != null ) {
                	if( "cam_passport".equals(cookieVarName) ) {
                		cookieVarPassport = it.getElementText();
                	}
                	// The cookie list has no item-start path to reset on, so the name is cleared
                	// here, after its value is used.
                	cookieVarName = null;
                }
                break;
            }
        }
    }
    
    public String getPassportCookie()
    {
    	// Example: a set-cookie passport of "" with a cookie passport of "abc" returns "abc". A
    	// set-cookie passport of "xyz" returns "xyz". If neither was seen, the result is null.
    	if( setCookieVarPassport != null && setCookieVarPassport.length() > 0 ) {
    		return setCookieVarPassport;
    	}
    	return cookieVarPassport;
    }
}
