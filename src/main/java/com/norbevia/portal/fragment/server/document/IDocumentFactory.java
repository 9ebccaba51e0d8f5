package com.norbevia.portal.fragment.server.document;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.meta.Info;
import com.norbevia.portal.fragment.server.DashboardContext;
import com.norbevia.portal.fragment.server.rewriters.IDashboardURLRewriter;
import com.norbevia.portal.utils.Parameters;

/**
 * Interface for the document factories implemented by Dashboard users
 * 
 */
public interface IDocumentFactory {

	/*
	 * Creates a valid document for the provided target
	 */
	public abstract DashboardDocument createDocument(DashboardContext context, Environment env, String target,
			String id, IRestrictedDocument parent, Info info, Parameters customs, Parameters parameters,
			ServiceLogger logger);

	/*
	 * Creates an error document for the provided target. 
	 * The error document will return an xml with the exception details for the target
	 * 
	 */
	public abstract DashboardDocument createErrorDocument(DashboardContext context, Environment env, String target,
			String id, IRestrictedDocument parent, Throwable t, ServiceLogger logger);

	/*
	 * Returns a IDashboardURLRewriter that is used to create relative HTML for the dashboard
	 */
	public abstract IDashboardURLRewriter createDashboardRewriter(String fragID, Environment env);

}
