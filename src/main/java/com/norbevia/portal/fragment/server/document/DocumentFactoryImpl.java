/*
 * Builds the document object for a dashboard target. It works out the fragment channel and the
 * inherited transient parameters, then assembles the request parameters, sending the request
 * through a /delegate path when the environment's frag-mode equals frag-delegate. It then opens
 * the target's stream and picks the document class from the name of the first XML start element.
 * The helpers run in a set order because the channel lookup needs the validator, and transient
 * filtering needs both the validator and the channel's transient copy. Any RuntimeException,
 * DashboardException or XMLStreamException on the way is logged and turned into an ErrorDocument,
 * so createDocument hands back a document instead of throwing those.
 */
package com.norbevia.portal.fragment.server.document;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.meta.Info;
import com.norbevia.portal.fragment.server.DashboardContext;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.fragment.server.DashboardURLRewriterImpl;
import com.norbevia.portal.fragment.server.FragmentTransients;
import com.norbevia.portal.fragment.server.rewriters.IDashboardURLRewriter;
import com.norbevia.portal.fragment.validation.Validator;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.InputStream;
import java.util.Iterator;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class DocumentFactoryImpl implements IDocumentFactory 
{	
	/**
	 * A null target, a null stream, a root element that is not fragment, fragmentReference or
	 * page, and a stream with no start element all throw the DashboardException below, which the
	 * catch turns into an ErrorDocument. A non-null parameters object passed in is changed in
	 * place: it gains frag-channel and any inherited transients.
	 */
	public DashboardDocument createDocument(DashboardContext context, Environment env, String target, String id,	IRestrictedDocument parent, Info info, Parameters customs, Parameters parameters, ServiceLogger logger) {
		XMLStreamReader xsr = null;
		DashboardDocument newDocument = null;
		
		try
		{
			if (target == null) {
				if ((logger != null) && logger.isErrorEnabled()) {
					logger.error("target is null");
				}
				throw new DashboardException("pf.fragment.server.notargetdocument");
			}
			// A top-level document turns every incoming parameter into a global transient, while a
			// child document reuses its parent's set, so transients reach the whole document tree.
			FragmentTransients globalTransients = (parent == null) ? extractTransients((parameters != null) ? parameters : new Parameters()) : parent.getRequestGlobalTransients();
			// The validator is null when validation is disabled, and then getTransients returns
			// null, so nothing is inherited.
			Validator dv = getValidator(env, target, parameters);
			String frag_channel = getChannel(dv, parameters, parent, customs);
			Parameters transientParams = getTransients(dv, globalTransients.getTransientsCopy(frag_channel));
			if (parameters == null){
				parameters = new Parameters();
			}
			// The resolved channel is stored back even when it is the empty string, so the fetched
			// document always sees a frag-channel value.
			parameters.setValue("frag-channel", frag_channel);
			if (transientParams != null) {
				parameters.add(transientParams);
			}
			// requestParams is what is sent with the fetch: the document parameters followed by
			// the customs. Keeping it separate stops the delegate routing values below from ending
			// up in parameters.
			Parameters requestParams = new Parameters();
			requestParams.add(parameters);
			requestParams.add(customs);
			String documentTarget;
			//Check if we're in Delegate mode.
			String frag_mode = env.getParameter("frag-mode");
			// In delegate mode the fetch goes to /delegate/ followed by frag-mode, for example
			// "/delegate/x" when frag-mode is "x". The real target travels as frag-target (routed)
			// and frag-originaltarget (as given).
			if (frag_mode != null && frag_mode.equals(env.getParameter("frag-delegate"))) {
				String curTarget = env.getRoutingInfo(target);
				//setup routing request parameters
				String applicationName = (String)env.getProperty("application");
				requestParams.add("frag-originaltarget", target);
				requestParams.add("frag-target", curTarget);
				requestParams.add("frag-application", applicationName);
				documentTarget = "/delegate/" + frag_mode;
			} else {
				documentTarget = target;
			}	
			//Make sure the target is allowed before fetching it
			env.verify(target, parameters, true);
			// Verification above uses the original target, not the delegate path. Routing is then
			// applied to whichever path is actually fetched.
			String resolvedTarget = env.getRoutingInfo(documentTarget);
			if ((logger != null) && logger.isDebugEnabled()) {
				logger.debug("DocumentFactory::createDocument - Getting document for target '" + documentTarget + "'");
				logger.debug("DocumentFactory::createDocument - Resolved target is '" + resolvedTarget + "'");
				logger.debug("DocumentFactory::createDocument - Request Parameters are '" + requestParams.toString() + "'");
			}
			// A null stream skips parsing and ends in the unrecognized-document error, which then
			// names the target.
			InputStream fis = env.getTargetStream(resolvedTarget, requestParams);
			
		
			if (fis != null) {
				xsr = XMLStreamFactory.createXMLStreamReader(fis);
				int event = xsr.getEventType();
				// Events before the root element are skipped. The loop stops at the first start
				// element whether or not its name is known, leaving the reader on that element for
				// the document constructor to read on from.
				while(xsr.hasNext()){
					if (event == XMLStreamConstants.START_ELEMENT) {
						String locName = xsr.getLocalName();
						if("fragment".equals(locName)){
							newDocument = new FragmentDocument(context, xsr, env, target, id, parent, info, customs, parameters, logger);
						} else if("fragmentReference".equals(locName)){
							newDocument = new FragmentReferenceDocument(context, xsr, env, target, id, parent, info, customs, parameters, logger);
						} else if("page".equals(locName)){
							newDocument = new PageDocument(context, xsr, env, target, id, parent, info, customs, parameters, logger);
						}
						break;
					}
					event = xsr.next();
				}
			}
			if(newDocument == null) {
				String text = (xsr != null) ? xsr.getLocalName() : target;
				if ((logger != null) && logger.isErrorEnabled()) {
					String[] args = { "<" + text + ">" };
					logger.error("unrecognized xml document: " + text, new DashboardException("pf.fragment.server.invaliddocument", args));
				}
				throw new DashboardException("pf.fragment.server.notargetdocument");
			}
			
			// Transients are attached only once a document exists; the filtered set may be null.
			newDocument.setTransients(transientParams);
			newDocument.setRequestGlobalTransients(globalTransients);
		}
		catch (RuntimeException ex)
		{
			// Each handler replaces any partly built document with an ErrorDocument that keeps the
			// caught exception for display.
			if ((logger != null) && logger.isErrorEnabled()) logger.error("dashboard runtime exception", ex);
				
			newDocument = new ErrorDocument(context, env, target, id, parent, ex, logger);
		}
		catch (DashboardException ex)
		{
			if ((logger != null) && logger.isErrorEnabled()) logger.error("dashboard exception", ex);
				
			newDocument = new ErrorDocument(context, env, target, id, parent, ex, logger);
		}
		catch (XMLStreamException ex)
		{
			if ((logger != null) && logger.isErrorEnabled()) logger.error("xml stream exception", ex);
				
			newDocument = new ErrorDocument(context, env, target, id, parent, ex, logger);
		}
		
		return newDocument;
	}
	
	/**
	 * Wraps the given throwable as is, without logging it.
	 */
	public DashboardDocument createErrorDocument(DashboardContext context, Environment env, String target, String id,	IRestrictedDocument parent, Throwable ex, ServiceLogger logger) {
		return new ErrorDocument(context, env, target, id, parent, ex, logger);
	}
	
	/**
	 * Builds a rewriter for the given document id from the environment's gateway URIs and web
	 * content.
	 */
	public IDashboardURLRewriter createDashboardRewriter(String id, Environment env) {
		return new DashboardURLRewriterImpl(id, env.getGatewayURI(), env.getApplicationGatewayURI(), env.getWebContent());
	}
	
	/**
	 * Copies every name-value pair into a new transient set, taking one value per name.
	 */
	private FragmentTransients extractTransients(Parameters parameters) {
		FragmentTransients result = new FragmentTransients();
		Iterator it = parameters.iterator();
		while (it.hasNext()) {
			Parameters.NameValuePair nvp = (Parameters.NameValuePair) it.next();
			result.addTransient(nvp.getName(), nvp.getValue());
		}
		return result;
	}
	
	/**
	 * Returns null when validation is off; otherwise returns whatever getValidationDocument gives
	 * and passes on its exceptions.
	 */
	private Validator getValidator(Environment env, String target, Parameters parameters) throws DashboardException {
		Validator dv = null;
		// get the validation document, only when validation is enabled
		if (env.getValidationManager().isValidationEnabled())
			dv = env.getValidationDocument(target, parameters);
		return dv;
	}
	
	/**
	 * Keeps only the transients that the validator declares as parameters, with all their values.
	 * It returns null, not an empty set, when the input is null, when there is no validator or
	 * when nothing matches.
	 */
	private Parameters getTransients(Validator dv, Parameters transientParams) throws DashboardException {
		// determine the transient parms
		Parameters result = null;
		if (transientParams != null) {
			Iterator it = transientParams.iterator();
			while (it.hasNext()) {
				Parameters.NameValuePair param = (Parameters.NameValuePair) it.next();
				String nvpName = param.getName();
				if (dv != null && dv.isParameter(nvpName)) {
					if (result == null)
						result = new Parameters();
					result.setValues(nvpName, param.getValues());
					// if param is a real parameter (which any defined transient should
					// be) have the fragment inherit it
				}
			}
		}
		return result;
	}
	
	/**
	 * The channel is taken first from frag-channel in parameters, then from the customs through
	 * the validator, then from the parent's frag-channel. The result is never null: it is the
	 * empty string when all three miss.
	 */
	private String getChannel(Validator dv, Parameters parameters, IRestrictedDocument parent, Parameters customs) throws DashboardException {
		String frag_channel = null;
		// first try the frag-channel parameter
		if (parameters != null) frag_channel = parameters.getValue("frag-channel");
		// if no channel, try to get it the from the customs object
		if (frag_channel == null) frag_channel = DashboardDocument.getChannelFromCustoms(customs, dv);
		if ((frag_channel == null) && (parent != null)) {
			frag_channel = parent.getParameter("frag-channel");
		}
		return (frag_channel != null) ? frag_channel : "";
	}
}
