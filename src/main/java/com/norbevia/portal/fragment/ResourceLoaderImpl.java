/*
 * Resolves resource paths against one of four roots and loads them through the engine's context or
 * the class loader. Both lookup methods return null for a null path or one whose .. segments climb
 * above its start.
 */
package com.norbevia.portal.fragment;

import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.portal.fragment.server.DashboardException;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ResourceLoaderImpl implements ResourceLoader {
	private PogoEngine engine;
	private String webinfRoot;
	private String applicationName;
	
	public ResourceLoaderImpl(PogoEngine engine, String webinfRoot, String applicationName) {
		this.engine = engine;
		this.webinfRoot = webinfRoot;
		this.applicationName = applicationName;
	}	
	
	/**
	 * SYSTEM prefixes webinfRoot, APPLICATION adds /applications/<name> when a name is set,
	 * WEBINFLOADER prefixes /WEB-INF and CLASSLOADER keeps the path; an unknown method gives null.
	 */
	private String getResourcePath(int loadMethod, String path) {
		String resourcePath = null;
		switch(loadMethod) {
			case SYSTEM:
				resourcePath = webinfRoot + (path.startsWith("/") ? "" : "/") + path;
				break;
			case APPLICATION:
				resourcePath = webinfRoot;
				if(this.applicationName != null) {
					resourcePath += "/applications/" + applicationName;
				}
				resourcePath += (path.startsWith("/") ? "" : "/") + path;
				break;
			case CLASSLOADER:
				resourcePath = path;
				break;
			case WEBINFLOADER:
				resourcePath = "/WEB-INF" + (path.startsWith("/") ? "" : "/") + path;
				break;				
		}
		return resourcePath;
	}
	
	@Override
	public InputStream getResourceAsStream(int loadMethod, String path) {
		InputStream is = null;
		
		if(path != null && staysInsideBase(path)) {
			switch(loadMethod) {
				case CLASSLOADER:
					is = this.getClass().getClassLoader().getResourceAsStream(getResourcePath(loadMethod, path));
					break;
				default:
					is = engine.getContext().getResourceAsStream(getResourcePath(loadMethod, path));
					break;				
			}
		}
		return is;
	}
	
	@Override
	public URL getResource(int loadMethod, String path) throws DashboardException {
		if(path != null && staysInsideBase(path)) {		
			if(loadMethod == CLASSLOADER) {
				return this.getClass().getClassLoader().getResource(getResourcePath(loadMethod, path));
			}
			try {
				return engine.getContext().getResource(getResourcePath(loadMethod, path));
			} catch (MalformedURLException e) {
				throw new DashboardException("Failed to get resource, path="+path, e);
			}
		}
		return null;
	}	

	/**
	 * Splits on / or \, skips empty and . segments, and lets .. step back: "a/../b" passes, while
	 * "a/../../b" fails when depth reaches -1.
	 */
	private static boolean staysInsideBase(String path) {
		int depth = 0;
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				if (--depth < 0) {
					return false;
				}
			} else if (segment.length() > 0 && !".".equals(segment)) {
				depth++;
			}
		}
		return true;
	}
}
