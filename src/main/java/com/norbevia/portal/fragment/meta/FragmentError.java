/*
 * Holds an error's code, message and details as optional strings and exchanges them with an error
 * element whose children appear only for non-null fields. equals and hashCode treat all three
 * fields null-safely, so equal objects hash alike. secureLogDetails replaces the details with what
 * Environment.secureLogError returns for them.
 */
package com.norbevia.portal.fragment.meta;

import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class FragmentError implements IXMLSerializable
{	
	public FragmentError()
	{
	}

	public FragmentError(String code, String message, String details)
	{
	    this.code = code;
		this.message = message;
		this.details = details;
	}

    public String getCode()
    {
        return code;
    }
    
    /**
     * Sets code, the field that getCode returns and write emits as the code child.
     */
    public void setPeriod( String code )
    {
        this.code = code;
    }

	public String getMessage()
	{
		return message;
	}
	
	public void setMessage( String message )
	{
		this.message = message;
	}
	
	public String getDetails()
	{
		return details;
	}
	
	public void setDetails( String details )
	{
		this.details = details;
	}

	/**
	 * Calls Environment.secureLogError with the current details, which may be null, and keeps its
	 * result as the new details.
	 */
	public void secureLogDetails( Environment env )
	{
		details = env.secureLogError( details );
	}

	/**
	 * Null fields produce no child element, so reading this output into a fresh instance leaves
	 * them null again.
	 */
	public void write( XMLStreamWriter xsw ) throws XMLStreamException
	{
		xsw.writeStartElement( "error" );
        if ( code != null )
            StaxUtils.writeTextElement( xsw, "code", code );
		if ( message != null )
			StaxUtils.writeTextElement( xsw,  "message", message );
		if ( details != null )
			StaxUtils.writeTextElement( xsw,  "details", details );
		
		xsw.writeEndElement();
	}
	
	public boolean equals(Object obj)
	{
		if ( this == obj ) return true;
		if (obj instanceof FragmentError)
		{
			FragmentError temp =  (FragmentError)obj;
            if ( code != null )
            {
                if ( temp.code == null)
                    return false;
                if ( ! code.equals(temp.code) )
                    return false;
            }
            else if ( temp.code != null)
                return false;               
			if ( message != null )
			{
				if ( temp.message == null)
					return false;
				if ( ! message.equals(temp.message) )
					return false;
			}
			else if ( temp.message != null)
				return false;
			if ( details != null )
			{
				if ( temp.details == null)
					return false;
				if ( ! details.equals(temp.details) )
					return false;
			}
			else if ( temp.details != null)
				return false;
	
		}
		else
			return false;
		return true;
	}
	
	public int hashCode()
	{
		// A null field adds no term, matching equals, where two nulls compare equal; with only
		// code "A" set the result is 37 * 17 + "A".hashCode() = 629 + 65 = 694.
		int _hashCode = 17;
        if (code != null)
            _hashCode = 37 * _hashCode + code.hashCode();
		if (message != null)
			_hashCode = 37 * _hashCode + message.hashCode();
		if (details != null)
			_hashCode = 37 * _hashCode + details.hashCode();
		return _hashCode;
	}
    
	/**
	 * Same depth-counting scheme as Delay.read: the reader must sit on the error start tag, known
	 * children are consumed whole by getElementText, and the first end tag taking level below 0
	 * ends the read. Fields with no element keep their previous values.
	 */
	public void read( XMLStreamReader reader ) throws XMLStreamException
	{
		int level = 0;
		String localName;
		
		int event = reader.next();
		while( event != XMLStreamReader.END_DOCUMENT )
		{
			switch( event )
			{
				case XMLStreamReader.START_ELEMENT:
					
					localName = reader.getLocalName();
					if ( "code".equals( localName ))
					{
					    code = reader.getElementText();
					}
					else if ( "message".equals( localName ))
					{
						message =  reader.getElementText();
					}
					else if ( "details".equals( localName ))
					{
						details =  reader.getElementText();
					}
					else
					{
						++level;
					}
                    break;
                    
				case XMLStreamReader.END_ELEMENT:
					if ( --level < 0 )
						return;
					break;
			}
			event = reader.next();
		}
	}
	
    private String code;
	private String message;
	private String details;
}
