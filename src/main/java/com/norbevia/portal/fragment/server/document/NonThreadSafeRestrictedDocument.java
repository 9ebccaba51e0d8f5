/*
 * Forwards every IRestrictedDocument call to one wrapped DashboardDocument, with no locking of its
 * own. PageDocument builds this wrapper when it has no request executor, so child documents are
 * created and written on the same thread, and hands it to those children as their parent. Most
 * methods return the wrapped document's answer unchanged; getParameter instead looks the key up in
 * the document's Parameters.
 */
package com.norbevia.portal.fragment.server.document;

import com.norbevia.portal.fragment.meta.ScriptLibrary;
import com.norbevia.portal.fragment.meta.StyleLink;
import com.norbevia.portal.fragment.server.FragmentTransients;
import com.norbevia.portal.utils.Parameters;

import java.util.Iterator;

public class NonThreadSafeRestrictedDocument implements IRestrictedDocument {

	/**
	 * The wrapped document, set once in the constructor; every method dereferences it, so a null
	 * here makes each call throw NullPointerException.
	 */
	private DashboardDocument document;


	public NonThreadSafeRestrictedDocument(DashboardDocument document) {
		this.document = document;
	}
	/* (non-Javadoc)
	 * @see com.norbevia.portal.fragment.server.document.IRestrictedDocument#getUniqueID()
	 */
	public String getUniqueID()
	{
		return this.document.getUniqueID(); 
	}

	/* (non-Javadoc)
	 * @see com.norbevia.portal.fragment.server.document.IRestrictedDocument#getBufferForFragID(java.lang.String)
	 */
	public int getBufferForFragID(String fragID)
	{
		return this.document.getBufferForFragID(fragID);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.portal.fragment.server.document.IRestrictedDocument#getFragIDForSubfragmentID(java.lang.String)
	 */
	public String getFragIDForSubfragmentID(String subfragmentID)
	{
		return this.document.getFragIDForSubfragmentID(subfragmentID);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.portal.fragment.server.document.IRestrictedDocument#addLibrary(com.norbevia.portal.fragment.meta.ScriptLibrary)
	 */
	public void addLibrary(ScriptLibrary library){
		this.document.addLibrary(library);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.portal.fragment.server.document.IRestrictedDocument#insertLibrary(com.norbevia.portal.fragment.meta.ScriptLibrary, int)
	 */
	public void insertLibrary(ScriptLibrary library, int index){
		this.document.insertLibrary(library, index);		
	}

	/* (non-Javadoc)
	 * @see com.norbevia.portal.fragment.server.document.IRestrictedDocument#getLibraries()
	 */
	public Iterator getLibraries(){
		return this.document.getLibraries();		
	}

	/* (non-Javadoc)
	 * @see com.norbevia.portal.fragment.server.document.IRestrictedDocument#addStyleLink(com.norbevia.portal.fragment.meta.StyleLink)
	 */
	public void addStyleLink(StyleLink css){
		this.document.addStyleLink(css);		
	}

	/* (non-Javadoc)
	 * @see com.norbevia.portal.fragment.server.document.IRestrictedDocument#getStyleLinks()
	 */
	public Iterator getStyleLinks(){
		return this.document.getStyleLinks();
	}
	/* (non-Javadoc)
	 * @see com.norbevia.portal.fragment.server.document.IRestrictedDocument#includeControllerCode()
	 */
	public boolean includeControllerCode(){
		return this.document.includeControllerCode();
	}

	@SuppressWarnings("unchecked")
	public Class getDocumentClass(){
		// Gives the runtime class of the wrapped document (for example PageDocument), not this
		// wrapper's class.
		return this.document.getClass();
	}

	public IRestrictedDocument getParent() {
		return this.document.getParent();
	}

	public FragmentTransients getRequestGlobalTransients() {
		return this.document.getRequestGlobalTransients();
	}

	public String getParameter(String key) {
		String value = null;
		// The document may have no Parameters at all, so the lookup is guarded and the method
		// returns null in that case, the same as for a missing key.
		Parameters params = this.document.getParameters();
		if (params != null)
		{
			value = params.getValue(key);
		}
		return value;
	}

	public int getFragmentStateIdentifier()
	{
		return this.document.getFragmentStateIdentifier();
	}
}
