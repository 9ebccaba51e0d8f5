/*
 * Carries an integer period and an optional message, writes them as a delay element with period
 * and message children, and reads them back with a depth-counting loop; equals and hashCode
 * compare both fields, treating two null messages as equal.
 */
package com.norbevia.portal.fragment.meta;

import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Delay implements IXMLSerializable
{
	private int period;
	private String message;
	
	
	public Delay( XMLStreamReader xsr ) throws XMLStreamException
	{
		read( xsr );
	}
	
	public Delay()
	{
	}
	
	public Delay( int period, String message )
	{
		this.period = period;
		this.message = message;
	}
	
	public int getPeriod()
	{
		return period;
	}
	
	public void setPeriod( int period )
	{
		this.period = period;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public void setMessage( String message )
	{
		this.message = message;
	}
	
	public void write( XMLStreamWriter xsw ) throws XMLStreamException
	{
		xsw.writeStartElement( "delay" );
		// period is always written, even when it is 0 from the no-arg constructor, so reading this
		// output always finds it.
		StaxUtils.writeTextElement( xsw, "period", Integer.toString(period) );
		if (message != null)
			StaxUtils.writeTextElement( xsw, "message", message );
		xsw.writeEndElement();
	}
	
	public boolean equals(Object obj)
	{
		if ( this == obj ) return true;
		if (obj instanceof Delay)
		{
			Delay temp =  (Delay)obj;   
			if ( period != temp.period)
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
		}
		else
			return false;
		return true;
	}
	
	public int hashCode()
	{
		int _hashCode = 17;
		// For period 5 and a null message the result is 37 * 17 + 5 = 634; a null message adds no
		// term.
		_hashCode = 37 * _hashCode + period;
		if (message != null)
			_hashCode = 37 * _hashCode + message.hashCode();
		return _hashCode;
	}

	/**
	 * Starts by advancing past the current delay start tag; unknown children raise level and their
	 * end tags lower it, so the first end tag that takes level below 0 is the closing delay tag
	 * and the method returns there.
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
					if ( "period".equals( localName ))
					{
						// A text that is not an integer makes Integer.parseInt throw
						// NumberFormatException.
						period = Integer.parseInt( reader.getElementText() );
					}
					else if ( "message".equals( localName ))
					{
						message = reader.getElementText();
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
}
