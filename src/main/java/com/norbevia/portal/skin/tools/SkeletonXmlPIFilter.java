package com.norbevia.portal.skin.tools;

import com.norbevia.portal.service.IInputStreamRetriever;
import com.norbevia.portal.utils.IOUtils;
import com.norbevia.portal.xml.stream.XmlPIFilter;
import com.ibm.icu.util.StringTokenizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLStreamException;

/**
 * Process Processing Instructions emitted in a skeleton XML file.
 */
public class SkeletonXmlPIFilter extends XmlPIFilter
{
	/**
	 * The full path of the root from which include paths should be interpreted
	 */
	private String includeRootPath = null; 
	
	/**
	 * Object used to retrieve included file contents. Need not be set.
	 */
	private IInputStreamRetriever inputStreamRetriever = null;
	
	public SkeletonXmlPIFilter(String xml) throws XMLStreamException
	{
		super(xml);
	}

	@Override
	protected void resolveProcessingInstruction() throws XMLStreamException
	{
		// skeleton-include and skeleton-branding PIs are expanded in place. Any other target is
		// copied through unchanged.
		if( "skeleton-include".equals( target ) )
		{
			resolveIncludePI();
		}
		else if( "skeleton-branding".equals( target ) )
		{
			resolveBrandingPI();
		}
		else
		{
			// Pass unrecognized PIs through unchanged.
			writer.writeProcessingInstruction(target, data);
		}
	}
	
	private void resolveIncludePI() throws XMLStreamException
	{
		// PI data is line-based. The first line is the format line and each later line holds one
		// include path, so "from filesystem list\na.xml\nb.xml" has three lines and two paths.
		StringTokenizer dataLines = new StringTokenizer(data, "\n");
		int countDataLines = dataLines.countTokens();
		
		// Format line is the first line in the data block of the PI.
		// It identifies where the include data will come from, and optionally tells the format
		// of the included data.
		String formatLine = dataLines.nextToken();
		StringTokenizer formatLineWords = new StringTokenizer(formatLine);
		// The format line needs at least three words. With fewer, nextToken throws.
		formatLineWords.nextToken(); // Don't care what word 1 says, it just needs to be there for readability.
		
		String source = formatLineWords.nextToken();
		if( false == source.equals( "filesystem" ))
		{	// We only handle one choice of source for now: filesystem.
			warnUnhandledPI();
			return;
		}
		
		handleFilesystemInclude(dataLines, countDataLines, formatLineWords);
	}
		
	private void handleFilesystemInclude(StringTokenizer dataLines, int countDataLines, StringTokenizer formatLineWords) throws XMLStreamException
	{
		// "list" is the only supported format.
		String specFormat = formatLineWords.nextToken();
		if( false == specFormat.equals("list") )
		{
			warnUnhandledPI();
			return;
		}
		
		// Minus one for the format line, which has already been consumed.
		handleFilesystemIncludeList(dataLines, countDataLines - 1);
	}
	
	private void handleFilesystemIncludeList(StringTokenizer dataLines, int countListItems) throws XMLStreamException
	{
		boolean success = true;
		
		for( int i = 0; i < countListItems; i ++ )
		{
			String path = dataLines.nextToken().trim();
			
			// &= keeps going after a failure, so every listed file is attempted. One warning is
			// issued at the end if any file failed.
			success &= includeFileContents( path );
		}
		
		if( false == success )
		{
			warnUnhandledPI();
		}
	}
	
	/**
	 * 
	 * @param path File path relative to the include root
	 * @return Indication of success
	 * @throws XMLStreamException
	 */
	private boolean includeFileContents(String path) throws XMLStreamException
	{
		try
		{
			// Each file is run through its own insert filter that writes into this filter's
			// writer, so its children appear in place of the PI.
			String xml = IOUtils.getInputStreamContents(getInputStream( path )).toString();
			
			SkeletonXmlInsertFilter filter = new SkeletonXmlInsertFilter(xml, writer);
			filter.setRootPathForIncludes(includeRootPath);
			filter.setInputStreamRetriever(inputStreamRetriever);
			filter.process();
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException must be caught before IOException because it is a subclass.
			e.printStackTrace();
			return false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Lookup order is the retriever if set, then the file under includeRootPath, otherwise null.
	 * An IOException also yields null.
	 */
	private InputStream getInputStream( String pathRelativeToIncludeRoot )
	{
		try
		{
			if( null != inputStreamRetriever )
			{
				return inputStreamRetriever.getInputStreamFromResource(pathRelativeToIncludeRoot);
			}
			else if( null == includeRootPath )
			{
				return null;
			}
			else
			{
				return new FileInputStream( new File(includeRootPath, pathRelativeToIncludeRoot));
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	protected void resolveBrandingPI() throws XMLStreamException
	{
		// The default tokenizer splits on whitespace. Exactly five words are required, and the
		// first must be exactly "source" or "compiled".
		StringTokenizer st = new StringTokenizer(data);

		// data format:    part-(source|compiled) comment-type component year1 year2
		if (st.countTokens() != 5) {
			warnUnhandledPI();
			return;
		}
		
		String brandingHeaderType = st.nextToken();
		String commentType = st.nextToken();
		String componentName = st.nextToken();
		String year1 = st.nextToken();
		String year2 = st.nextToken();
		
		if( brandingHeaderType .equals("source"))
		{
			emitBrandingForSource( commentType, componentName, year1, year2 );
		}
		else if( brandingHeaderType .equals("compiled"))
		{
			emitBrandingForCompiled( commentType, componentName, year1, year2 );
		}
		else
		{
			warnUnhandledPI();
			return;
		}
	}
	
	private void emitBrandingForSource( String commentType, String componentName, String year1, String year2 ) throws XMLStreamException
	{
		// Only the css comment type is handled for source headers.
		if( false == commentType .equals("css"))
		{
			warnUnhandledPI();
			return;
		}
		
		writer.writeCharacters("\n" + "/********************************");
		writer.writeCharacters("\n" + "*  Licensed Materials - Property of IBM");
		writer.writeCharacters("\n" + "*  ");
		// Component name and years are inserted as given, without validation.
		writer.writeCharacters(String.format("\n" + "*  IBM Norbevia Products: %s", componentName));
		writer.writeCharacters("\n" + "*  ");
		writer.writeCharacters(String.format("\n" + "*  (C) Copyright IBM Corp. %s, %s", year1, year2));
		writer.writeCharacters("\n" + "*  ");
		writer.writeCharacters("\n" + "*  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.");
		writer.writeCharacters("\n" + "********************************/");
		writer.writeCharacters("\n");
	}
	
	private void emitBrandingForCompiled( String commentType, String componentName, String year1, String year2 ) throws XMLStreamException
	{	
		// This sort of output is not supported, but it is recognized, so a warning is emitted.
		warnUnhandledPI();
		return;
	}
	
	/**
	 * Used only when no input stream retriever is set.
	 */
	public void setRootPathForIncludes( String fullPath )
	{
		this.includeRootPath = fullPath;
	}
	
	/**
	 * If set, use this object to retrieve file contents, instead of getting file contents directly.
	 * @param inputStreamRetriever
	 */
	public void setInputStreamRetriever( IInputStreamRetriever inputStreamRetriever) {
		// Takes precedence over the include root path.
		this.inputStreamRetriever  = inputStreamRetriever;
	}

}
