package com.norbevia.portal.fragment.server.document;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.meta.Info;
import com.norbevia.portal.fragment.server.DashboardContext;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.utils.MultiBufferOutputStream;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLTransactionalStreamWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A Dashboard File Fragment represents an entire XML file and corresponding asociated files displayed on an HTML page,
 * has a unique ID, a set of parameters, and is either composed of HTML or Javascript.
 * 
 */
public class FragmentReferenceDocument extends DashboardDocument {
	
	protected FragmentReferenceDocument(DashboardContext context, XMLStreamReader reader, Environment env,
			String target, String id, IRestrictedDocument parent, Info info, Parameters customs, Parameters parameters,
			ServiceLogger logger) {
		super(reader, context, env, target, id, parent, info, customs, parameters, logger);
	}

	@Override
	public void writeXML(XMLTransactionalStreamWriter xsw) throws DashboardException, XMLStreamException {
		// Reads the reference from the shared reader, so a second write call on the same instance
		// starts at END_DOCUMENT, finds no href and throws.
		DashboardDocument doc = processDocument();
		
		if (doc != null){
			doc.writeXML(xsw);
		}
		else {
			throw new DashboardException("pf.fragment.server.notargetdocument"); 
		}
	}

	@Override
	public void writeHTML(MultiBufferOutputStream out, boolean xmlOnly, String embedingType) throws DashboardException,
			XMLStreamException {
		
		DashboardDocument doc = processDocument();

		if (doc != null){
			doc.writeHTML(out, xmlOnly, embedingType);
		}
		else {
			throw new DashboardException("pf.fragment.server.notargetdocument"); 
		}
	}

	/*
	 * Returns the unique id of the Parent document
	 */
    @Override
    protected String getUniqueID() { 
    	// A document without a parent has no unique ID of its own and returns null.
    	if (getParent() != null){
    		return getParent().getUniqueID();
    	}
    	return null;
    }
    
    /*
     * loop through the fragment reference and create the specified document
     * @return the document as specified by the reference 
     */
    private DashboardDocument processDocument() throws XMLStreamException, DashboardException{
    	
    	String href = null;
    	
 		// Set before the target is created, so this reference always reports that controller code
 		// is included.
 		includeControllerCode = true;

		for (int event = reader.getEventType(); event != XMLStreamReader.END_DOCUMENT; event =
			reader.next()) {
			
			switch (event) {
			case XMLStreamReader.START_ELEMENT: {
				/* get the localname */
				String localName = reader.getLocalName();
				if ("fragmentReference".equals(localName)) {

					//the href of the fragment reference is the target URL
					href = reader.getAttributeValue("", "href");
					
					if (href == null){
						// An href is required to create a fragmentReference fragment, so this is null document
						throw new DashboardException("pf.fragment.server.notargetdocument");
					}

					//If no id is defined yet, use the one of the reference.
					if (id == null) {
						// An id passed in by the caller wins over the reference's own id
						// attribute.
						id = reader.getAttributeValue("", "id");
					}
				} else if ("info".equals(localName)) {					
					// Info and custom data passed in by the caller win; the matching elements in
					// the reference are skipped unread.
					if (info == null){
						info = new Info();
		        		info.read(reader);					
					}
					else {
		        		StaxUtils.moveToNextSibling(reader);
					}
				} else if ("custom".equals(localName)) {
	    			if (customs == null){
	    				customs = readCustomXML();
	    			}
	    			else {
	    	    		StaxUtils.moveToNextSibling(reader);	    				
	    			}
		    	}

				break;
			}
			}
		}
		if (href != null){			
			//seperate the url from the parameters
			int index = href.indexOf('?');
			Parameters copy;
			
			if (index != -1){
				copy = Parameters.parse(href.substring(index + 1)); //get the parameters
				href = href.substring(0, index); //get the url without the parameters
				
			}else{
				copy = new Parameters();
			}
			
			//add the parameters in the fragment reference
			copy.addAll(parameters);
			
			// The factory must be registered in the environment under this name.
			IDocumentFactory documentFactory = (IDocumentFactory)env.getProperty("FragmentDocumentFactory");
			//now that we have the target (href),
			//create the document
			return documentFactory.createDocument(context, env, href, getID(), getRestrictedDocument(), info, customs, copy, logger);
		}
		// Null only when no fragmentReference element with an href was read; both write methods
		// turn this into an exception.
		return null;
    }

}
