package com.norbevia.portal.xml.stream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

// This abstract class is intended to be used for filters detecting
// specific processing instructions, and replacing them with
// corresponding XML content.
// To do so, derive from it and implement the resolveProcessingInstruction()
// method, that would be called every time a processing instruction
// event appears. That implementation would be responsible for producing
// the appropriate XML output.
//
public abstract class XmlPIFilter extends XmlCopyFilter {

	public XmlPIFilter(String xml) throws XMLStreamException {
		super(xml);
	}

	protected String target = null;
	protected String data = null;

	@Override
	public void handleProcessingInstruction(XMLStreamReader reader) {
		// Stored before resolveProcessingInstruction runs, since it reads them. The instruction
		// itself is not copied unless the subclass writes it.
		target = reader.getPITarget();
		data = reader.getPIData();

		try {
			resolveProcessingInstruction();
		} catch (XMLStreamException e) {
			isError = true;
			e.printStackTrace();
		}
	}

	abstract protected void resolveProcessingInstruction() throws XMLStreamException;

	/**
	 * Writes a newline, a warning comment naming the target, then the instruction unchanged, so
	 * unhandled instructions still appear in the output.
	 */
	protected void warnUnhandledPI () throws XMLStreamException {
		writer.writeCharacters("\n");
		writer.writeComment(String.format(
				" WARNING: unhandled processing instruction: %s ", target));

		// Re-emit the instruction
		writer.writeProcessingInstruction(target, data);
	}
}
