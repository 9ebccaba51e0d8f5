/*
 * Runs one document request for a RequestExecutor. It builds the document with the factory stored
 * in the environment under FragmentDocumentFactory and writes that document's XML as one
 * transaction on the given transactional writer. If writing fails, the partial output is rolled
 * back and an ErrorDocument for that throwable is written in its place.
 */
package com.norbevia.portal.fragment.server.document;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.meta.Info;
import com.norbevia.portal.fragment.server.DashboardContext;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.xml.stream.XMLTransactionalStreamWriter;

class DocumentRequest extends RequestExecutor.Request {
	/**
	 * Output for this request; the document's XML goes between begin and commit so that a failed
	 * render can be rolled back.
	 */
	private XMLTransactionalStreamWriter xsw;
	
	public DocumentRequest(RequestExecutor requestExecutor, DashboardContext context, Environment env, String target, String id, IRestrictedDocument parent, Info info, Parameters customs, Parameters parameters, ServiceLogger logger, XMLTransactionalStreamWriter xsw) {
		super(id, requestExecutor);
		this.context = context;
		this.env = env;
		this.target = target;
		this.id = id;
		this.parent = parent;
		this.info = info;
		this.customs = customs;
		this.parameters = parameters;
		this.logger = logger;
		this.xsw = xsw;
	}
	
	private DashboardContext context;
	private Environment env;
	private String target;
	private String id;
	private IRestrictedDocument parent;
	private Info info;
	private Parameters customs;
    private Parameters parameters;
    private ServiceLogger logger;
	
	public void runImpl() {
		IDocumentFactory documentFactory = (IDocumentFactory) env.getProperty("FragmentDocumentFactory");
		// The factory already turns its own failures into an ErrorDocument, so the try below
		// covers only writing.
		DashboardDocument doc = documentFactory.createDocument(context, env, target, id, parent, info, customs, parameters, logger);
		try {
			xsw.begin();
			doc.writeXML(xsw);
			xsw.commit();
		} catch (Throwable e) {
			try { 
				xsw.rollback();
				// The error document is flushed, not committed. A failure while rendering it is
				// only logged, when a logger is given.
				doc = documentFactory.createErrorDocument(context, env, target, id, parent, e, logger);
				doc.writeXML(xsw);
				xsw.flush();
			} catch (Exception ee) {
				if (logger != null)
					logger.error("An error occured while rendering an error: " + e.getMessage(), ee);
			}
		}
	}
}
