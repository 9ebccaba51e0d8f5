/*
 * Supplies WSRP-specific objects: the WSRP URL rewriter, and base-class documents that for SOAP
 * requests include controller code and throw an invalid-credential fault. Both methods cast env to
 * WSRPEnvironment, so any other Environment type causes a ClassCastException.
 */
package com.norbevia.portal.fragment.wsrp;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.meta.Info;
import com.norbevia.portal.fragment.server.DashboardContext;
import com.norbevia.portal.fragment.server.document.DashboardDocument;
import com.norbevia.portal.fragment.server.document.IRestrictedDocument;
import com.norbevia.portal.fragment.server.rewriters.IDashboardURLRewriter;
import com.norbevia.portal.fragment.service.WSRPEnvironment;
import com.norbevia.portal.utils.Parameters;

public class DocumentFactoryImpl extends com.norbevia.portal.fragment.server.document.DocumentFactoryImpl
{
    
	@Override
	public IDashboardURLRewriter createDashboardRewriter(String uniqueId, Environment env)
    {
    	// all WSRP requests should have included the WSRP env. 
    	return new DashboardURLRewriterImpl(uniqueId, (WSRPEnvironment) env); 
    }

	@Override
	public DashboardDocument createDocument(DashboardContext context, 
			Environment env, 
			String target, 
			String id, 
			IRestrictedDocument parent, 
			Info info, 
			Parameters customs, 
			Parameters parameters, 
			ServiceLogger logger)
	{
		// The base class builds the document, and the SOAP check below only changes flags on the
		// result.
		DashboardDocument document = super.createDocument(context, env, target, id, parent, info, customs, parameters, logger);
		
		// all WSRP requests should have included the WSRP env. 
    	if( ((WSRPEnvironment) env).isSoapRequest() ) {
    		// Only SOAP requests get controller code and the invalid-credential fault; other
    		// requests keep the base-class defaults.
    		document.EnableIncludeControllerCode();
    		document.setThrowInvalidCredentionFault(true);
    	}
    	
    	return document;
	}		
}
