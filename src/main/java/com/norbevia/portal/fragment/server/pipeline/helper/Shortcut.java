/*
 * Writes a shortcut as a fragment whose href joins the target's type, the shortcut's own id and
 * the target's store id, all captured from the target item by readItem.
 */
package com.norbevia.portal.fragment.server.pipeline.helper;

import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.xml.pipeline.PipelineContext;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Shortcut extends BaseFragmentObject {

	String targetType;
	String targetId;

	public Shortcut(PipelineContext currentContext) {
		super(currentContext);
	}

	public void setParameters(Parameters parameters) {
		this.parameters = parameters;
	}

	public void write(XMLStreamWriter xsw) throws XMLStreamException {
		writeFragmentStart(xsw);
		StringBuffer href = new StringBuffer();
		href.append("/shortcut/"); //$NON-NLS-1$
		// E.g. type report, id s1 and store id x9 give /shortcut/report/s1/x9. A missing type
		// becomes unknown, while a null targetId is appended as the text null.
		href.append(targetType != null ? targetType : "unknown"); //$NON-NLS-1$
		href.append('/');
		href.append(this.id);
		href.append('/');
		href.append(targetId);
		xsw.writeAttribute("href", href.toString()); //$NON-NLS-1$
		writeInfo(xsw);
		writeCustomProperties(xsw);
		writeFragmentEnd(xsw);
	}

	protected boolean readItem(XMLStreamReader xsr, String localName) throws XMLStreamException {
		if ("target".equals(localName)) {
			// Keeps only the part of the item's xsi:type after the first colon, e.g. cm:report
			// becomes report; a storeID child, when present, supplies targetId.
			if (StaxUtils.moveToChildElement("item", xsr)) {
				targetType = xsr.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "type"); //$NON-NLS-1$ //$NON-NLS-2$
				
				if (targetType != null) {							
					int index = targetType.indexOf(':');
					if (index != -1) {
						targetType = targetType.substring(index + 1);
					}
				}
				if (StaxUtils.moveToChildElement("storeID", xsr)) { //$NON-NLS-1$
					targetId = CMParseUtils.readCMValue(xsr, "value"); //$NON-NLS-1$
					StaxUtils.moveToEndElement("item", xsr); //$NON-NLS-1$
				}
				StaxUtils.moveToEndElement("target", xsr); //$NON-NLS-1$
			}
			// True is returned for any target element, whether or not it had an item child.
			return true;
		}
		return false;
	}
}
