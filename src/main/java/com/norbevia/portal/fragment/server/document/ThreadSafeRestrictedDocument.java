/*
 * Wraps a DashboardDocument so that each call runs in a method synchronized on this wrapper and is
 * delegated to the wrapped document. Only calls made through this wrapper are serialized against
 * each other.
 */
package com.norbevia.portal.fragment.server.document;

import com.norbevia.portal.fragment.meta.ScriptLibrary;
import com.norbevia.portal.fragment.meta.StyleLink;
import com.norbevia.portal.fragment.server.FragmentTransients;
import com.norbevia.portal.utils.Parameters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ThreadSafeRestrictedDocument provides a thread-safe version
 * of DashboardDocument.
 */
public final class ThreadSafeRestrictedDocument implements IRestrictedDocument{

	private DashboardDocument document;
	
	public ThreadSafeRestrictedDocument(DashboardDocument document)	{
		
		this.document = document;
	}	
	
	public synchronized String getUniqueID() {
		return document.getUniqueID();
	}

	public synchronized int getBufferForFragID(String fragID) {				
		return document.getBufferForFragID(fragID);
	}

	public synchronized String getFragIDForSubfragmentID(String subfragmentID) {
		return document.getFragIDForSubfragmentID(subfragmentID);
	}

	public synchronized void addLibrary(ScriptLibrary library) {
		document.addLibrary(library);
	}
	/** 
	 * Insert a library at the given index among the document's libraries
	 */
	public synchronized void insertLibrary(ScriptLibrary library, int index) {
		document.insertLibrary(library, index);
	}
	
	/**
	 * Copies the libraries into a new list while holding the lock, so the caller iterates a
	 * snapshot after the lock is released. Removing through the returned iterator leaves the
	 * document unchanged.
	 */
	public synchronized Iterator getLibraries() {
		// make a copy of the list
		Iterator it = document.getLibraries();
		List copy = new ArrayList();
		while (it.hasNext()) {
			copy.add(it.next());
		}
		
		return copy.iterator();
	}

	public synchronized void addStyleLink(StyleLink styleLink) {
		document.addStyleLink(styleLink);
	}
	
	/**
	 * Same snapshot approach as getLibraries, applied to style links.
	 */
	public synchronized Iterator getStyleLinks() {
		// make a copy of the list
		Iterator it = document.getStyleLinks();
		List copy = new ArrayList();
		while (it.hasNext()) {
			copy.add(it.next());
		}
		return copy.iterator();

	}

	public synchronized boolean includeControllerCode() {
		return document.includeControllerCode();
	}

	/**
	 * Returns the runtime class of the wrapped document, not of this wrapper.
	 */
	public synchronized Class getDocumentClass() {
		return document.getClass();
	}

	public synchronized IRestrictedDocument getParent() {
		return document.getParent();
	}

	public synchronized FragmentTransients getRequestGlobalTransients() {
		return document.getRequestGlobalTransients();
	}

	/**
	 * Returns null when the document has no Parameters object.
	 */
	public synchronized String getParameter(String name) {
		String value = null;
		Parameters params = document.getParameters();
		if (params != null) {
			value = params.getValue(name);
		}
		return value;
	}

	public synchronized int getFragmentStateIdentifier() {
		return document.getFragmentStateIdentifier();
	}

}
