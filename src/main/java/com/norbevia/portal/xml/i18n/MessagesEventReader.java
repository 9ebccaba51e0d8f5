/*
 * Wraps an XML event reader and replaces each xts string element, from start tag through end tag,
 * with the text for its id from the shared strings map, or with the id itself if none exists.
 * {name} placeholders in that text become Marker events. Each marker is swapped for the events
 * inside the matching named param child; unmatched markers stay as literal {name} text.
 * Replacement events queue in pending, which acts as a stack, and nextEvent, hasNext and peek all
 * serve pending before the underlying stream.
 */
package com.norbevia.portal.xml.i18n;

import com.norbevia.portal.utils.EncodingUtils;
import com.ctc.wstx.evt.WCharacters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.EventReaderDelegate;

public class MessagesEventReader extends EventReaderDelegate
{
	private static final int ENCODING_NONE = 0;
	private static final int ENCODING_JAVASCRIPT = ENCODING_NONE + 1;
	private static final int ENCODING_XML = ENCODING_NONE + 2;
	private static final QName QN_STRING = new QName( "http://developer.norbevia.com/schemas/xts/", "string" );
	private static final QName QN_PARAM = new QName( "http://developer.norbevia.com/schemas/xts/", "param" );
	private static final QName QN_ID = new QName( "", "id" );
	private static final QName QN_NAME = new QName( "", "name" );
	private static final QName QN_ENCODE = new QName( "", "encode" );

	private List pending;
	private Map strings;

	public MessagesEventReader( XMLEventReader reader, Map strings )
	{
		super( reader );
		this.pending = new ArrayList();
		this.strings = strings;
	}
	
	public XMLEvent nextEvent() throws XMLStreamException
	{
		// Queued events come first; pending is reversed once filled, so its last item is the next
		// event to emit.
		if( pending.size() > 0 )
		{
			return (XMLEvent)pending.remove( pending.size() - 1 );
		}
		else
		{
			XMLEvent event = super.nextEvent();
			if( event.isCharacters() && event.asCharacters().isWhiteSpace() )
			{
				XMLEvent peek = super.peek();
				if( peek.isStartElement() && QN_STRING.equals( peek.asStartElement().getName() ) )
				{
					// Skip whitespace in between elements
					event = super.nextEvent();
				}
			}
			if( event.isStartElement() )
			{
				StartElement se = event.asStartElement();
				if( QN_STRING.equals( se.getName() ) )
				{
					// This is a string event
					Attribute id = se.getAttributeByName( QN_ID );
					// The id attribute is required; a string element without one throws
					// NullPointerException here.
					String text = (String)strings.get( id.getValue() );
					if( text == null )
					{
						// If no string is found, just output the id value
						text = id.getValue();
					}
					Attribute encode = se.getAttributeByName( QN_ENCODE );
					int encoding = ( encode != null ) ? getEncodingType( encode.getValue() ) : ENCODING_NONE;
					int startParam = text.indexOf( '{' );
					// Splits the text at each {...} pair. For example, "Hi {user}!" gives
					// characters "Hi ", Marker user, then "!" after the loop. Only the literal
					// parts are encoded.
					int endParam = text.indexOf( '}', startParam + 1 );
					while( ( startParam != -1 ) && ( endParam != -1 ) )
					{
						String beforeText =  encodeText( text.substring( 0, startParam ), encoding );
						pending.add( new WCharacters( null, beforeText, false ) );
						String name = text.substring( startParam + 1, endParam );
						pending.add( new Marker( name ) );

						text = text.substring( endParam + 1 );
						startParam = text.indexOf( '{' );
						endParam = text.indexOf( '}', startParam + 1 );
					}
					pending.add( new WCharacters( null, encodeText( text, encoding ), false ) );

					// Now scan for all param events
					// Assume that :
					// - parameter order does not matter
					// - no more than one instance of a named parameter
					int level = 0;
					// Consumes the rest of the string element through its end tag. level counts
					// nested elements other than named params and drops below zero on the string's
					// own end tag. Events read here are discarded unless captured for a param.
					while( ( super.hasNext() ) && ( level >= 0 ) )
					{
						XMLEvent evt = super.nextEvent();
						if( evt.isStartElement() )
						{
							// Handle embedded param elements
							StartElement startElement = evt.asStartElement();
							if( QN_PARAM.equals( startElement.getName() ) )
							{
								Attribute name = startElement.getAttributeByName( QN_NAME );
								if( name != null )
								{
									List list = new ArrayList();
									// Collects the param's child events, skipping whitespace-only
									// text; its end tag is consumed but not kept.
									captureParamEventList( list, true );

									// Markers compare by name, so this finds the first placeholder
									// with that name and splices the param content in its place; a
									// param with no placeholder is dropped.
									int index = pending.indexOf( new Marker( name.getValue() ) );
									if( index != -1 )
									{
										pending.remove( index );
										pending.addAll( index, list );
									}
									// The end param element has already been consumed
									continue;
								}
							}

							level++;
						}
						else if( evt.isEndElement() )
						{
							level--;
						}
					}
					
					// Skip final whitespace character as well
					XMLEvent peek = super.peek();
					if( peek.isCharacters() && peek.asCharacters().isWhiteSpace() )
					{
						super.nextEvent();
					}
					// Reverse as pending is used as a stack
					reverse( pending );
					// pending was built in document order; after reversal its first event sits at
					// the end and is returned now, while the rest wait for later calls.
					event = (XMLEvent)pending.remove( pending.size() - 1 );
				}
			}
			return event;
		}
	}
	
	public boolean hasNext()
	{
		if( pending.size() > 0 )
		{
			return true;
		}
		else
		{
			return super.hasNext();
		}
	}
	
	public XMLEvent peek() throws XMLStreamException
	{
		if( pending.size() > 0 )
		{
			// Pending stack is reversed at this point
			return (XMLEvent)pending.get( pending.size() - 1 );
		}
		else
		{
			return super.peek();
		}
	}

	/**
	 * Reads until the end tag that closes the already-open element, tracking depth; nested start
	 * and end tags are kept, the closing one is not.
	 */
	private void captureParamEventList( List paramList, boolean removeWhitespace ) throws XMLStreamException
	{
		int level = 0;
		while( super.hasNext() )
		{
			XMLEvent evt = super.nextEvent();
			if( evt.isStartElement() )
			{
				level++;
			}
			else if( evt.isEndElement() )
			{
				if( --level < 0 )
				{
					break;
				}
			}
			else if( removeWhitespace && evt.isCharacters() && evt.asCharacters().isWhiteSpace() )
			{
				// Skip whitespace
				continue;
			}
			paramList.add( evt );
		}
	}
	
	private static void reverse( List list )
	{
		int loops = list.size() / 2;
		for( int first = 0, last = list.size() - 1; first < loops; first++, last-- )
		{
			// Swaps ends inward in place: set returns the old first element, which is then written
			// to the last slot.
			list.set( last, list.set( first, list.get( last ) ) );
		}
	}
	
	/**
	 * Only the exact values javascript and xml select an encoding; anything else leaves the text
	 * unchanged.
	 */
	private int getEncodingType( String encoding )
	{
		if( "javascript".equals( encoding ) )
		{
			return ENCODING_JAVASCRIPT;
		}
		else if( "xml".equals( encoding ) )
		{
			return ENCODING_XML;
		}
		else
		{
			return ENCODING_NONE;
		}
	}
	
	private String encodeText( String text, int encoding )
	{
		if( ENCODING_JAVASCRIPT == encoding )
		{
			final StringBuffer sbuf = new StringBuffer( text.length() );
			EncodingUtils.javascriptencode( text, sbuf );
			return sbuf.toString();
		}
		else if( ENCODING_XML == encoding )
		{
			StringBuffer buffer = new StringBuffer();
			EncodingUtils.xmlEncode( text, buffer );
			return buffer.toString();
		}
		else
		{
			return text;
		}
	}

	/**
	 * Placeholder event whose text is {name}, so an unmatched one is written back literally; it
	 * compares by name so pending.indexOf can find it.
	 */
	private class Marker extends WCharacters
	{
		private String name;
		
		Marker( String name )
		{
			super( null, "{" + name + "}", false );
			this.name = name;
		}
		
		public boolean equals( Object obj )
		{
			if( obj instanceof Marker )
			{
				return ((Marker)obj).name.equals( name );
			}
			else
			{
				return false;
			}
		}
		
		public int hashCode()
		{
			return name.hashCode();
		}
	}
}
