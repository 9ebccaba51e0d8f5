package com.norbevia.portal.fragment.server.document;

import com.norbevia.portal.fragment.meta.ScriptLibrary;
import com.norbevia.portal.fragment.meta.StyleLink;
import com.norbevia.portal.fragment.server.FragmentTransients;

import java.util.Iterator;

/**
 * An interface that restricts the access a Dashboard document has to own its parent
 * 
 */
public interface IRestrictedDocument {
	
	/*
	 * Returns the unique ID of the document
	 */
  public abstract String getUniqueID();

  /*
   * Gets the buffer for the provided Element ID
   */
  public abstract int getBufferForFragID(String fragID);

  /*
   * Transforms the provided sub fragment ID, into its parent id's Unique ID, and then
   * transforms that parent ID into its parent's ID and so on until the original parent Unique ID is returned.
   */
  public abstract String getFragIDForSubfragmentID(String subfragmentID);

  /*
   * Adds a Library to the Library list
   */
  public abstract void addLibrary(ScriptLibrary library);

  /*
   * Inserts a Library to the provided loction in the Library list
   */
  public abstract void insertLibrary(ScriptLibrary library, int index);
  
  /*
   * Gets an Iterator of the libraries added to the desendants and the document itself
   */
  public abstract Iterator getLibraries();

  /*
   * Adds a StyleLink to the stylesheet list
   */
  public abstract void addStyleLink(StyleLink styleLink);

  /*
   * Gets an Iterator of the stylesheets added to the desendants and the document itself
   */
  public abstract Iterator getStyleLinks();

  /*
   * Whether the contoller code should be include. This is to ensure the controller code is included in the
   * right location when createing HTML
   */
  public abstract boolean includeControllerCode();

  /*
   * The class of the document
   */
  public abstract Class getDocumentClass();

  /**
   * Returns the parent of the document.
   */
  public abstract IRestrictedDocument getParent();

  /**
   * Returns the transients that belong to the current request.
   * 
   * @return The current transients, or null if none exist.
   */
  public abstract FragmentTransients getRequestGlobalTransients();

  /**
   * Returns a parameter that was passed in to the document.
   * 
   * @param key The key of the parameter.
   * @return The parameter, or null if none exist with the specified key.
   */
  public abstract String getParameter(String key);

  /**
   *  Returns the current state of the restricted document
   */
  public abstract int getFragmentStateIdentifier();

}
