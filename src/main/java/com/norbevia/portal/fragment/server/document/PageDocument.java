package com.norbevia.portal.fragment.server.document;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.SynchronizedEnvironment;
import com.norbevia.portal.fragment.meta.Info;
import com.norbevia.portal.fragment.meta.Meta;
import com.norbevia.portal.fragment.meta.ScriptLibrary;
import com.norbevia.portal.fragment.meta.StyleLink;
import com.norbevia.portal.fragment.server.DashboardContext;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.fragment.server.FragmentTransients;
import com.norbevia.portal.fragment.server.rewriters.IDashboardURLRewriter;
import com.norbevia.portal.thread.ThreadPool;
import com.norbevia.portal.utils.JSONObject;
import com.norbevia.portal.utils.LocalizableException;
import com.norbevia.portal.utils.MultiBufferByteArrayOutputStream;
import com.norbevia.portal.utils.MultiBufferOutputStream;
import com.norbevia.portal.utils.NumberUtils;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLTransactionalStreamWriter;
import com.norbevia.portal.xml.stream.XMLTransactionalStreamWriterImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import jd.xml.util.XmlSource;
import jd.xml.xslt.Stylesheet;
import jd.xml.xslt.XsltResult;

import org.xml.sax.SAXException;

/**
 * A page represents an entire Dashboard XML file displayed on an HTML page composed of various forms of other content.
 * 
 */
public class PageDocument extends DashboardDocument {

	/**
	 * Holds the raw refids collected from the layout. A fragment instance is written only if its
	 * id is here, and its entry is removed once it has been handled.
	 */
	private List fragments;
	private RequestExecutor requestExecutor;
	/**
	 * In milliseconds, converted from the seconds given in the environment.
	 */
	private int maximumWaitTime;

	protected PageDocument(DashboardContext context, XMLStreamReader reader, Environment env, String target,
			String id, IRestrictedDocument parent, Info info, Parameters customs, Parameters parameters,
			ServiceLogger logger) {
		
		super(reader, context, env, target, id, parent, info, customs, parameters, logger);

		String version = reader.getAttributeValue("", "version");
		if (!"1.0".equals(version)) {
		}

		ThreadPool threadPool = (ThreadPool)env.getProperty("portal.threadpool");
		// Requests run asynchronously unless there is no thread pool or the property is exactly
		// "false".
		if (threadPool != null && !"false".equals((String)env.getProperty("portal.page.concurrentrequests")))
		{				
			//get the maximum threads per page
    		int maxThreads = NumberUtils.parse( (String)env.getProperty("portal.page.maxthreadsperpage"), 5);			

    		//get the max queue wait time 
    		int maxQueueWaitTime = NumberUtils.parse( (String)env.getProperty("portal.page.maxqueuewaittime"), 120) * 1000;

    		//get the maximum wait time
    		maximumWaitTime = NumberUtils.parse( (String)env.getProperty("portal.page.maxwaittime"), 240) * 1000;
    		
    		if (logger != null && logger.isDebugEnabled()){
    			logger.debug("Using asynchronous request to render the page:");
    			logger.debug("maximum threads per page: " + maxThreads);
    			logger.debug("maximum queue wait time: " + maxQueueWaitTime);
    			logger.debug("maximum wait time: " + maximumWaitTime);
    		}
			requestExecutor = new RequestExecutor(threadPool, maxThreads, maxQueueWaitTime, logger);
		}
		else {
			requestExecutor = null;
		}
		
		//if we are using async request then we should not use the provided env but a env that has the synchronized at the methods levels
		if (requestExecutor != null){
			this.env = new SynchronizedEnvironment(env);			
		}
	}
	
	@Override
	public void writeXML(XMLTransactionalStreamWriter xsw) throws DashboardException, XMLStreamException{		
        // The page is rendered with PAGELET_XSLT into out and then wrapped in a fragment element.
        MultiBufferByteArrayOutputStream xmlOut = new MultiBufferByteArrayOutputStream(4096);
        MultiBufferByteArrayOutputStream out = new MultiBufferByteArrayOutputStream(4096);

		if (processDocument(xmlOut, out, DashboardContext.PAGELET_XSLT, false, false)) {
    		xsw.writeStartElement("fragment");
	    	StaxUtils.writeTextElement(xsw, "id", getUniqueID());
	    	
			if (info != null) {
				info.write(xsw);
			}
			
     		xsw.writeStartElement("markup");
			xsw.writeStartElement("markupString");
			
			//Check whether the main fragment has its own buffer

			int previous = -1;
			// If the main fragment has its own buffer, its markup goes there. The empty text write
			// and flush settle pending output in the current buffer before the switch.
			int index = getBufferForFragID(getID());
            if (index != -1){
            	//flush to get prior result
				xsw.writeCharacters("");
				xsw.flush();
				
				//switch to the fragment's buffer
	            previous = xsw.getInternalBuffers().setActiveBuffer(index);
	    	}
	            
            try
            {
        		IDashboardURLRewriter rewriter = ((IDocumentFactory)env.getProperty("FragmentDocumentFactory")).createDashboardRewriter(getUniqueID(), env);
        		rewriter.writeControllerScripts(xsw, getTarget(), getUniqueID(), info, null, parameters, customs, null,
        				target, env, true, newWindowState, newMode, null, null, true, getRequestGlobalTransients());

        		// UTF-8 is supported by every JVM, so the fallback to the platform charset is not
        		// expected to run.
        		xsw.writeCData(out.toString("UTF-8"));
            }          
            catch (UnsupportedEncodingException ex)
            {
				xsw.writeCData(out.toString());
            }
            
            // Flush the fragment's content before restoring the buffer, so it stays in the
            // fragment's own buffer.
            if (previous != -1)
            {
				xsw.flush();
        		xsw.getInternalBuffers().setActiveBuffer(previous);
            }

			xsw.writeEndElement();
			xsw.writeEndElement();

            // Libraries and style links are read only after processDocument, because rendering the
            // descendants adds to them.
            for (Iterator it = this.getLibraries(); it.hasNext();)
            {
                ScriptLibrary lib = (ScriptLibrary) it.next();
                lib.write(xsw);
            }
            for (Iterator it = this.getStyleLinks(); it.hasNext();)
            {
                StyleLink css = (StyleLink) it.next();
                css.write(xsw);

            }
			xsw.writeEndElement();
		}
	}

	@Override
	public void writeHTML(MultiBufferOutputStream out, boolean xmlOnly, String embedingType) throws DashboardException,
			XMLStreamException {

        // With xmlOnly, the raw XML goes straight to out and no XSLT is applied. Script embedding
        // uses SCRIPT_XSLT, and everything else uses PAGE_XSLT.
        MultiBufferByteArrayOutputStream xmlOut = xmlOnly ? null : new MultiBufferByteArrayOutputStream(4096);
        processDocument(xmlOut, out, "script".equals(embedingType) ? DashboardContext.SCRIPT_XSLT : DashboardContext.PAGE_XSLT, true, true);
	}
	
	private boolean processDocument(MultiBufferByteArrayOutputStream xmlOut, MultiBufferOutputStream out,
			int whichStylesheet, boolean includeApplication, boolean useFixedLayout) throws DashboardException,
			XMLStreamException {

		includeControllerCode = true;

	        XMLTransactionalStreamWriter xswdoc;
	        // A null xmlOut means no transform step; the XML is written directly to the final
	        // stream.
	        if (xmlOut == null){
	        	xswdoc = new XMLTransactionalStreamWriterImpl(out);
	        }
	        else {
	        	xswdoc = new XMLTransactionalStreamWriterImpl(xmlOut);
        	}
	        
	        
		xswdoc.writeStartDocument();
		xswdoc.writeStartElement("root");
		
		//check for recursive compound faragment with the same URL and parameters.
		checkRecursion();
		
		//write settings for the fragment
		PageHelpers.writeGlobalSettings(xswdoc, env, useFixedLayout);
		PageHelpers.writeUserInfo(xswdoc, env);

		//write compound fragment information
		StaxUtils.writeTextElement(xswdoc, "id", getUniqueID());
		StaxUtils.writeTextElement(xswdoc, "path", getTarget());
		
		//write the out the pages XML as defined in the fragment
		writePage(xswdoc);
		
		// Fragments running on other threads write through spawned writers, so the page must wait
		// before appending later content. On timeout, only an error is logged and the page is
		// still completed.
		if (requestExecutor != null){
    		if (logger != null && logger.isDebugEnabled()){
    			logger.debug("Rendering the page. Waiting for all fragments requests to finish");
    		}
    		
    		//wait for all request to finish, using the maximum time to wait as timeout
			requestExecutor.waitForAllRequests(maximumWaitTime);
			
    		if (!requestExecutor.isFinished()){
    			
    			//Not all requests have completed, this could mean that one of the is taking too long, or one of them has died...
    			if (logger != null && logger.isErrorEnabled()){
    				logger.error("The page waiting time has exceeded the maximum wait setting. This could be due to a fragment that did not return a response in a reasonable time. " +
							"The maximum wait time is set to '" + maximumWaitTime +  "'. This can be changed by setting the property '" +
							"portal.page.maxwaittime" + "'.");
    			}
        	}
    		else {
        		if (logger != null && logger.isDebugEnabled()){
        			logger.debug("Finished waiting. All fragments requests are complete");
        		}    			
    		}
		}
	
		// The transients are written before the application data, and they are written as an empty
		// JSON object when there are none.
		if (includeApplication)
		{
			JSONObject globalTransientsJSON = new JSONObject();
			FragmentTransients requestGlobalTransients = getRequestGlobalTransients();
			if (requestGlobalTransients != null) {
				requestGlobalTransients.writeTransientsToJSON(globalTransientsJSON);
			}
			xswdoc.writeStartElement("transientGlobal");
			globalTransientsJSON.write(xswdoc);
			xswdoc.writeEndElement();
			PageHelpers.writeApplication(xswdoc, context, env, this);
		}
		xswdoc.writeEndElement();
		xswdoc.writeEndDocument();
		xswdoc.flush();
        
            if (xmlOut != null)
            {
	        InputStream input = xmlOut.toStream();
	        
	        XmlSource source = new XmlSource("", input, true);
	        XsltResult result = new XsltResult("", out, false);
	        // Transform failures are logged and thrown; out may be left partly written.
	        try {
	            Stylesheet stylesheet = context.setupStylesheet(whichStylesheet, env);
	            stylesheet.transform(source, result);
	        } catch (LocalizableException e) {
	        	if (logger != null && logger.isErrorEnabled()){
		            logger.error("could not parse the stylesheet", e);
	        	}
	        	throw new DashboardException("pf.fragment.server.executionfailed", e);
	        } catch (SAXException e) {
	        	if (logger != null && logger.isErrorEnabled()){
	        		logger.error("encountered a SAX exception", e);
	        	}
	        	throw new DashboardException("pf.fragment.server.executionfailed", e);
	        } catch (IOException e) {
	        	if (logger != null && logger.isErrorEnabled()){
	        		logger.error("encountered an IO exception", e);
	        	}
	        	throw new DashboardException("pf.fragment.server.executionfailed", e);
	        }
            }
            
        // Never returns false; failures surface as exceptions.
        return true;
	}

	/*
	 * Transform the XML inside the Page fragment
	 */
	private void writePage(XMLTransactionalStreamWriter xsw) throws XMLStreamException,
			DashboardException {

			// Copies the page XML through, handling layout, info, fragmentInstance and meta
			// specially. The page element itself is dropped at both its start and its end so the
			// tags stay balanced.
			for (int event = reader.getEventType(); event != XMLStreamReader.END_DOCUMENT; event =
				reader.next()) {
				
				switch (event) {
				case XMLStreamReader.START_ELEMENT: {
					String localName = reader.getLocalName();
					
					if ("page".equals(localName)) {
						//ignore the page start element as we are creating the fragment element
					} else if ("layout".equals(localName)) {
						writeLayout(xsw);
					} else if ("info".equals(localName)) {
						if (info == null){
							info = new Info();
			        		info.read(reader);					
						}
						else {
			        		StaxUtils.moveToNextSibling(reader);
						}
					} else if ("fragmentInstance".equals(localName)) {
						writeFragmentInstance(xsw);
					} else if ("meta".equals(localName)) {
						// The page is refused outright if the environment lacks the capabilities
						// its meta element requires.
						Meta meta = new Meta();
						meta.read(reader);
						String requiredCapabilities =meta.getRequiredCapabilities();
						if ( ! env.hasCapabilities(requiredCapabilities)) {
							throw new DashboardException("pf.fragment.server.notsufficientcapabilities_page");
						}
					} else {
						xsw.writeStartElement(localName);
						int count = reader.getAttributeCount();
						for (int i = 0; i < count; i++) {
							// Only local names are copied, so namespace prefixes are dropped.
							xsw.writeAttribute(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
						}
					}
					break;
				}
				case XMLStreamReader.END_ELEMENT: {
					if ("page".equals(reader.getLocalName())) {
						//ignore the page element as we created the fragment element at page start.
					} else {
						xsw.writeEndElement();
					}
					break;
				}
				case XMLStreamReader.CHARACTERS: {
					xsw.writeCharacters(reader.getTextCharacters(), reader.getTextStart(), reader.getTextLength());
					break;
				}
				}
			}
		}

	/*
	 * Rewrite a <layout> section of the XML file. While we rewrite the section,
	 * we also get the id's of the fragments to skip any orphan fragment instances
	 */
	private void writeLayout(XMLStreamWriter xsw) throws XMLStreamException {
		// level counts depth from the layout start tag. The loop stops on the matching end tag,
		// leaving the reader there so the caller's next() moves past it.
		int level = 0;
		String uniqueID = getUniqueID();

		loop:
			for (int event = reader.getEventType(); event != XMLStreamReader.END_DOCUMENT; event =
				reader.next()) {
				
				switch (event) {
				case XMLStreamReader.START_ELEMENT: {
					String localName = reader.getLocalName();
					
					if ("fragment".equals(localName)) {
						
						//get the fragment's id by getting its refid.
						String guid = reader.getAttributeValue("", "refid");
						
						//add the fragment id to a list. Fragment instances that are not referenced
						//in the layout will not be loaded and written out.
						addFragmentID(guid);
					}

					level++;
					xsw.writeStartElement(localName);

					int count = reader.getAttributeCount();
					for (int i = 0; i < count; i++) {
						String name = reader.getAttributeLocalName(i);
						String value = reader.getAttributeValue(i);
						if ("refid".equals(name)) {
							// The prefix matches the id built for each instance in
							// writeFragmentInstance. For example, unique id "p1" and refid "f2"
							// give "p1f2".
							value = uniqueID + value;
						}
						xsw.writeAttribute(name, value);
					}
					break;
				}
				case XMLStreamReader.END_ELEMENT: {
					xsw.writeEndElement();
					if (--level == 0) {
						break loop;
					}
					break;
				}
				case XMLStreamReader.CHARACTERS: {
					xsw.writeCharacters(reader.getTextCharacters(), reader.getTextStart(), reader.getTextLength());
					break;
				}
				case XMLStreamReader.CDATA: {
					xsw.writeCData(reader.getText());
					break;
				}
				}

			}

		}

		/*
	 * Writes out the valid fragment instances in the xml
	 */
	private void writeFragmentInstance(XMLTransactionalStreamWriter xsw) throws XMLStreamException, DashboardException {
		// These locals shadow the page's own id, target, customs and info, so an instance never
		// inherits the page's values.
		String id = null;
		String target = null;
		Parameters customs = null;
		Info info = null;

		IDocumentFactory documentFactory = (IDocumentFactory)env.getProperty("FragmentDocumentFactory");
					
		loop:
			for (int event = reader.getEventType(); event != XMLStreamReader.END_DOCUMENT; event =
				reader.next()) {
				
				switch (event) {
				case XMLStreamReader.START_ELEMENT: {
					String localName = reader.getLocalName();
					
					if ("fragmentInstance".equals(localName)) {
						id = reader.getAttributeValue("", "id");
						target = reader.getAttributeValue("", "href");
						
						// An instance not referenced in the layout is skipped to its end tag. Any
						// fragmentInstance that comes before the layout is therefore always
						// skipped.
						if (!containsFragmentID(id)){							
							StaxUtils.moveToEndElement("fragmentInstance", reader);
							break loop;
						}
						
						// Only the first matching entry is removed, so a second instance with the
						// same id is written only if the layout references that id twice.
						removeFragmentID(id);
					}
					else if ("custom".equals(localName)) {
						customs = readCustomXML();
					}
					else if ("info".equals(localName)) {
						info = new Info();
		        		info.read(reader);
					}
					break;
				}
				case XMLStreamReader.END_ELEMENT: {
					if ("fragmentInstance".equals(reader.getLocalName())) {
						// An instance missing either an id or an href writes nothing.
						if (id != null && target != null){
							String instanceUniqueId = getUniqueID() + id;
							
							// Parameters are looked up by the prefixed id, and any parameters the
							// environment holds for the target are copied into them.
							Parameters instanceParameters = env.getParametersForSubFragment(instanceUniqueId);
							if (instanceParameters == null){
								instanceParameters = new Parameters();
							}
							env.copyParametersForTarget(target, instanceParameters);								
							
							//if we have an asyn request handler then we should use it.
							if (requestExecutor != null){
								
								//flush the outer transaction before we start other transactions on other threads.
								xsw.writeCharacters("");
								xsw.flush();
								//create a new writer for this request. The content of this writer is ready only when
								//the request executor has finished waiting for all requests
								XMLTransactionalStreamWriter newXSW = xsw.spawnNewWriter();
								
								//create the document request
								DocumentRequest request = new DocumentRequest(requestExecutor, context, env, target, id,
										getRestrictedDocument(), info, customs, instanceParameters, logger, newXSW);
		
								//execute the document request
								requestExecutor.execute(request);
							}
							else {
								//do the request on the same synchronous way
								DashboardDocument doc = documentFactory.createDocument(context, env, target, id, getRestrictedDocument(), info, customs, instanceParameters, logger);
								
								// A failing fragment has its partial output rolled back and is
								// replaced by an error document. The error document is written
								// outside a transaction, so its own failure propagates.
								try {
									//place everything in a virtual transaction
									xsw.begin();
									doc.writeXML(xsw);
									xsw.commit();

								}
								//handle any throwable and throw away the current fragment's content
								//and create an error document
								catch (Throwable e) {
									xsw.rollback();
									doc = documentFactory.createErrorDocument(context, env, target, doc.getID(), getRestrictedDocument(), e, logger);
									doc.writeXML(xsw);
								}
							}
						}
						// Stops at the instance's end tag so the caller's loop continues after it.
						break loop;
					}
					break;
				}
				}
			}
	}

	/**
	 * Duplicate refids are kept, one entry per layout reference.
	 */
	private void addFragmentID(String fragID){
		if (fragments == null ){
			fragments = new ArrayList();
		}
		
		fragments.add(fragID);
	}

	private boolean containsFragmentID(String fragID){
		if (fragments != null ){
			return fragments.contains(fragID);
		}
		
		return false;
	}

	private void removeFragmentID(String fragID){
		if (fragments != null ){
			fragments.remove(fragID);
		}
	}
	
	/**
	 * Created once, on first use. The kind is fixed by whether the constructor set up a
	 * RequestExecutor.
	 */
	@Override
	protected IRestrictedDocument getRestrictedDocument()
	{
		//if we have a page request handler
		//then we need to lock all public methods in IRestrictedDocument
		if (restrictedDocument == null){
			if (requestExecutor == null){
				restrictedDocument = new NonThreadSafeRestrictedDocument(this);				
			}
			else {
				restrictedDocument = new ThreadSafeRestrictedDocument(this);				
			}
		}
		return restrictedDocument;
	}

}
