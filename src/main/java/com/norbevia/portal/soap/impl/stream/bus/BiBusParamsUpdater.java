/*
 * Rewrites a SOAP bus header while it is being read, splicing recorded name/value arrays into the
 * event stream. When the wrapped reader reaches formFieldVars, environmentVars or
 * dispatcherTransportVars, next() moves past the original content and swaps the delegate parent to
 * a recorded reader, saving the original in originalReader. When the recording reaches
 * END_DOCUMENT, next() restores the original reader and resumes with its current event. formParams
 * and dispatchVars are set to null once written, so each is inserted at most once. If hdrSession
 * or biBusHeader closes while either is still pending, that block is inserted there instead.
 */
package com.norbevia.portal.soap.impl.stream.bus;

import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLRecorderStreamWriter;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.util.Iterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

public class BiBusParamsUpdater extends StreamReaderDelegate{
	private Parameters formParams;
	private XMLStreamReader originalReader;
	private String pathInfo;
	private Parameters dispatchVars;
	
	public BiBusParamsUpdater(XMLStreamReader xsr, Parameters formParams, String pathInfo){
		super(xsr);
		this.formParams=formParams;
		this.pathInfo=pathInfo;
		
		dispatchVars=new Parameters();
		dispatchVars.setValue("html", "false");
		dispatchVars.setValue("front", "false");
		dispatchVars.setValue("requester","cps");
	}
	
	public int next() throws XMLStreamException {
		int event=super.next();
		// Restoring here means the caller never sees the recording's END_DOCUMENT; the event
		// returned is the one the original reader was moved to just before splicing.
		if (event==XMLStreamReader.END_DOCUMENT && originalReader!=null){
			setParent(originalReader);
			event=originalReader.getEventType();
			originalReader=null;
		}
		// The null check limits name matching to the original stream, so elements inside a
		// recorded array are never matched.
		if (event==XMLStreamReader.START_ELEMENT && originalReader==null){
			XMLStreamReader parent=getParent();
			if ("formFieldVars".equals(parent.getLocalName())) {
				StaxUtils.moveToNextSibling(parent);
				parent.next();
				event=delegateStream("formFieldVar",formParams);
				formParams=null;
			} else if ("environmentVars".equals(parent.getLocalName())) {
				// The original environment pairs are kept: they are read up to the closing
				// environmentVars tag, and three more entries are appended to them.
				Parameters envParams=processBiBusParams(parent);
				//append to envParams the detail about the portal page and the REQUEST_METHOD
				//REQUEST_METHOD=POST
				envParams.setValue("REQUEST_METHOD", "POST");
				//PATH_INFO=portalPage path
				envParams.setValue("PATH_INFO", pathInfo);
				//PATH_TRANSLATED//
				envParams.setValue("PATH_TRANSLATED","");
				// After processBiBusParams the reader sits on the environmentVars END_ELEMENT, so
				// this step moves to the event that follows it.
				parent.next();
				event=delegateStream("environmentVar",envParams);
			} else if ("dispatcherTransportVars".equals(parent.getLocalName())){
				StaxUtils.moveToNextSibling(parent);
				parent.next();
				event=delegateStream("dispatcherTransportVar",dispatchVars);
				dispatchVars=null;
			}
		} else if (event==XMLStreamReader.END_ELEMENT){
			// Fallback for a header with no formFieldVars element: the block is returned first,
			// and the hdrSession END_ELEMENT is still pending on the saved reader, so it is
			// replayed once the recording ends. The inserted items therefore appear inside
			// hdrSession.
			if ("hdrSession".equals(getParent().getLocalName()) && formParams!=null){
				event=delegateStream("formFieldVar",formParams);
				formParams=null;
			} else if ("biBusHeader".equals(getParent().getLocalName()) && dispatchVars !=null){
				event=delegateStream("dispatcherTransportVar",dispatchVars);
				dispatchVars=null;
			}
		}
		return event;
	}
	
	/**
	 * Saves the current parent, makes the recorded array the parent, and returns the first event
	 * read from it.
	 */
	private int delegateStream(String type,Parameters parameters) throws XMLStreamException{
		originalReader=getParent();
		XMLRecorderStreamWriter xrsw=createFormParamsXML(type,parameters);
		setParent(xrsw.toXMLStreamReader());
		return getParent().next();
	}
	
	/**
	 * level counts open start tags other than name and value. getElementText consumes the name and
	 * value end tags, so they never decrement level. Example: item (level 1), name A, value 1
	 * (adds A=1), /item (level 0), /environmentVars (level -1, loop ends). A value with no
	 * preceding name counts as a nested element.
	 */
	private static Parameters processBiBusParams(XMLStreamReader xsr) throws XMLStreamException{
		Parameters params=new Parameters();
		String name=null;
		for (int level=0;level>=0;){
			int event=xsr.next();
			if (event==XMLStreamReader.START_ELEMENT){
				if ("name".equals(xsr.getLocalName()))
					name=xsr.getElementText();
				else if (name!=null && "value".equals(xsr.getLocalName())){
					params.add(name, xsr.getElementText());
					name=null;
				} else {
					level++;
				}
			} else if (event==XMLStreamReader.END_ELEMENT){
				level--;
			}
		}
		
		return params;
	}
	
	/**
	 * Builds a SOAP-encoded array element named type+"s" with arrayType bus:type[] and one item
	 * per value. A name with two values yields two items that repeat the name, and empty
	 * parameters give an empty array.
	 */
	private static XMLRecorderStreamWriter createFormParamsXML(String type,Parameters parameters) throws XMLStreamException{

		XMLRecorderStreamWriter xrsw=XMLStreamFactory.createXMLRecorderStreamWriter();
		xrsw.writeStartDocument();
		
		xrsw.writeStartElement("bus", type + "s", "http://developer.norbevia.com/schemas/bibus/3/");
		xrsw.writeNamespace("bus", "http://developer.norbevia.com/schemas/bibus/3/");
		xrsw.writeNamespace("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/");
		xrsw.writeNamespace("xsd", "http://www.w3.org/2001/XMLSchema");

		xrsw.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance" , "type", "SOAP-ENC:Array");
		xrsw.writeAttribute("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/" , "arrayType", "bus:" + type + "[]");

		for(Iterator it=parameters.iterator(); it.hasNext();) {
			Parameters.NameValuePair pair=(Parameters.NameValuePair) it.next();
			String name=pair.getName();

			String[] values=pair.getValues();
			for(int i=0; i < values.length; i++){
				xrsw.writeStartElement("item");
				xrsw.writeStartElement("name");
				xrsw.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance" , "type", "xsd:string");
				xrsw.writeCharacters(name);
				xrsw.writeEndElement();
				xrsw.writeStartElement("value");
				xrsw.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance" , "type", "xsd:string");
				xrsw.writeCharacters(values[i]);
				xrsw.writeEndElement();
				
				xrsw.writeEndElement(); //item
			}
		}
		xrsw.writeEndElement(); //type+"s"

		xrsw.writeEndDocument();
		xrsw.flush();
		xrsw.close();

		return xrsw;
	}
}
