/*
 * Loads resources by path from a selectable root, picked by the int constants, either as a stream
 * or as a URL.
 */
package com.norbevia.portal.fragment;

import com.norbevia.portal.fragment.server.DashboardException;

import java.io.InputStream;
import java.net.URL;

public interface ResourceLoader {
	final int SYSTEM = 0;
	final int APPLICATION = 1;
	final int CLASSLOADER = 2;
	final int WEBINFLOADER = 3;
	
	public InputStream getResourceAsStream(int loadMethod, String path);
	
	public URL getResource(int loadMethod, String path) throws DashboardException;

}
