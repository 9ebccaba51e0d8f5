/*
 * Turns a throwable and an optional origin string into an error element with code, message,
 * details and origin children, for output only: read does nothing, so the element cannot be turned
 * back into this object. The code comes from the innermost cause found by getRootCause, while
 * message and details come from the outer throwable itself.
 */
package com.norbevia.portal.fragment.meta;

import com.norbevia.cps.services.pagelet.objects.v1.types.Fault;
import com.norbevia.portal.utils.LocalizableException;
import com.norbevia.portal.utils.LocalizableRuntimeException;
import com.norbevia.portal.utils.exceptions.InvalidCredentialsFault;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.xts.XTSException;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class ErrorWrapper implements IXMLSerializable
{
	public ErrorWrapper(Throwable throwable, String origin)
	{
		this.throwable = throwable;
		this.origin = origin;
	}

	public void read(XMLStreamReader xsr) throws XMLStreamException
	{
	}

	@Override
	public void write(XMLStreamWriter xsw) throws XMLStreamException 
	{
		xsw.writeStartElement( "error" );
		
		if ( throwable != null )
		{
		    xsw.writeStartElement("code");
		    
		    Throwable t = getRootCause(throwable);
		    String code;
		    // An XTSException supplies its key as the code; any other type gives its class name
		    // after the last dot, so java.io.IOException becomes IOException.
		    if( t instanceof XTSException )
		    {
		        code = ((XTSException)t).getKey();
		    }
		    else
		    {
		        code = t.getClass().getName();		         
		        int index = code.lastIndexOf('.');
		        if(index != -1)
		        {
		        	code = code.substring(index+1);
		        }
		    }
		    xsw.writeCharacters(code);
		    
		    xsw.writeEndElement();
		}

        xsw.writeStartElement( "message" );
        // Localized text is preferred and the plain message is the fallback; with no throwable or
        // neither text, the message element is still written, empty.
        if ( throwable != null && throwable.getLocalizedMessage() != null )
            xsw.writeCharacters( throwable.getLocalizedMessage() );
        else if ( throwable != null && throwable.getMessage() != null )
            xsw.writeCharacters( throwable.getMessage() );
        xsw.writeEndElement();

		xsw.writeStartElement( "details" );
		StringWriter stringWriter = new StringWriter();
		// details holds the full stack trace of the outer throwable, or empty text when there is
		// none.
		if ( throwable != null )
			throwable.printStackTrace( new PrintWriter( stringWriter ));
		xsw.writeCharacters( stringWriter.getBuffer().toString() );
		xsw.writeEndElement();

		if ( origin != null )
		{
		    xsw.writeStartElement( "origin" );
	        xsw.writeCharacters( origin );
	        xsw.writeEndElement();
		}
		
		xsw.writeEndElement();
		xsw.flush();
	}
	
    public Throwable getException(){
        return throwable;
    }
    
	/*
	 * Retrieve the innermost cause of the given throwable
	 */
	private static Throwable getRootCause(Throwable t)
	{
	    // InvalidCredentialsFault is tested first, so it ends the unwrapping even if it also
	    // matches one of the wrapper types below.
	    if (t instanceof InvalidCredentialsFault){
	        //return as is, as this is in itself the root cause to interpret
	        return t;
	    }
	    else if (t instanceof LocalizableException)
	    {
	        LocalizableException locEx = (LocalizableException)t;
	        if (locEx.getRootCause() != null)
	        return getRootCause(locEx.getRootCause());
	    }
	    else if ( t instanceof LocalizableRuntimeException)
	    {
	        LocalizableRuntimeException locEx = (LocalizableRuntimeException)t;
	        if (locEx.getRootCause() != null)
	        return getRootCause(locEx.getRootCause());
	    }  
	    else if ( t instanceof Fault)
	    {
	        Fault cpsEx = (Fault)t;
        
	        if (cpsEx.getRootCause() != null)
	            return getRootCause( cpsEx.getRootCause() );
        
	    }
	    else if (t instanceof XTSException)
	    {
	        XTSException xtsEx = (XTSException)t;
	        if (xtsEx.getDetail() != null)
	            return getRootCause( xtsEx.getDetail() );
	    }
	    
	    // Reached for any other type, or when a wrapper has no root cause or detail, in which case
	    // that wrapper itself is returned; the standard getCause chain is not followed.
	    return t;
	}

	private Throwable throwable;
	private String origin;
}
