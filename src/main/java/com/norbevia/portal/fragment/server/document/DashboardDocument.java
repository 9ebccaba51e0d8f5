package com.norbevia.portal.fragment.server.document;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.meta.Info;
import com.norbevia.portal.fragment.meta.Meta;
import com.norbevia.portal.fragment.meta.ScriptLibrary;
import com.norbevia.portal.fragment.meta.StyleLink;
import com.norbevia.portal.fragment.server.DashboardContext;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.fragment.server.FragmentTransients;
import com.norbevia.portal.fragment.server.rewriters.IDashboardURLRewriter;
import com.norbevia.portal.fragment.server.rewriters.URLRewriteException;
import com.norbevia.portal.fragment.server.rewriters.URLRewriter;
import com.norbevia.portal.fragment.validation.Validator;
import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.utils.MultiBufferOutputStream;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;
import com.norbevia.portal.xml.stream.XMLTransactionalStreamWriter;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Base class for documents that have to generate html content
 */
public abstract class DashboardDocument {
	
	// The maximum number of fragments that we currently support in a nested document
	private static final int MAX_FRAGMENT_DEPTH = 20;
	
	/** The DashboardContext for the HttpServletRequest */
	protected DashboardContext context;

	/** The XML reader position at where this DashboardDocument was placed */
	protected XMLStreamReader reader;

	/** The fragment environment */
	protected Environment env;

	/** Fragment parameters */
	protected Parameters parameters;

	/** Fragment info block */
	protected Info info;

	/** Custom parameter block */
	protected Parameters customs;

	/** Transient parameter block */
	protected Parameters transients;

	/** Fragment ServiceLogger */
	protected ServiceLogger	logger;

	/** Fragment type string */
	protected String target;

	/** ID to use for this element */
	protected String id;

	/** Window state for the fragment. Null represents no change */
	protected String newWindowState;

	/** Mode for the fragment. Null represents no change */
	protected String newMode;

	/** State for the fragment. Null represents no change */
	protected String state;

	/**
	 * The title to set for this fragment if hosted by WSRP (or other lifecycle)
	 * that will use a preferred title if missing
	 */
	protected String preferredTitle;

	/** The parent document which this element is child of */
	protected IRestrictedDocument parent;

	/** Sub-document buffers in this document level */
	private Map buffers;

	/** Script libraries for this (or parent) document */
	private List libraries;

	/** Style links for this (or parent) document */
	private List styles;

	/** It is true if the controller code needs to be included */
	protected boolean includeControllerCode;

	/** The reference to the request global transient */
	private FragmentTransients requestGlobalTransients;
	
	protected IRestrictedDocument restrictedDocument;

	protected boolean isThrowInvalidCredentionFault = false;
			
	/**
	 * Base constructor for a DashboardDocument
	 * 
	 * @param reader
	 * @param context
	 * @param env
	 * @param target
	 * @param id
	 * @param parent
	 * @param info
	 * @param customs
	 * @param parameters
	 * @param logger
	 */
	protected DashboardDocument(XMLStreamReader reader, DashboardContext context, Environment env, String target, String id, IRestrictedDocument parent, Info info,
			Parameters customs, Parameters parameters, ServiceLogger logger) {
		this.context = context;
		this.reader = reader;
		this.env = env;
		this.target = target;
		this.parent = parent;
		this.info = info;
		this.customs = customs;
		this.parameters = parameters;
		this.state = null;
		// A null logger stays null, so logging code must check it.
		this.logger = logger != null ? logger.cloneForClass(DashboardDocument.class) : null;
		
		// Without an id, it is taken from the last path segment of the target with the query
		// removed. For example, "/a/b/view.html?x=1" gives "view.html", then "view_html". If both
		// id and target are null, id stays null.
		if( id == null ) {
			// Generate from target
			if (target != null) {
				String temp = target;
				int i = temp.indexOf('?');
				if (i >= 0)
					temp = temp.substring(0, i);
				i = temp.lastIndexOf('/');
				if (i >= 0)
					temp = temp.substring(i + 1);
				this.id = generateIdFromValue(temp);
			}
		}
		else {
			this.id = generateIdFromValue(id);
		}
	}

	/**
	 * Generates an XML-based id from the provided string
	 * @param value
	 * @return
	 */
	private String generateIdFromValue(String value) {
		// just to make sure it is a valid html id
		return value.replaceAll("[^0-9a-zA-Z]", "_");
	}
	
	/**
	 * XML wrap this HTMLFragment and write it to the provided Writer
	 * 
	 * @param xsw
	 * @throws DashboardException
	 * @throws XMLStreamException
	 */
	public abstract void writeXML(XMLTransactionalStreamWriter xsw) throws DashboardException, XMLStreamException;

	/**
	 * Write out the main part of this document.
	 * 
	 * @param out
	 * @param xmlOnly
	 * @param embedingType
	 * @throws DashboardException
	 * @throws XMLStreamException
	 */
	public abstract void writeHTML(MultiBufferOutputStream out, boolean xmlOnly, String embedingType) throws DashboardException, XMLStreamException;

	/**
	 * Basic write document syncing the current location of reader to target
	 * stream.
	 * 
	 * @param xsw
	 * @throws DashboardException
	 * @throws XMLStreamException
	 */
	public void writeDocument(XMLTransactionalStreamWriter xsw) throws DashboardException, XMLStreamException {
		StaxUtils.copyCurrentElement(reader, xsw);
	}

	/**
	 * Decode the customs parameter list that was passed to this element
	 * 
	 * @param customs
	 * @return
	 */
	public static Parameters decodeCustoms(String customs) {
		if( customs != null ) {
			String decodedValue = new String(EncodingUtils.base64decode(customs, true), Charset.forName("UTF-8"));
			// Decoded text that starts with "<param" yields null; only the non-XML form is parsed.
			if (!decodedValue.startsWith("<param")) {
				return Parameters.parse(decodedValue);
			}
		}
		return null;
	}

	/**
	 * Return the target for this script, signed as a producer reference
	 * if the target is a full URL.
	 */
	protected String getTarget() throws DashboardException {
		// A full URL is signed and URL-encoded, then returned as a "?frag-producer=" query instead
		// of the raw target.
		if (target.indexOf("://") != -1)
		{
			String signed = env.getValidationManager().staticSign(target);
			signed = EncodingUtils.urlencode(signed, "UTF-8", false);
			return "?frag-producer=" + signed;
		}
		else if ("/pagelet".equals(target) && env.getParameter("path") != null) {
			// Under the portlet target we need to append the path
			target += "?path=" + EncodingUtils.urlencode(env.getParameter("path"), "UTF-8", true);
		}
		return this.target;
	}

	/**
	 * @return the parent
	 */
	protected IRestrictedDocument getParent() {
		return parent;
	}
	
	/**
	 * @return the id
	 */
	protected String getID() {
		return id;
	}

	/**
	 * Return the fully unique ID of this element
	 * 
	 * @return
	 */
	protected String getUniqueID() {
		// Ids are joined with no separator: parent "p1" and child "f2" give "p1f2".
		String id = this.id;
		if (parent != null) {
			String parentID = parent.getUniqueID();
			if (parentID != null)
				id = parentID + id;
		}
		return id;
	}

	/**
	 * Return the buffer associated with this fragment (or something above it)
	 * 
	 * @param fragID
	 * @return
	 */
	protected int getBufferForFragID(String fragID) {
		// Only the nearest document that has a buffer map is consulted. A map at this level
		// without the id returns -1 without asking the parent. An Integer value is the buffer
		// index; a String value is an alias to another id whose Integer is used, one level deep.
		if (this.buffers == null && this.parent != null)
			return this.parent.getBufferForFragID(fragID);

		if (this.buffers != null) {
			Object obj = this.buffers.get(fragID);
			if (obj instanceof Integer) // direct buffer
				return ((Integer) obj).intValue();
			else if (obj instanceof String) { // map to actual buffer
				obj = this.buffers.get(obj);
				if (obj instanceof Integer)
					return ((Integer) obj).intValue();
			}
		}
		return -1;
	}

	/**
	 * Return the fragment ID to use for scripts when building this subfragment
	 * 
	 * @param subfragmentID
	 * @return
	 */
	protected String getFragIDForSubfragmentID(String subfragmentID) {
		if (this.buffers == null && this.parent != null)
			return this.parent.getFragIDForSubfragmentID(subfragmentID);

		if (this.buffers != null) {
			Object obj = this.buffers.get(subfragmentID);
			// A String entry names the fragment id to use for scripts; otherwise the subfragment
			// id itself is returned.
			if (obj instanceof String)
				return ((String) obj);
		}
		return subfragmentID;
	}

	/**
	 * Add the set of child buffer information.
	 * 
	 * @param map
	 */
	protected void addSubfragmentBuffers(Map map) {
		if (map == null)
			return;
		if (this.buffers == null)
			this.buffers = new HashMap();
		// Entries with an existing key replace the earlier mapping.
		this.buffers.putAll(map);
	}

	/**
	 * Add a script library to this parent element (delegating to parents as
	 * needed).
	 * 
	 * @param library
	 */
	protected final void addLibrary(ScriptLibrary library) {
		// Libraries and style links are kept only on the root document, and each one is added once
		// by equals.
		if (this.parent != null)
			this.parent.addLibrary(library);
		else {
			if (this.libraries == null)
				this.libraries = new ArrayList();
			if (!this.libraries.contains(library))
				addLibrarySplit(library);
		}
	}

	/**
	 * Add a script library to this parent element (delegating to parents as
	 * needed) in the specific location.
	 * 
	 * @param library
	 * @param index
	 */
	protected final void insertLibrary(ScriptLibrary library, int index) {
		if (this.parent != null)
			this.parent.insertLibrary(library, index);
		else {
			if (this.libraries == null)
				this.libraries = new ArrayList();
			// The library is only moved if it sits after the requested index. For example, in
			// [A,B,C], inserting C at 0 removes it from 2 and gives [C,A,B]. Inserting A at 2
			// leaves the list as is, since A already comes earlier. An absent library is inserted
			// at index.
			int pos = this.libraries.indexOf(library);

			// Normalize the library object so we don't have duplicates due to
			// type...
			Object obj;

			// If the position already has it, don't do anything because we have
			// normalized out
			if (pos > index) {
				obj = this.libraries.remove(pos);
			}
			else if (pos == -1) {
				obj = library;
			}
			else {
				obj = null;
			}

			if (obj != null)
				this.insertLibrarySplit(index, (ScriptLibrary) obj);
		}
	}
	
	/**
	 * Determine if the library referenced is to be a debug version.
	 * @param library
	 * @return
	 */
	private Boolean isDebug(ScriptLibrary library) {
		String libHref = library.getHref();
		String debugParam = this.env.getParameter("frag-debug");
		// Any value of "frag-debug" turns this on, but only for a library ending in "cps.core.js".
		return (debugParam != null) && libHref.endsWith("cps.core.js");
	}

	/**
	 * Add a library reference breaking it up into segments if needed for
	 * on-demand debug.
	 * @param library
	 */
	private void addLibrarySplit(ScriptLibrary library) {
		if (isDebug(library)) {
			String libHref = library.getHref();
			String libType = library.getType();
			ScriptLibrary fragments = new ScriptLibrary(libType, libHref.replace("cps.core.js", "fragments.js"));
			if (this.libraries.contains(fragments))
				return;
			// The core library is replaced by three separate scripts in this fixed order.
			this.libraries.add(fragments);
			this.libraries.add(new ScriptLibrary(libType, libHref.replace("cps.core.js", "uicommon.js")));
			this.libraries.add(new ScriptLibrary(libType, libHref.replace("cps.core.js", "layout.js")));
		}
		else
			this.libraries.add(library);
	}

	/**
	 * Insert a referenced library at the specified segment in breaking it up
	 * into segments if needed for on-demand debug.
	 * 
	 * @param index
	 * @param library
	 */
	private void insertLibrarySplit(int index, ScriptLibrary library) {
		// An index past the end appends instead of throwing; an index equal to the size still
		// inserts at the end.
		if (index > this.libraries.size())
			addLibrarySplit(library);
		else if (isDebug(library)) {
			String libHref = library.getHref();
			String libType = library.getType();
			if (this.libraries.contains(new ScriptLibrary(libType, libHref.replace("cps.core.js", "fragments.js"))))
				return;
			this.libraries.add(index, new ScriptLibrary(libType, libHref.replace("cps.core.js", "fragments.js")));
			this.libraries.add(index + 1, new ScriptLibrary(libType, libHref.replace("cps.core.js", "uicommon.js")));
			this.libraries.add(index + 2, new ScriptLibrary(libType, libHref.replace("cps.core.js", "layout.js")));
		}
		else
			this.libraries.add(index, library);
	}

	/**
	 * Return the iterator of libraries required
	 */
	public Iterator getLibraries() {
		if (this.parent != null)
			return this.parent.getLibraries();
		if (this.libraries != null)
			return this.libraries.iterator();
		return Collections.EMPTY_LIST.iterator();
	}

	/**
	 * Add a style sheet to include to this document.
	 * 
	 * @param css
	 */
	protected void addStyleLink(StyleLink css) {
		if (this.parent != null)
			this.parent.addStyleLink(css);
		else {
			if (this.styles == null)
				this.styles = new ArrayList();
			if (!this.styles.contains(css))
				this.styles.add(css);
		}
	}

	/**
	 * Return the iterator of stylesheets required
	 */
	public Iterator getStyleLinks() {
		if (this.parent != null)
			return this.parent.getStyleLinks();
		if (this.styles != null)
			return this.styles.iterator();
		return Collections.EMPTY_LIST.iterator();
	}
	
	/**
	 * Get the reference to the request global transients
	 * @return
	 */
	public FragmentTransients getRequestGlobalTransients() {
		return this.requestGlobalTransients;
	}
	
	/**
	 * Set the reference to the request global transients
	 * @param globalTransients
	 */
	public void setRequestGlobalTransients(FragmentTransients globalTransients) {
		this.requestGlobalTransients = globalTransients;
	}

	/**
	 * Update the transient parameter block
	 * 
	 * @param transients
	 */
	public void setTransients(Parameters transients) {
		this.transients = transients;
	}

	/**
	 * The reader must sit on the start of the customs element; the first next() moves past it.
	 * level counts open elements, including each param, so the END_ELEMENT that drops level below
	 * zero is the enclosing element's end and returns the result. Null is returned only if the
	 * document ends first.
	 */
	protected Parameters readCustomXML() throws XMLStreamException {
		Parameters customs = new Parameters();
		Parameters.NameValuePair param = null;

		ByteArrayOutputStream memoryXML = null;
		XMLStreamWriter xsw = null;
		StringBuffer buffer = null;

		int level = 0, event = reader.next();
		while (event != XMLStreamReader.END_DOCUMENT) {
			switch (event) {
				case XMLStreamReader.START_ELEMENT:
					if ("param".equals(reader.getLocalName())) {
						param = customs.add(reader.getAttributeValue("", "name"), (String) null);
						memoryXML = null;
						xsw = null;
						buffer = null;
					}
					else if (param != null) {
						// Copy anything inside the parameter that is not a param
						// back to a child stream
						if (xsw == null) {
							// Every nested element inside one param is copied into the same byte
							// stream, so several siblings end up concatenated in one value. Each
							// param start resets the stream, so nothing carries over between
							// params.
							memoryXML = new ByteArrayOutputStream(1024);
							xsw = XMLStreamFactory.createXMLStreamWriter(memoryXML);
						}
						else
							xsw = XMLStreamFactory.createXMLStreamWriter(memoryXML);

						StaxUtils.copyCurrentElement(reader, xsw);
						break;
					}
					// keep track of the level
					++level;
					break;

				case XMLStreamReader.CHARACTERS:
				case XMLStreamReader.CDATA:
					if (param != null) {
						if (buffer == null)
							buffer = new StringBuffer();
						buffer.append(reader.getText());
					}
					break;

				case XMLStreamReader.END_ELEMENT:
					if (--level < 0)
						return customs;

					if ("param".equals(reader.getLocalName())) {
						// Nested markup takes priority over any text captured in the same param. A
						// param with neither gets "" rather than null.
						if (memoryXML != null) {
							// Recognised a sub-document so name+".xml"
							param.setName(param.getName() + ".xml");
							param.setValue(EncodingUtils.base64encode(memoryXML.toByteArray(), true));
						}
						else if (buffer != null) {
							// Captured a simple string value
							param.setValue(buffer.toString());
						}
						else {
							// no value found...
							param.setValue("");
						}

						// no longer capturing
						param = null;
					}
					break;

				case XMLStreamReader.ENTITY_REFERENCE:
					break;
			}

			event = reader.next();
		}
		return null;
	}

	/**
	 * Write out the customs markup for a transient update response.
	 * 
	 * @param xsw
	 * @throws XMLStreamException
	 * @throws DashboardException
	 */
	protected void writeTransientXML(XMLTransactionalStreamWriter xsw) throws XMLStreamException, DashboardException {
		xsw.writeStartElement("transientUpdate");

		// All attributes of the current element are copied unchanged. getElementText then reads up
		// to its end tag, so the element may hold only text.
		int count = reader.getAttributeCount();
		for (int i = 0; i < count; ++i)
			xsw.writeAttribute(reader.getAttributeLocalName(i), reader.getAttributeValue(i));

		String name = reader.getAttributeValue("", "name");
		String value = reader.getElementText();
		xsw.writeCharacters(env.sign(target, name, value));

		xsw.writeEndElement();
	}

	/**
	 * Buffer indexes; -1 means none has been claimed.
	 */
	private int controllerScriptBuffer = -1;
	private int markupBuffer = -1;

	/**
	 * Delegate the primary markup rewriting to the helper class.
	 * 
	 * @param xsw
	 * @param markup
	 * @param rewriter
	 * @param handler
	 * @throws XMLStreamException
	 * @throws URLRewriteException
	 */
	protected void rewriteFragmentMarkup(XMLTransactionalStreamWriter xsw, char[] markup, URLRewriter rewriter, IDashboardURLRewriter handler, Meta meta) throws XMLStreamException, URLRewriteException, DashboardException {
		int previous = -1;

		// Return to the primary buffer used for this full substitution
		this.markupBuffer = getBufferForFragID(getID());
		
		// Force the current buffer to flush so that we don't write out
		// into things that should be buffered
		xsw.writeCharacters("");
		xsw.flush();

		// Use the existing buffer for this fragment, if one
		// already exists.
		if (this.markupBuffer != -1) {
			// Switch from the current one to this one so that we
			// can push all of the output into this for processing
			previous = xsw.getInternalBuffers().getActiveBuffer();
			xsw.getInternalBuffers().setActiveBuffer(this.markupBuffer);
		}
		else {
			// Otherwise create a new markup buffer for this one
			this.markupBuffer = xsw.getInternalBuffers().createBuffer(4096);
		}
		
		// Ensure we allocate a buffer for the scripts
		this.controllerScriptBuffer = this.markupBuffer;
		
		// Claim a buffer for the fragment content (rewritten urls?)
		this.markupBuffer = xsw.getInternalBuffers().createBuffer(4096);
		
		try {
			// Scripts gathered by an earlier rewrite with this handler are cleared so they are not
			// repeated here.
			handler.resetScripts();
			rewriter.rewrite(markup, 0, markup.length, xsw);
			
			if (handler.isAdditionalScripts()) {
				xsw.writeCharacters("<script type=\"text/javascript\">\n");
				xsw.writeCharacters(handler.getAdditionalScripts());
				xsw.writeCharacters("</script>\n");
			}
		}
		finally {
			// Return this buffer to the active one if we changed
			// it to create a sub fragment and the markup is already
			// pushed on top of it
			if (previous != -1) {
				xsw.flush();
				xsw.getInternalBuffers().setActiveBuffer(previous);
			}
			
			// The buffers for subfragments relative to this one are used by any method
			// writing scripts for this fragmen's content
			addSubfragmentBuffers(handler.getSubfragmentBuffers());
		}
	}

	/**
	 * Flush the controller scripts and move their resulting markup over to the
	 * last known location for the output.
	 * 
	 * @param xsw
	 * @param handler
	 * @throws DashboardException
	 * @throws XMLStreamException
	 */
	protected void flushControllerScripts(XMLTransactionalStreamWriter xsw, IDashboardURLRewriter handler, Meta meta) throws XMLStreamException, DashboardException {
		// Flush the controller scripts into the proper location
		if (this.controllerScriptBuffer != -1) {
			// controllerScriptBuffer is set only by rewriteFragmentMarkup and reset to -1 in the
			// finally block, so scripts are written at most once per rewrite; later calls do
			// nothing.
			int previous = xsw.getInternalBuffers().getActiveBuffer();

			try {
				// This write out should clear any not-yet-written markup out
				// of previous... avoids having to flush current because the
				// handler will not add any new fragment content
				xsw.writeCharacters("");
				xsw.flush();

				// Switch to the correct input/output buffer for the scripts
				xsw.getInternalBuffers().setActiveBuffer(this.controllerScriptBuffer);

				// Flush out all of the controller scripts
				handler.writeControllerScripts(xsw, getTarget(), getUniqueID(), info, meta, parameters, customs, transients, target, env, false, newWindowState, newMode, preferredTitle, state, this.includeControllerCode(), this.getRequestGlobalTransients());
			}
			catch (DashboardException e) {
				// This should not happen, but cleared the buffer anyways
				xsw.getInternalBuffers().discardBuffer(this.markupBuffer);

				// Ensure we don't return to something that is trying to be destroyed.
				if (previous == this.markupBuffer)
					previous = -1;

				throw e;
			}
			finally {
				// Ensure future calls to this shouldn't dump anything into this buffer
				this.controllerScriptBuffer = -1;

				// If there was a previous buffer, put the scripts on top of it
				if (previous != -1) {
					xsw.flush();
					xsw.getInternalBuffers().setActiveBuffer(previous);
				}
			}
		}
	}

	/**
	 * Write out a single fullscreen layout
	 * 
	 * @param xsw
	 */
	protected void writeSingleLayout(XMLStreamWriter xsw) throws XMLStreamException {
		// Writes <layout><row><column width="100%"><fragment refid="..."/></column></row></layout>
		// around this document's unique id.
		xsw.writeStartElement("layout");
		xsw.writeStartElement("row");
		xsw.writeStartElement("column");
		xsw.writeAttribute("width", "100%");
		xsw.writeStartElement("fragment");
		xsw.writeAttribute("refid", getUniqueID());
		xsw.writeEndElement();
		xsw.writeEndElement();
		xsw.writeEndElement();
		xsw.writeEndElement();
	}

	/**
	 * Encode a Parameters collection as a UTF-8 encoded, Base64 string block.
	 * 
	 * @param parameters
	 * @return
	 */
	public static String encodeCustoms(Parameters parameters) {
		if( parameters != null ) {
			try {
				// UTF-8 is always available in Java, so this exception is only wrapped to satisfy
				// the checked signature.
				return EncodingUtils.base64encode(parameters.toString().getBytes("UTF-8"), true);
			}
			catch (UnsupportedEncodingException e) {
				// Shouldn't happen...but in case it does
				throw new RuntimeException(e);
			}
		}
		return null;
	}

	/**
	 * Check whether the controller code needs to be included
	 * @return
	 */
	protected boolean includeControllerCode() {
		// A true flag on this document or any ancestor wins; false here defers to the parent.
		if(includeControllerCode) {
			return includeControllerCode;
		}
		else if(parent != null) {
			return parent.includeControllerCode();
		}
		else {
			return false;
		}
	}
	
	/**
	 * A flag that indicates whether the controller code needs to be included
	 */
	public void EnableIncludeControllerCode() {
		this.includeControllerCode=true;
	}
	
	/**
	 * The current state hash is compared with each ancestor's, so an equal hash counts as a
	 * circular reference even if the underlying states differ. The counter is tested before it is
	 * incremented, so the 22nd ancestor (counter 21 > 20) raises the depth error and up to 21
	 * ancestors are accepted.
	 */
	protected void checkRecursion() throws DashboardException {
		int stateIdentifier = getFragmentStateIdentifier();
		IRestrictedDocument parentDoc = getParent();
		
		int counter = 0;
		
		while (parentDoc != null) {
			int parentStateIdentifer = parentDoc.getFragmentStateIdentifier();
			if(parentStateIdentifer == stateIdentifier) {
				//Circular reference detected
				throw new DashboardException("pf.fragment.server.circularreference");
			}
			else if(counter > MAX_FRAGMENT_DEPTH) {
				//Max depth reached
				throw new DashboardException("pf.fragment.server.maxdepthreached", new String[]{String.valueOf(MAX_FRAGMENT_DEPTH)});
			}
			
			parentDoc = parentDoc.getParent();
			counter++;
		}
	}

	/**
	 * Build an internal state identifier string based on the contents of the target,
	 * parameters, and customs.
	 * 
	 * @return State identifier that should have unique text for different combinations of these inputs.
	 */
	protected int getFragmentStateIdentifier() {
		// The state string is the target, then "\n" and the parameters as URL-encoded name=value
		// pairs joined by '&', then "\n" and the customs text. For example, target "/x" with a=1
		// and b=2 gives "/x\na=1&b=2". "frag-id" is left out so the same fragment under another id
		// still matches; a null value contributes just "name=".
		StringBuffer fragmentState = new StringBuffer();
		
		fragmentState.append(this.target);
		
		// Encode these uniformly so that the identifier string (whose hashcode is
		// all that really matters) will be different even if the same parameters were given different times
		if (parameters != null) {
			fragmentState.append("\n");
			boolean more = false;
			for(Iterator it = parameters.iterator(); it.hasNext(); ) {
				Parameters.NameValuePair nvp = (Parameters.NameValuePair) it.next();
				
				// Skip the id parameter
				if ("frag-id".equals(nvp.getName())) {
					continue;
				}
				
				String[] values = nvp.getValues();
				
				for (int i = 0; i < values.length; i++) {
					if (more)
						fragmentState.append('&');
					fragmentState.append(nvp.getName()).append('=');
					if( values[i] != null ) {
						fragmentState.append(EncodingUtils.urlencode(values[i], "UTF-8", true));
					}
					more = true;
				}
			}
		}
		
		if (customs != null) {
			fragmentState.append( "\n" ).append( customs.toString() );
		}
		
		return fragmentState.toString().hashCode();
	}

	/**
	 * @return the parameters
	 */
	protected Parameters getParameters() {
		return parameters;
	}
	
	/**
	 * @return the info
	 */
	protected Info getInfo() {
		return info;
	}

	// Obtain the channel parameter info from customs block
	public static String getChannelFromCustoms(Parameters customs, Validator validator) throws DashboardException {
		// The lookup order is "channel", then "viewerChannel", then "commChannel" unless commType
		// is "global". A fallback value is also written back into customs as "channel". The result
		// is null when there is no validator or neither parameter is supported, and "" when
		// supported but nothing is found.
		String channel = null;

		if( validator != null ) {
			// need to check both channel and commChannel because sometimes we get set channel as channel and sometimes it's commChannel
			boolean isChannelSupported = validator.isParameter("channel") || validator.isParameter("commChannel");

			if (isChannelSupported) {
				if (customs != null) {
					// first look for newer channel
					channel = customs.getValue("channel");
					if (channel == null) {
						// if not found look for viewerChannel
						channel = customs.getValue("viewerChannel");
						if (channel == null) {
							// if not found, if commType not set to "global", check for commChannel
							if (!"global".equals(customs.getValue("commType"))) {
								channel = customs.getValue("commChannel");
							}
						}
						
						if( channel != null ) {
							// update the custom channel accordingly
							customs.add("channel", channel);
						}
					}
				}
				if (channel == null)
					channel = "";
			}
		}

		return channel;
	}
	
	/*
	 * Wrapper to update channel parameters based on presence of either channel or commChannel fields
	 */
	protected void updateChannel(Validator validator) throws DashboardException {
		String newChannel = getChannelFromCustoms(customs, validator);
		
		// Null leaves frag-channel unchanged, while "" sets it empty. parameters must be non-null
		// whenever a channel is returned.
		if (newChannel != null)
			parameters.setValue("frag-channel", newChannel);
	}

	/**
	 * Check if this document has any of the listed ancestor classes
	 * @param ancestors
	 * @return
	 */
	protected boolean hasAncestor(List ancestors) {
		
		boolean hasAncestor = false;
		IRestrictedDocument parentDoc = getParent();
		
		// The walk stops at the first ancestor whose document class is in the list.
		while (parentDoc != null && hasAncestor == false) {
			hasAncestor = ancestors.contains(parentDoc.getDocumentClass());
			parentDoc =parentDoc.getParent();
		}
		
		return hasAncestor;
	}

    protected IRestrictedDocument getRestrictedDocument() {
    	// Created on first use and cached, with no synchronization.
    	if (this.restrictedDocument == null)
    		this.restrictedDocument = new NonThreadSafeRestrictedDocument(this);
    	
    	return this.restrictedDocument;
    }
    
    /**
     * Interface to set the policy to throw invalid credential fault in the restricted document class
     * @param isThrowException
     */
    public void setThrowInvalidCredentionFault(boolean isThrowException) {
    	this.isThrowInvalidCredentionFault = isThrowException;
    }

}
