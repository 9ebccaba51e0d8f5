/*
 * Writes a link to another page as a fragmentReference with href /pagelet/<id>, using the
 * permissions text readItem captured. When write, read or traverse is missing from that text, the
 * href adds frag-headerPageEdit=false, which Page.write reads to keep page editing off.
 */
package com.norbevia.portal.fragment.server.pipeline.helper;

import com.norbevia.portal.xml.pipeline.PipelineContext;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class PageReference extends BaseFragmentObject {

	private String permissions;

	public PageReference(PipelineContext currentContext) {
		super(currentContext);
	}

	/**
	 * Substring checks as in Page; a null permissions value fails all three.
	 */
	boolean hasReadAccess() {
		return permissions != null && permissions.indexOf("read") != -1; //$NON-NLS-1$
	}

	boolean hasWriteAccess() {
		return permissions != null && permissions.indexOf("write") != -1; //$NON-NLS-1$
	}

	boolean hasTraverseAccess() {
		return permissions != null && permissions.indexOf("traverse") != -1; //$NON-NLS-1$
	}

	protected boolean readItem(XMLStreamReader xsr, String localName) throws XMLStreamException {
		if ("permissions".equals(localName)) { //$NON-NLS-1$
			permissions = CMParseUtils.readCMValue(xsr, "item"); //$NON-NLS-1$
			return true;
		}
		return false;
	}

	String getId() {
		return this.id;
	}

	void setId(String id) {
		this.id = id;
	}

	void setName(String name) {
		this.name = name;
	}
	
	public void write(XMLStreamWriter xsw) throws XMLStreamException {
		xsw.writeStartElement("fragmentReference"); //$NON-NLS-1$
		StringBuffer href = new StringBuffer();
		href.append("/pagelet"); //$NON-NLS-1$
		href.append('/').append(this.id);
		// E.g. id abc without write access gives /pagelet/abc?frag-headerPageEdit=false; with all
		// three rights the href is just /pagelet/abc.
		if (!hasWriteAccess() || !hasReadAccess() || !hasTraverseAccess()) {
			href.append('?').append("frag-headerPageEdit").append("=false"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		xsw.writeAttribute("href", href.toString()); //$NON-NLS-1$
		xsw.writeEndElement();
	}
}
