package com.norbevia.portal.service;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * Interface for retrieving resources from "other" input streams
 */
public interface IInputStreamRetriever {
	
	/**
	 * General purpose function for loading contents
	 * @param resourcePath path of the resource to load
	 * @return stream of the resource contents, or null if not found
	 * @throws IOException
	 */
	public InputStream getInputStreamFromResource(String resourcePath) throws IOException;
}
