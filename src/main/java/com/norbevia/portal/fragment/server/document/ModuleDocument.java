package com.norbevia.portal.fragment.server.document;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.meta.Info;
import com.norbevia.portal.fragment.server.DashboardContext;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.utils.MultiBufferOutputStream;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.xml.stream.XMLTransactionalStreamWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A Module represents an xml based url referencing a file composed of HTML or Javascript, and has a unique ID, a set of
 * parameters.
 * 
 */
public class ModuleDocument extends DashboardDocument {

	protected ModuleDocument(DashboardContext context, XMLStreamReader reader, Environment env, String target, String id,
			IRestrictedDocument parent, Info info, Parameters customs, Parameters parameters, ServiceLogger logger) {
		super(reader, context, env, target, id, parent, info, customs, parameters, logger);
	}

	/**
	 * A module contributes nothing to the XML output.
	 */
	@Override
	public void writeXML(XMLTransactionalStreamWriter xsw) throws DashboardException, XMLStreamException {
		//Do nothing
	}

	/**
	 * Writes no HTML. It only marks that controller code is needed, which is read back through
	 * includeControllerCode().
	 */
	@Override
	public void writeHTML(MultiBufferOutputStream out, boolean xmlOnly, String embedingType) throws DashboardException,
			XMLStreamException {

		//The module controller code should be included
		includeControllerCode = true;
	}
}
