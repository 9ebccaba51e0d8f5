package com.norbevia.portal.skin.tools;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class removes the root element from the incoming stream prior to allowing SkeletonXmlPIFilter to process
 * the stream. The XML snippet in question does not describe a well-formed document, as it may have more than 1
 * top-level element. Hence, we cannot confer with the XML parser that we are first on a new document before
 * starting a new element.
 */

public class SkeletonXmlInsertFilter extends SkeletonXmlPIFilter
{
	/**
	 * The depth of the XML parser on the incoming stream.
	 */
	private int depth = 0;
	
	/**
	 * Writes to the including filter's writer, so the included content lands in the same output.
	 */
	public SkeletonXmlInsertFilter(String inputXml, XMLStreamWriter writer) throws XMLStreamException
	{
		super(inputXml);
		this.writer = writer;
	}
	
	/**
	 * Document start and end are dropped because the content is inserted into an existing
	 * document.
	 */
	@Override
	public void handleStartDocument(XMLStreamReader reader)
	{
	}
	
	@Override
	public void handleEndDocument(XMLStreamReader reader)
	{
	}	
	
	@Override
	public void handleStartElement(XMLStreamReader reader)
	{
		// The first start tag is the wrapper root. It is counted but not copied, so only its
		// children reach the output.
		if( depth == 0)
		{
			depth ++;
			return;
		}
		
		depth ++;
		
		try
		{
			copyElementStartTag(reader);
		}
		catch (XMLStreamException e)
		{
			// The error is recorded in isError and processing continues.
			isError = true;
			e.printStackTrace();
		}
	}	
	
	@Override
	public void handleEndElement(XMLStreamReader reader)
	{
		// Matching end of the wrapper root. Nothing is written, which keeps start and end tags
		// balanced.
		if( depth == 1)
		{
			// This is the end of the root element.
			
			depth --;
			return;
		}		
		depth --;
		
		try
		{
			writer.writeEndElement();
		}
		catch (XMLStreamException e)
		{
			isError = true;
			e.printStackTrace();
		}
	}
		
	/**
	 * Whitespace, comments and DTDs from included content are dropped.
	 */
	@Override
	public void handleSpace(XMLStreamReader reader)
	{
	}
	
	@Override
	public void handleCharacters(XMLStreamReader reader)
	{
		super.handleCharacters(reader);
	}
	
	@Override
	public void handleComment(XMLStreamReader reader)
	{
	}
	
	@Override
	public void handleDtd(XMLStreamReader reader)
	{
	}
	
	/**
	 * Branding PIs inside included content produce no output.
	 */
	@Override
	public void resolveBrandingPI()
	{
	}	
}
