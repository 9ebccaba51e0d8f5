package com.norbevia.portal.service;

import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.portal.common.logging.ServiceLoggerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Default implementation for retrieving input streams. Makes limited
 * assumptions about where the skin resources will be located, but allows
 * relative path lookups (assuming setReferenceResourcePath called).
 */
public class InputStreamRetriever implements IInputStreamRetriever {	
	// Lookup of the resources can happen immediately, or it can be
	// determined if relative path, and referenced against a supplied
	// reference resource-path.
	
	private ServiceLoggerImpl serviceLogger;
	private PogoEngine engine; // Context for getting resource-paths from the servlet-container
	private final String retrieverBasePath = "/WEB-INF/css"; // base location of the skin resources
	
	private String referenceResourcePath = null;
	/**
	 * Set the full resource-path for a "reference resource". Relative resources get
	 * looked up relative to the /WEB-INF/css resources location - unless we know of
	 * a separate resource we are looking relative to.
	 * @param pathName
	 */
	public void setReferenceResourcePath(String pathName) {
		if (null != pathName) {
			// Normalising separators here also lets the lastIndexOf("/") in
			// getInputStreamFromResource find the parent folder of a Windows-style path.
			referenceResourcePath = new String(pathName).replaceAll("[\\\\]", "/"); // ensure any windows-style \ become forward. this ensures that match of leading / works correctly	
		}
		else {
			referenceResourcePath = null;
		}
	}
	
	/**
	 * Constructor takes parameter to the PogoEngine needed for context for getting resources
	 * from servlet container.
	 * @param enginearg PogoEngine required for context of getting resource-paths and otherwise configuring
	 */
	public InputStreamRetriever(PogoEngine enginearg) {
		
		// 1. initialize the logging service
		serviceLogger = new ServiceLoggerImpl(InputStreamRetriever.class);
		
		this.engine = enginearg;
	}
	
	/**
	 * Main method for this class - retrieve the resources which relative - or full resource-path 
	 * identifiers - are passed in. Relative resource-path identifiers get resolved relative to 
	 * /WEB-INF/css directory.
	 */
	@Override
	public InputStream getInputStreamFromResource(String resourcePath) throws IOException {
		// If relative path provided, and a referenceResource is established, use that as basis
		String usePath = resourcePath;
		// Paths that start with "/" ignore the reference resource and resolve straight below the
		// base path.
		if (null != referenceResourcePath) {
			// Relative and reference-resource is established: "join" the path info parent of reference resource with relative path
			if (!usePath.startsWith("/")) {
				// The relative path replaces the last segment of the reference path. For example,
				// reference "skins/a/main.css" with "img/x.png" gives "skins/a/img/x.png".
				String referenceResourceParentPath = referenceResourcePath.substring(0, Math.max(0, referenceResourcePath.lastIndexOf("/")));
				usePath = referenceResourceParentPath + "/" + resourcePath;
			}
		}
		// Everything is finally placed below /WEB-INF/css. For example, "img/x.png" becomes
		// "/WEB-INF/css/img/x.png", and "/img/x.png" gets no second slash.
		URLConnection connection = null;
		// the path is resolved below the base path; add a separating / unless usePath already starts with one
		String currentResourcePath = retrieverBasePath + (usePath.startsWith("/") ? "" : "/") +  usePath; // hard-code to "css" /WEB-INF path
		// try to get a path on which to open a connection
		try {
			URL url = null;
			url = engine.getContext().getResource(currentResourcePath);
			
			if (url == null) {
				// A resource that isn't there gives null, as the interface documents, rather than
				// an exception.
				return null;
			}

			connection = url.openConnection();

			connection.connect();
		} catch (MalformedURLException e) {
			if (serviceLogger.isErrorEnabled()) {
				serviceLogger.error("Failed to get resource, path="
						+ currentResourcePath, e);
			}
			return null;
		} catch (Exception e) {
			// Any other failure while resolving or connecting is logged, and the caller gets the
			// same null as for a missing resource.
			if (serviceLogger.isErrorEnabled()) {
				serviceLogger.error("Error loading resource for path="
						+ currentResourcePath, e);
			}
			return null;
		}
		// An IOException from opening the stream is not caught here and reaches the caller.
		return connection.getInputStream();
	}
}
