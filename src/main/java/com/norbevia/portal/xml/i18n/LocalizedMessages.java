/*
 * Holds xts message strings and substitutes them into XML. load parses string elements into a map
 * keyed by id, or by component_section_name for name-only strings, and turns params into {name} or
 * zero-based {n} placeholders. Repeated loads fill one map, with later equal ids overwriting
 * earlier ones. localize streams XML through MessagesEventReader with that map and returns the
 * buffered output as a stream.
 */
package com.norbevia.portal.xml.i18n;

import com.norbevia.portal.IResourceContext;
import com.norbevia.portal.utils.io.SharedByteArrayOutputStream;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class LocalizedMessages
{
	private Map strings;

	LocalizedMessages()
	{
		strings = new HashMap();
	}

	public InputStream localize( InputStream input )
	{
		// On a stream error the trace is printed and the buffer, as it stands, is still returned.
		SharedByteArrayOutputStream output = new SharedByteArrayOutputStream( 4*1024 );
		XMLEventWriter xsw;
		XMLEventReader xsr;
		try
		{
			xsr = new MessagesEventReader( XMLStreamFactory.createXMLEventReader( input ), strings );
			xsw = XMLStreamFactory.createXMLEventWriter( output );
			while( xsr.hasNext() )
			{
				xsw.add( xsr.nextEvent() );
			}
			xsr.close();
			xsw.close();
		}
		catch( XMLStreamException e )
		{
			e.printStackTrace();
		}
		return output.toStream();
	}
	
	public String getMessage( String id )
	{
		return (String)strings.get( id );
	}
	
	/**
	 * Returns true whenever the resource opens, even if parsing then fails; strings read before a
	 * failure stay in the map.
	 */
	public boolean load( IResourceContext resourceContext, String messageFile )
	{
		boolean	found = false;
		InputStream input = resourceContext.getResourceAsStream( messageFile );
		if( input != null )
		{
			found = true;
			try
			{
				int eventType;
				String localName;
				String component = null;
				String section = null;
				String id = null;
				String name;
				String index;
				StringBuffer sb = null;
				XMLStreamReader xsr = XMLStreamFactory.createXMLStreamReader( input );
				while( xsr.hasNext() )
				{
					eventType = xsr.next();
					switch( eventType )
					{
						case	XMLStreamReader.START_ELEMENT:
								localName = xsr.getLocalName();
								if( "component".equals( localName ) )
								{
									// Component and section names persist until replaced; e.g.
									// component menu, section main and string name open give the
									// id menu_main_open.
									component = xsr.getAttributeValue( "", "name" );
								}
								else if( "section".equals( localName ) )
								{
									section = xsr.getAttributeValue( "", "name" );
								}
								else if( "string".equals( localName ) )
								{
									id = xsr.getAttributeValue( "", "id" );
									// A non-null sb means text is being collected; a string with
									// neither id nor name leaves it null, so its text is ignored.
									if( id != null )
									{
										sb = new StringBuffer();
									}
									else
									{
										name = xsr.getAttributeValue( "", "name" );
										if( name != null )
										{
											id = component + '_' + section + '_' + name;
											sb = new StringBuffer();
										}
									}
								}
								else if( "param".equals( localName ) )
								{
									name = xsr.getAttributeValue( "", "name" );
									if( sb != null )
									{
										if( name != null )
										{
											sb.append( '{' );
											sb.append( name );
											sb.append( '}' );
										}
										else
										{
											index = xsr.getAttributeValue( "", "index" );
											if( index != null )
											{
												sb.append( '{' );
												// The index is one-based in the file, so index 1
												// becomes {0}; a non-numeric index throws
												// NumberFormatException out of load.
												sb.append( Integer.parseInt( index ) - 1 );
												sb.append( '}' );
											}
										}
									}
									// Moves to the param's end tag, expecting only whitespace
									// before it, so a param adds only its placeholder to the
									// string.
									xsr.nextTag();
								}
								break;

						case	XMLStreamReader.CHARACTERS:
								if( sb != null )
								{
									sb.append( xsr.getText() );
								}
								break;

						case	XMLStreamReader.END_ELEMENT:
								localName = xsr.getLocalName();
								if( ( sb != null ) && ( "string".equals( localName ) ) )
								{
									strings.put( id, sb.toString() );
									sb = null;
								}
								break;
					}
				}
				xsr.close();
			}
			catch( XMLStreamException e )
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					input.close();
				}
				catch( IOException e )
				{
					e.printStackTrace();
				}
			}
		}
		return found;
	}
}
