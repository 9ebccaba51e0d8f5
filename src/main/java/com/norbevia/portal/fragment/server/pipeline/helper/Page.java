/*
 * Builds the XML for one stored page. readItem captures the page's permissions, layout text and
 * capability metadata. write then emits one of three things: a single fragment instance chosen by
 * the query parameter, an add-fragment reference, or a whole page element. For a whole page,
 * copyLayout parses the stored layout string and upgrades a pre-2.0 layout into 2.0 rows, columns
 * and fragments. On the way it fills in the title and instructions rich text and registers a
 * fragment instance for each unknown portlet, and the writers that run after it depend on that
 * state. LocalizedRichText holds per-language text plus styling for the title and the
 * instructions.
 */
package com.norbevia.portal.fragment.server.pipeline.helper;

import com.norbevia.portal.utils.capability.RequiredCapabilities;
import com.norbevia.portal.xml.pipeline.PipelineContext;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;
import com.ibm.cognos.i18n.util.Bidi;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Page extends BaseFragmentObject {
	
	/**
	 * Href of the fragment instance that shows the title and instructions; that instance's id
	 * "title" matches the refid written by writeTitleAndInstructionLayout.
	 */
	private final static String TITLE_INSTRUCTION_VIEWER_HREF = "/fragmentproducer/utilities/richtext-viewer"; //$NON-NLS-1$
	/**
	 * Namespace, prefix and local name of the xml:lang attribute, used both when reading value
	 * elements in LocalizedRichText.read and when writing them in writeValues.
	 */
	final static String XML_LANG_NAMESPACEURI = "http://www.w3.org/XML/1998/namespace"; //$NON-NLS-1$
	final static String XML_LANG_NAMESPACEPRFIX = "xml"; //$NON-NLS-1$
	final static String XML_LANG = "lang"; //$NON-NLS-1$
	
	/**
	 * Raw layout XML string from the layout item; null or empty makes copyLayout emit a default
	 * 2.0 layout instead.
	 */
	private String layout;
	/**
	 * Parsed from the metadata item; stays null when no metadata item was read, and is passed as
	 * is to env.hasCapabilities.
	 */
	private String requiredCapabilities = null;
	/**
	 * Title and instructions are set only by copyLayout, from title and instructions elements not
	 * marked hidden="true", so they are null until it has run.
	 */
	private LocalizedRichText title;
	private LocalizedRichText instructions;
	/**
	 * Permissions text from the permissions item; the has*Access checks search it for keywords by
	 * substring.
	 */
	private String permissions;
	/**
	 * Created on first add; keeps instances in add order and may hold several with the same name.
	 */
	private List fragmentInstances;	
	
	/**
	 * Set once copyLayout has written the banner row, so later content elements do not repeat it;
	 * as a field it stays set for later writes of the same Page.
	 */
	private boolean isBannerWritten = false;

	public Page(PipelineContext currentContext) {
		super(currentContext);
	}
	
	/**
	 * Appends the instance and points it back at this page; no check is made for an existing
	 * instance with the same name.
	 */
	public void addFragmentInstance(FragmentInstance instance) {
		if (fragmentInstances == null) {
			fragmentInstances = new ArrayList();
		}
		fragmentInstances.add(instance);
		instance.setPage(this);
	}
	
	/**
	 * Linear search by name that returns the first match, or null when nothing matches or no
	 * instance was ever added.
	 */
	private FragmentInstance getFragmentInstance(String name) {
		if (fragmentInstances != null) {
			for (Iterator it = fragmentInstances.iterator(); it.hasNext();) {
				FragmentInstance fi = (FragmentInstance) it.next();
				if (name.equals(fi.getName())) {
					return fi;
				}
			}
		}
		return null;
	}

	boolean hasCapabilities() {
		return env.hasCapabilities(requiredCapabilities);
	}

	/**
	 * Each access check is a substring test, so a permissions value such as "read traverse" grants
	 * read and traverse but not write; a null value grants nothing.
	 */
	boolean hasReadAccess() {
		return permissions != null && permissions.indexOf("read") != -1; //$NON-NLS-1$
	}

	boolean hasExecuteAccess() {
		return permissions != null && permissions.indexOf("execute") != -1; //$NON-NLS-1$
	}

	boolean hasWriteAccess() {
		return permissions != null && permissions.indexOf("write") != -1; //$NON-NLS-1$
	}

	boolean hasTraverseAccess() {
		return permissions != null && permissions.indexOf("traverse") != -1; //$NON-NLS-1$
	}

	/**
	 * Claims the three items this class knows and returns true after reading each; any other name
	 * returns false and is left unhandled here.
	 */
	protected boolean readItem(XMLStreamReader xsr, String localName) throws XMLStreamException {
		if ("permissions".equals(localName)) { //$NON-NLS-1$
			permissions = CMParseUtils.readCMValue(xsr, "item"); //$NON-NLS-1$
			return true;
		} else if ("layout".equals(localName)) { //$NON-NLS-1$
			layout = CMParseUtils.readCMValue(xsr, "value"); //$NON-NLS-1$
			return true;
		} else if ("metadata".equals(localName)) { //$NON-NLS-1$
			requiredCapabilities = RequiredCapabilities.parseRequiredCapabilities(CMParseUtils.readCMValue(xsr, "value")); //$NON-NLS-1$
			return true;
		}
		return false;
	}

	public void write(XMLStreamWriter xsw) throws XMLStreamException {
		// A query parameter selects one fragment instance by its id and writes only that. When no
		// instance matches, including when none exist, a permissions message fragment is written
		// instead of a page.
		String instanceFilter = parameters.getValue("query"); //$NON-NLS-1$
		if (instanceFilter != null) {
			if (fragmentInstances != null) {
				for (Iterator it = fragmentInstances.iterator(); it != null && it.hasNext();) {
					FragmentInstance instance = (FragmentInstance) it.next();
					if (instance.id.equals(instanceFilter)) {
						instance.write(xsw);
						return;
					}
				}
			}
			writeMessageFragment(null, "pf.fragment.cmprovider.fragment.insufficient.permissions", null, xsw); //$NON-NLS-1$
			return;
		}
		// An add parameter writes a bare fragment pointing at /cm/<addID>, e.g. add=abc gives href
		// /cm/abc, and does so only with execute access.
		String addID = parameters.getValue("add"); //$NON-NLS-1$
		if (addID != null) {
			if (!hasExecuteAccess()) {
				writeMessageFragment(null, "pf.fragment.cmprovider.fragment.insufficient.permissions", null, xsw); //$NON-NLS-1$
			} else {
				writeFragmentStart(xsw);
				StringBuffer href = new StringBuffer();
				href.append("/cm"); //$NON-NLS-1$
				href.append('/').append(addID);
				xsw.writeAttribute("href", href.toString()); //$NON-NLS-1$
				writeFragmentEnd(xsw);
			}
			return;
		}
		xsw.writeStartElement("page"); //$NON-NLS-1$
		writeInfo(xsw);
		// Full rendering needs execute access and the required capabilities. Otherwise the else
		// branch writes a layout holding just the banner row and a message row, plus the banner
		// and a permissions message fragment.
		if (hasExecuteAccess() && hasCapabilities()) {
			String pageEditParam = parameters.getValue("frag-headerPageEdit"); //$NON-NLS-1$
			// Page editing is shown only when frag-headerPageEdit does not switch it off and the
			// user has write, read and traverse access. A missing parameter counts as on, while
			// any value other than "true" (ignoring case) turns it off.
			if ((pageEditParam == null || Boolean.valueOf(pageEditParam).booleanValue()) && hasWriteAccess() && hasReadAccess() && hasTraverseAccess()) {
				showPageEdit = true;
			}
			// copyLayout must run before the calls below. It fills title and instructions for
			// writeTitleAndInstructionsFragment, and it adds instances for portlets that the
			// emptiness check and copyFragments then see.
			copyLayout(xsw);
			writeBannerFragment(xsw);
			writeTitleAndInstructionsFragment(xsw);
			if (fragmentInstances == null || fragmentInstances.size() == 0) {
				writeMessageFragment(xsw, "pf.fragment.cmprovider.page.empty"); //$NON-NLS-1$
			} else {
				copyFragments(xsw);
			}
		} else {
			xsw.writeStartElement("layout"); //$NON-NLS-1$
			writeBannerLayout(xsw);
			writeMessageLayoutRow(xsw);
			xsw.writeEndElement();
			writeBannerFragment(xsw);
			writeMessageFragment(xsw, "pf.fragment.cmprovider.page.insufficient.permissions"); //$NON-NLS-1$
		}
		xsw.writeEndElement();
	}

	/**
	 * Writes a row whose single fragment has refid "message", the same name
	 * writeMessageFragment(xsw, message) gives its fragment, with borders and caption off and
	 * editing disabled.
	 */
	private void writeMessageLayoutRow(XMLStreamWriter xsw) throws XMLStreamException {
		xsw.writeStartElement("row"); //$NON-NLS-1$
		xsw.writeStartElement("column"); //$NON-NLS-1$
		xsw.writeStartElement("fragment"); //$NON-NLS-1$
		xsw.writeAttribute("refid", "message"); //$NON-NLS-1$ //$NON-NLS-2$
		xsw.writeStartElement("layoutProperties"); //$NON-NLS-1$
		xsw.writeStartElement("param"); //$NON-NLS-1$
		xsw.writeAttribute("name", "borders"); //$NON-NLS-1$ //$NON-NLS-2$
		xsw.writeCharacters("false"); //$NON-NLS-1$
		xsw.writeEndElement();
		xsw.writeStartElement("param"); //$NON-NLS-1$
		xsw.writeAttribute("name", "caption"); //$NON-NLS-1$ //$NON-NLS-2$
		xsw.writeCharacters("false"); //$NON-NLS-1$
		xsw.writeEndElement();
		xsw.writeStartElement("param"); //$NON-NLS-1$
		xsw.writeAttribute("name", "noedit"); //$NON-NLS-1$//$NON-NLS-2$
		xsw.writeCharacters("true"); //$NON-NLS-1$
		xsw.writeEndElement();
		xsw.writeEndElement();
		xsw.writeEndElement();
		xsw.writeEndElement();
		xsw.writeEndElement();
	}

	private void writeMessageFragment(XMLStreamWriter xsw, String message) throws XMLStreamException {
		writeMessageFragment("message", message, null, xsw); //$NON-NLS-1$
	}

	/**
	 * Writes every instance in list order, including those that copyLayout created for portlets
	 * with no matching instance.
	 */
	private void copyFragments(XMLStreamWriter xsw) throws XMLStreamException {
		if (fragmentInstances != null) {
			for (Iterator it = fragmentInstances.iterator(); it != null && it.hasNext();) {
				FragmentInstance instance = (FragmentInstance) it.next();
				instance.write(xsw);
			}
		}
	}

	/**
	 * Converts the stored layout into a 2.0 layout element inside the page element the caller
	 * opened. level counts the element depth inside the layout as start and end tags pass.
	 */
	protected void copyLayout(XMLStreamWriter xsw) throws XMLStreamException {
		if (layout != null && layout.length() > 0) {
			XMLStreamReader reader = XMLStreamFactory.createXMLStreamReader(new StringReader(layout));
			int level = 0;
			String hideBorder = null;
			String hideTitleBars = null;
			String hideEditMode = null;
			String hideMargins = null;
			String hidePaddings = null;
			boolean hasRows = false;
			boolean rowAdded = false;
			boolean isTitleAndInstructionLayoutWritten = false;

			while (reader.hasNext()) {
				int event = reader.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					if ("layout".equals(reader.getLocalName())) { //$NON-NLS-1$
						String version = reader.getAttributeValue("", "version"); //$NON-NLS-1$ //$NON-NLS-2$
						// A missing version counts as 1.0, and a non-numeric one makes
						// Double.valueOf throw NumberFormatException. Below 2.0 (e.g. 1.5) the
						// layout is rewritten element by element; 2.0 or higher goes to
						// StaxUtils.copyCurrentElement and the method returns at once, skipping
						// the message row and closing tag at the end.
						double dVersion = version != null ? Double.valueOf(version).doubleValue() : 1.0;
						if (dVersion < 2.0) {
							xsw.writeStartElement("layout"); //$NON-NLS-1$
							xsw.writeAttribute("version", "2.0"); //$NON-NLS-1$ //$NON-NLS-2$
						} else {
							StaxUtils.copyCurrentElement(reader, xsw);
							return;
						}
					} else if ("layoutProperties".equals(reader.getLocalName())){ //$NON-NLS-1$
						// The layout's own layoutProperties pass through unchanged; continue skips
						// the depth increment at the end of the loop.
						StaxUtils.copyCurrentElement(reader, xsw);
						continue;
					}
					else {
						// The banner row is written just before the first converted child of the
						// layout, so it leads the rows.
						if (!this.isBannerWritten){
							writeBannerLayout(xsw);
							this.isBannerWritten=true;
						}
						if ("title".equals(reader.getLocalName())) { //$NON-NLS-1$
							String hidden = reader.getAttributeValue("", "hidden"); //$NON-NLS-1$ //$NON-NLS-2$
							// Only hidden="true" suppresses the title. read consumes the element
							// through its end tag, and the shared title row is written once, even
							// when both title and instructions have text.
							if (hidden == null || !hidden.equals("true")) { //$NON-NLS-1$
								title = new LocalizedRichText();
								title.read(reader);
								if (title.hasValues() && !isTitleAndInstructionLayoutWritten) {
									writeTitleAndInstructionLayout(xsw);
									isTitleAndInstructionLayoutWritten = true;
								}
							}
						} else if ("instructions".equals(reader.getLocalName())) { //$NON-NLS-1$
							String hidden = reader.getAttributeValue("", "hidden"); //$NON-NLS-1$ //$NON-NLS-2$
							if (hidden == null || !hidden.equals("true")) { //$NON-NLS-1$
								instructions = new LocalizedRichText();
								instructions.read(reader);
								if (instructions.hasValues() && !isTitleAndInstructionLayoutWritten) {
									writeTitleAndInstructionLayout(xsw);
									isTitleAndInstructionLayoutWritten = true;
								}
							}
						} else if ("portletOptions".equals(reader.getLocalName())) { //$NON-NLS-1$
							// These options are kept in locals and apply to every portlet that
							// follows in the layout, not only to one.
							hideBorder = reader.getAttributeValue("", "hideBorders"); //$NON-NLS-1$ //$NON-NLS-2$
							hideTitleBars = reader.getAttributeValue("", "hideTitleBars"); //$NON-NLS-1$ //$NON-NLS-2$
							hideEditMode = reader.getAttributeValue("", "hideEditMode"); //$NON-NLS-1$ //$NON-NLS-2$
							hideMargins = reader.getAttributeValue("", "hideMargins"); //$NON-NLS-1$ //$NON-NLS-2$
							hidePaddings = reader.getAttributeValue("", "hidePaddings"); //$NON-NLS-1$ //$NON-NLS-2$
						} else if ("row".equals(reader.getLocalName())) { //$NON-NLS-1$
							xsw.writeStartElement("row"); //$NON-NLS-1$
							hasRows = true;
						} else if ("column".equals(reader.getLocalName())) { //$NON-NLS-1$
							// Columns met before any row are wrapped in a single row opened here
							// and closed when the layout ends; later orphan columns share that
							// row.
							if (!hasRows && !rowAdded) { // 'wrap' orphaned columns in a row
								xsw.writeStartElement("row"); //$NON-NLS-1$
								rowAdded = true;
							}
							xsw.writeStartElement("column"); //$NON-NLS-1$
							String width = reader.getAttributeValue("", "width"); //$NON-NLS-1$ //$NON-NLS-2$
							if (width != null && width.length() > 0) {
								// Widths are stored as bare numbers and get a percent sign, e.g.
								// width="50" becomes 50%.
								xsw.writeAttribute("width", width + "%"); //$NON-NLS-1$ //$NON-NLS-2$
							}
						} else if ("portlet".equals(reader.getLocalName())) { //$NON-NLS-1$
							xsw.writeStartElement("fragment"); //$NON-NLS-1$
							String refid = reader.getAttributeValue("", "id"); //$NON-NLS-1$ //$NON-NLS-2$
							if (refid != null && refid.length() > 0) {
								xsw.writeAttribute("refid", refid); //$NON-NLS-1$
							}
							// A portlet without a matching instance gets a new one named by its
							// id, so copyFragments later lists it; canEdit of that instance
							// decides noedit.
							FragmentInstance instance = getFragmentInstance(refid);
							if (instance == null) {
								instance = new FragmentInstance(currentContext);
								instance.setName(refid);
								addFragmentInstance(instance);
							}
							boolean hasWrite = instance.canEdit();
							// turn the first version's portlet options into layoutProperties for 2.0
							xsw.writeStartElement("layoutProperties"); //$NON-NLS-1$

							// Hide options become show flags: hideBorders="true" gives borders
							// false and any other value gives true; caption, margins and paddings
							// follow the same rule.
							if (hideBorder != null) {
								xsw.writeStartElement("param"); //$NON-NLS-1$
								xsw.writeAttribute("name", "borders"); //$NON-NLS-1$ //$NON-NLS-2$
								xsw.writeCharacters("true".equals(hideBorder) ? "false" : "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								xsw.writeEndElement();
							}
							if (hideTitleBars != null) {
								xsw.writeStartElement("param"); //$NON-NLS-1$
								xsw.writeAttribute("name", "caption"); //$NON-NLS-1$ //$NON-NLS-2$
								xsw.writeCharacters("true".equals(hideTitleBars) ? "false" : "true"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
								xsw.writeEndElement();
							}
							// noedit is forced to true when the instance cannot be edited;
							// otherwise hideEditMode is written as is, without inverting, e.g.
							// hideEditMode="true" gives noedit true.
							if (hideEditMode != null || !hasWrite) {
								xsw.writeStartElement("param"); //$NON-NLS-1$
								xsw.writeAttribute("name", "noedit"); //$NON-NLS-1$ //$NON-NLS-2$
								if (!hasWrite) {
									xsw.writeCharacters("true"); //$NON-NLS-1$
								} else {
									xsw.writeCharacters(hideEditMode);
								}
								xsw.writeEndElement();
							}
							if (hideMargins != null) {
								xsw.writeStartElement("param"); //$NON-NLS-1$
								xsw.writeAttribute("name", "margins"); //$NON-NLS-1$ //$NON-NLS-2$
								xsw.writeCharacters("true".equals(hideMargins) ? "false" : "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								xsw.writeEndElement();
							}
							if (hidePaddings != null) {
								xsw.writeStartElement("param"); //$NON-NLS-1$
								xsw.writeAttribute("name", "paddings"); //$NON-NLS-1$ //$NON-NLS-2$
								xsw.writeCharacters("true".equals(hidePaddings) ? "false" : "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								xsw.writeEndElement();
							}
							// Closes layoutProperties; the fragment element stays open until the
							// portlet's end tag.
							xsw.writeEndElement();
						}
					}
					level++;
				} else if (event == XMLStreamConstants.END_ELEMENT) {
					level--;
					// Below zero, more end tags than start tags were seen; any wrapping row and
					// the layout are closed and the method returns. Of the other end tags, only
					// row, column and portlet opened an output element, so only they are echoed.
					if (level < 0) {
						if (rowAdded) {
							xsw.writeEndElement();
						}
						xsw.writeEndElement();
						return;
					} else if ("column".equals(reader.getLocalName()) || "portlet".equals(reader.getLocalName()) || "row".equals(reader.getLocalName())) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						xsw.writeEndElement();
					}
				}
			}
			// Closes the row that wrapped orphan columns, before the layout end written below.
			if (rowAdded) {
				xsw.writeEndElement();
			}
		} else {
			// create a default layout
			xsw.writeStartElement("layout"); //$NON-NLS-1$
			xsw.writeAttribute("version", "2.0"); //$NON-NLS-1$ //$NON-NLS-2$
			// The default layout gets only the banner row; isBannerWritten is not set on this
			// path.
			writeBannerLayout(xsw);
		}

		// When no fragment instances exist even after the portlets registered above, a message row
		// gives the empty-page message fragment written by write its place.
		if (fragmentInstances == null || fragmentInstances.size() == 0) {
			writeMessageLayoutRow(xsw);
		}

		xsw.writeEndElement();
	}

	/**
	 * Writes one full-width row whose fragment has refid "title", the id used by
	 * writeTitleAndInstructionsFragment, with caption and borders off.
	 */
	private void writeTitleAndInstructionLayout(XMLStreamWriter xsw) throws XMLStreamException {
		xsw.writeStartElement("row"); //$NON-NLS-1$
		xsw.writeStartElement("column"); //$NON-NLS-1$
		xsw.writeAttribute("width", "100%");  //$NON-NLS-1$//$NON-NLS-2$
		xsw.writeStartElement("fragment"); //$NON-NLS-1$
		xsw.writeAttribute("refid", "title"); //$NON-NLS-1$ //$NON-NLS-2$
		xsw.writeStartElement("layoutProperties"); //$NON-NLS-1$
		xsw.writeStartElement("param"); //$NON-NLS-1$
		xsw.writeAttribute("name", "caption"); //$NON-NLS-1$ //$NON-NLS-2$
		xsw.writeCharacters("false"); //$NON-NLS-1$
		xsw.writeEndElement();
		xsw.writeStartElement("param"); //$NON-NLS-1$
		xsw.writeAttribute("name", "borders"); //$NON-NLS-1$ //$NON-NLS-2$
		xsw.writeCharacters("false"); //$NON-NLS-1$
		xsw.writeEndElement();
		xsw.writeEndElement();
		xsw.writeEndElement();
		xsw.writeEndElement();
		xsw.writeEndElement();
	}

	private void writeTitleAndInstructionsFragment(XMLStreamWriter xsw) throws XMLStreamException {
		// Nothing is written when neither part has text. Otherwise each non-null part is written,
		// even with an empty map: style1/text1 for the title and style2/text2 for the
		// instructions.
		if ((title == null || !title.hasValues()) && (instructions == null || !instructions.hasValues())) {
			return;
		}
		xsw.writeStartElement("fragmentInstance"); //$NON-NLS-1$
		xsw.writeAttribute("id", "title"); //$NON-NLS-1$ //$NON-NLS-2$
		xsw.writeAttribute("href", TITLE_INSTRUCTION_VIEWER_HREF); //$NON-NLS-1$
		xsw.writeStartElement("custom"); //$NON-NLS-1$

		if (title != null) {
			xsw.writeStartElement("param"); //$NON-NLS-1$
			xsw.writeAttribute("name", "style1"); //$NON-NLS-1$ //$NON-NLS-2$
			xsw.writeCharacters(title.getStyle());
			xsw.writeEndElement();
			xsw.writeStartElement("param"); //$NON-NLS-1$
			xsw.writeAttribute("name", "text1"); //$NON-NLS-1$ //$NON-NLS-2$
			title.writeValues(xsw);
			xsw.writeEndElement();
		}
		if (instructions != null) {
			xsw.writeStartElement("param"); //$NON-NLS-1$
			xsw.writeAttribute("name", "style2"); //$NON-NLS-1$ //$NON-NLS-2$
			xsw.writeCharacters(instructions.getStyle());
			xsw.writeEndElement();
			xsw.writeStartElement("param"); //$NON-NLS-1$
			xsw.writeAttribute("name", "text2"); //$NON-NLS-1$ //$NON-NLS-2$
			instructions.writeValues(xsw);
			xsw.writeEndElement();
		}

		xsw.writeEndElement();
		xsw.writeEndElement();
	}

	/**
	 * Title or instructions from the layout: values maps an xml:lang code to its text, and the
	 * other fields hold the styling attributes of the same element.
	 */
	class LocalizedRichText {
		Map values;
		boolean bold;
		boolean underline;
		boolean italic;
		String font;
		String size;
		String color;
		String align;
		
		boolean hasValues() {
			return values != null && values.size() > 0;
		}
		
		/**
		 * Builds inline CSS in a fixed order, skipping empty parts. E.g. font Arial, size 12pt and
		 * bold give font-family:Arial;font-size:12pt;font-weight:bold;, and no attributes give an
		 * empty string.
		 */
		String getStyle() {
			StringBuffer style = new StringBuffer();
        	if (font != null && font.length() > 0){
        		style.append("font-family:").append(font).append(";"); //$NON-NLS-1$ //$NON-NLS-2$
        	}
        	if (size != null && size.length() > 0){
        		style.append("font-size:").append(size).append(";"); //$NON-NLS-1$ //$NON-NLS-2$
        	}
        	if (color != null && color.length() > 0){
        		style.append("color:").append(color).append(";"); //$NON-NLS-1$ //$NON-NLS-2$
        	}
        	if (bold){
        		style.append("font-weight:bold;"); //$NON-NLS-1$
        	}
        	if (italic){
        		style.append("font-style:italic;"); //$NON-NLS-1$
        	}
        	if (underline){
        		style.append("text-decoration:underline;"); //$NON-NLS-1$
        	}
        	if (align != null && align.length() > 0){
        		style.append("text-align:").append(align).append(";"); //$NON-NLS-1$ //$NON-NLS-2$
        	}
        	return style.toString();
        }
		
		/**
		 * Bidi settings come from user preferences, defaulting to disabled, direction auto and
		 * locale en. The base direction is cut to the text after its last # and lower-cased, e.g.
		 * a value ending #RTL gives rtl.
		 */
		void writeValues(XMLStreamWriter xsw) throws XMLStreamException {
			String isBidiEnabled = "false";
			String textDirection = "auto";
			String productLocale = "en";
			if (currentContext.getEnv() != null) {
				if (currentContext.getEnv().getUserPreference("http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#biDirectionalFeaturesEnabled") != null) {
					isBidiEnabled = currentContext.getEnv().getUserPreference("http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#biDirectionalFeaturesEnabled");
				}
				if (currentContext.getEnv().getUserPreference("http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#baseTextDirection") != null) {
					textDirection = currentContext.getEnv().getUserPreference("http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#baseTextDirection");
					textDirection = textDirection.substring(textDirection.lastIndexOf("#") + 1).toLowerCase();
				}
				if (currentContext.getEnv().getProductLocale() != null) {
					productLocale = currentContext.getEnv().getProductLocale();
				}
			}
			if (values != null) {
				// HashMap order is unspecified, so languages come out in no set order. Text goes
				// through Bidi.enforceBTD only when the bidi preference is exactly "true".
				for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					xsw.writeStartElement("value"); //$NON-NLS-1$
					xsw.writeAttribute(XML_LANG_NAMESPACEPRFIX, XML_LANG_NAMESPACEURI, XML_LANG , (String) entry.getKey());
					if ("true".equals(isBidiEnabled)) {
						xsw.writeCharacters(Bidi.enforceBTD((String) entry.getValue(), textDirection, productLocale));
					} else {
						xsw.writeCharacters((String) entry.getValue());
					}
					xsw.writeEndElement();
				}
			}
		}
		
		/**
		 * Call with the reader on the element's start tag; the style comes from its attributes,
		 * and the reader ends on that element's end tag. Colour is read from the colour attribute,
		 * and bold, italic and underline are true only for "true" ignoring case.
		 */
		void read(XMLStreamReader reader) throws XMLStreamException {
			
			align = reader.getAttributeValue("", "align"); //$NON-NLS-1$ //$NON-NLS-2$
			font = reader.getAttributeValue("", "font"); //$NON-NLS-1$ //$NON-NLS-2$
			color = reader.getAttributeValue("", "colour"); //$NON-NLS-1$ //$NON-NLS-2$
			size = reader.getAttributeValue("", "size"); //$NON-NLS-1$//$NON-NLS-2$
			bold = Boolean.valueOf(reader.getAttributeValue("", "bold")).booleanValue(); //$NON-NLS-1$ //$NON-NLS-2$
			italic = Boolean.valueOf(reader.getAttributeValue("", "italic")).booleanValue(); //$NON-NLS-1$ //$NON-NLS-2$
			underline = Boolean.valueOf(reader.getAttributeValue("", "underline")).booleanValue(); //$NON-NLS-1$ //$NON-NLS-2$
			values = new HashMap();
			int level = 0;
			while (reader.hasNext()) {
				int event = reader.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					String localName = reader.getLocalName();
					if ("value".equals(localName)) { //$NON-NLS-1$
						// getElementText consumes through the value's end tag, so level never
						// counts that tag. Blank texts are dropped, and a repeated language keeps
						// the last text. E.g. <title><value xml:lang="en">Hi</value></title>
						// stores en→Hi and returns on the title end tag with level -1.
						String language = reader.getAttributeValue(XML_LANG_NAMESPACEURI,XML_LANG);
						String value = reader.getElementText();
						if (value.trim().length() > 0){
							values.put(language, value);
						}
					} else {
						level++;
					}
				} else if (event == XMLStreamConstants.END_ELEMENT) {
					level--;
					if (level < 0) {
						return;
					}
				}
			}
		}
	}

}
