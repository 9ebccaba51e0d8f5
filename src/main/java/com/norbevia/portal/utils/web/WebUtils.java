package com.norbevia.portal.utils.web;

public class WebUtils
{
	/**
	 * The purpose of this convenience method is to get the absolute uri of a
	 * relative uri, given a reference uri.  It returns an absolute uri
	 * that uses the server information from the reference uri.
	 * This is useful when needing to fix up the paths of dynamic content
	 * and you need to know the absolute uri to use.
	 */
	static public String getAbsoluteURI(String uri, String referenceUri)
	{
		// Any uri beginning with "http" (including "https") is returned unchanged, as is every uri
		// when referenceUri is null.
		if (!uri.startsWith("http") && (referenceUri != null))
		{
			if (uri.startsWith(".."))
			{
				// Resource is in a parent directory; resolve against the reference's folder
				int lastSegment = referenceUri.lastIndexOf('/');
				if(lastSegment != -1)
				{
					uri = referenceUri.substring(0, lastSegment+1) + uri;
				}
			}
			else
			{
				// Prefix with the scheme and host of the reference uri
				int serverPos = referenceUri.indexOf("//");
				
				int serverEnd = -1;
				
				if (serverPos != -1)
				{
					serverEnd = referenceUri.indexOf("/", serverPos+2);
				}
				
				if (serverEnd != -1)
				{
					uri = referenceUri.substring(0, serverEnd) + (uri.startsWith("/") ? "" : "/") + uri;
				}
			}
		}
		
		return uri;
	}
	
	/**
	 * The purpose of this convenience method is to get the value of a pathInfo
	 * parameter written as /<name><sep><value>, up to the next '/'.
	 */
	static public String getPathInfoParameter(String pathInfo, String name, char sep)
	{
		// Example: pathInfo "/a/id=5/b", name "id", sep '=' gives "5". Only the first occurrence
		// counts; the result is null when the marker is absent.
		String marker = '/' + name + sep;
		int index = pathInfo.indexOf(marker);
		String value = null;

		if (index != -1)
		{
			value = pathInfo.substring(index + marker.length());
			index = value.indexOf('/');
			if (index != -1)
			{
				value = value.substring(0, index);
			}
		}
		
		return value;
	}
}
