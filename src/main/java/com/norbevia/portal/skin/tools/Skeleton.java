package com.norbevia.portal.skin.tools;

import com.norbevia.portal.utils.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * This is wrapper for a 'skeleton' XML document that serves as a template for real skin configuration/spec.
 * Skeleton XML docs are XML documents that may contain Processing Instructions (pi), which are used to indicate
 * instructions for dynamic content that is to be included in the skeleton. We use SkeletonXmlPIFilter to process
 * PIs in the skeleton prior to parsing the skeleton as parameterized XML.
 */
public class Skeleton
{
	/**
	 * The contents of the skeleton XML document. This content may not yet be pre-processed for PIs.
	 */
	private String xml = null;
	
	/**
	 * Leaves the XML null, so getXML returns null.
	 */
	public Skeleton()
	{
	}

	public Skeleton(String xml)
	{
		this.xml = xml;
	}
	
	/**
	 * The whole file is read into memory here. Later changes to the file are not seen.
	 */
	public Skeleton(File file) throws FileNotFoundException, IOException
	{
		this.xml = IOUtils.getFileContents(file).toString();
	}
	
	/**
	 * The stream's contents are read once, at construction.
	 */
	public Skeleton(InputStream inputStream) throws IOException
	{
		this.xml = IOUtils.getInputStreamContents(inputStream).toString();
	}	
	
	public Skeleton(Reader reader) throws IOException
	{
		this.xml = IOUtils.getReaderContents(reader).toString();
	}	
	
	public String getXML()
	{
		// Returns the content as given, with processing instructions not yet resolved.
		return this.xml;
	}

}
