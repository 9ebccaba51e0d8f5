/*
 * Runs XTS morphlets for portal pipelines and turns their results into pipeline output. Each call
 * builds a fresh XTSEnvironment from the request Environment under CALLER_ID and executes the
 * morphlet on the XTSProcessor for that caller id. It cleans the environment up in finally. invoke
 * then reads the result from the "output" element of the same document it passed in and copies a
 * referenced content stream or inline XML into a new IPipelineOutput. invokeNoResultProcess only
 * executes and maps failures, turning a SOAP fault with a particular code into
 * InvalidCredentialsFault. Timers and error logs run only when a logger was supplied.
 */
package com.norbevia.portal.fragment.producer.bseries.xts;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.common.logging.ServiceLoggerImpl;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.utils.exceptions.InvalidCredentialsFault;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.pipeline.io.IPipelineOutput;
import com.norbevia.portal.xml.pipeline.io.PipelineOutputFactory;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;
import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.XTSException;
import com.norbevia.xts.XTSProcessor;
import com.norbevia.xts.interpreter.instructions.request.XTSSoapFaultException;
import com.norbevia.xts.output.XTSConstants;
import com.norbevia.xts.output.XTSOutputObject;
import com.norbevia.xts.util.LocaleUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Base wrapper around XTSProcessor. 
 **/
public class XTSProcessorWrapper 
{
	/**
	 * Passed both to XTSProcessor.getInstance and to every XTSEnvironment; subclasses can assign
	 * another value before invoking.
	 */
	protected String CALLER_ID="CRN";  //default caller id
	/**
	 * Per-class clone of the constructor's logger, or null; each use checks it, or a timer made
	 * from it, first.
	 */
	private ServiceLogger logger;
	
	/**
	 * Invoke an XTS morphlet and return its output.
	 * 
	 * @param morphletName
	 * @param input
	 * @param env
	 * @return
	 * @throws PipelineException
	 */
	public IPipelineOutput invoke(String morphletName, Document input, Environment env) throws PipelineException
	{
		// The timer runs only when a logger exists and perf level LEVEL2 is on, and it is stopped in
		// finally only if it was started.
		Object xtsRequestTimer = null;
		if ( logger != null && logger.isPerfLevelEnabled( ServiceLogger.LEVEL2 ) )
			xtsRequestTimer = logger.startTimer( ServiceLogger.LEVEL2, "invoke", "Create XTSEnv + execute", null ) ;
		
		// Created before try so that finally can clean up any environment that was actually built.
		XTSEnvironment xtsenv = createXTSEnvironment(morphletName, env);
		try
		{				
			XTSProcessor xtsProcessor = XTSProcessor.getInstance(this.CALLER_ID);
			
			xtsProcessor.execute(morphletName, input, xtsenv);
			
			// The result is read from the input document after execute has run, and no content
			// list is passed, so a referenced content object is not handed back.
			return getOutputResponse(input, env, xtsenv, null);
		}
		catch(XTSException e)
		{
			throw new PipelineException("failed to execute morphlet ",e);
		}
		finally
		{
			xtsenv.cleanup();
			
			if (xtsRequestTimer != null)
				logger.stopTimer(xtsRequestTimer);
		}		
	}
	
	
	/**
	 * Invoke an XTS morphlet.
	 * The content blob stream that the xts morphlet may return is not processed.
	 * 
	 * @param morphletName
	 * @param input
	 * @param env
	 * @throws PipelineException
	 */
	public void invokeNoResultProcess(String morphletName, Document input, Environment env) throws PipelineException
	{
		// Same setup and cleanup as invoke, but no output is built; a successful run returns
		// nothing.
		Object xtsRequestTimer = null;
		
		if ( logger != null && logger.isPerfLevelEnabled( ServiceLogger.LEVEL2 ) )
				xtsRequestTimer = logger.startTimer( ServiceLogger.LEVEL2 , "invokeNoResultProcess", "Create XTSEnv + execute", null );
								
		XTSEnvironment xtsenv = createXTSEnvironment(morphletName, env);
		try 
		{
			XTSProcessor.getInstance(this.CALLER_ID).execute(morphletName, input, xtsenv);
		} 
		catch (XTSException e)
		{				
			//Get root exception cause if it is an XTSSoapFaultException.
			//If the root cause soap exception has a message of CM-REQ-4159, rethrow as an InvalidCredentialsFault
			Throwable detail = e;		
			XTSException xtserr = null;
			// Walks down the getDetail chain. xtserr ends as the deepest XTSException and detail
			// as what it wraps, or xtserr itself when its detail is null. For example, e wrapping
			// X2 wrapping an IOException gives xtserr = X2 and detail = the IOException.
			while ( detail instanceof XTSException && (xtserr = (XTSException)detail) != null && xtserr.getDetail() != null )
			{
				detail = xtserr.getDetail();
			}
		
			// Only that deepest XTSException is checked for a SOAP fault.
			if( xtserr instanceof XTSSoapFaultException)
			{			
		    	// The fault text is read in 4096-char chunks into one buffer, so the code can be
		    	// found anywhere in it.
		    	Reader r = ((XTSSoapFaultException)xtserr).getFaultReaderCopy();
		    	StringBuffer buf = new StringBuffer();
		    	try
		    	{
					int read = 0;
					char[] cbuf = new char[4096];
					
					// read the whole fault into the buffer
					while ((read = r.read(cbuf, 0, cbuf.length)) != -1)
					{
						buf.append(cbuf, 0, read);
					}

				
					if( buf.toString().indexOf("CM-REQ-4159") != -1)										
						throw new InvalidCredentialsFault("pf.fragment.server.invalidcredentials", null, xtserr);
				}
		    	catch (IOException ex)
				{
					throw new PipelineException("failed to read soap fault", ex);
				}
			}
			
			// Reached for every other failure, including a SOAP fault without that code; the root
			// cause, not e, becomes the cause.
			throw new PipelineException("failed to execute morphlet ",detail);
		}
		finally
		{
			xtsenv.cleanup();
			
			if (xtsRequestTimer != null)
				logger.stopTimer(xtsRequestTimer);
		}		
		return;
	}
	
	/**
	 * Uses only the first part element under the document's output element. An entity body with a
	 * refId is streamed byte for byte from the XTS content store, and the content object is
	 * appended to contentObjList when one is given. Without a refId, the body's child elements are
	 * copied as XML. A part without an entity body yields an empty output, and no part at all
	 * yields an error element.
	 */
	protected IPipelineOutput getOutputResponse(Document inputdoc, Environment env, XTSEnvironment xtsenv, List contentObjList) throws PipelineException
	{
		Object getOutputResponseTimer = null;
		try
		{
			if ( logger != null && logger.isPerfLevelEnabled( ServiceLogger.LEVEL2 ) )
				getOutputResponseTimer = logger.startTimer( ServiceLogger.LEVEL2, "getOutputResponse", "Getting xts output response", null );	
			
			IPipelineOutput output = PipelineOutputFactory.getInstance().createOutput();
								
			Element outputElement = inputdoc.getRootElement().element("output");
			List partElemList = outputElement.elements(XTSConstants.ELEM_NM_PART);
			
			if(partElemList.size() > 0)
			{
				Element partElem = (Element)partElemList.get(0);
				Element eb = partElem.element(XTSConstants.ELEM_NM_ENTITYBODY);	
				if ( eb == null )
					//No entity body specified in xts output 
					return output;
				
				String refId = eb.attributeValue("refId");	
				if(refId != null)
				{
					// An unknown refId is reported with the refId as the message argument.
					XTSOutputObject obj = xtsenv.getContentStream(refId);
					if(obj == null)
					{
						//error: invalid refId
						String [] args = { refId};
						throw new PipelineException("output.invalidrefid", args);
					}
					InputStream is = obj.getInputStream();					
					OutputStream os = output.getOutputStream();
					byte buff[] = new byte[1024];
					int read = 0;
					while((read = is.read(buff)) != -1)
					{
						os.write(buff, 0, read);
					}
					os.close();
					
					if (contentObjList != null)
					{				
						//add this obj to the caller's content list
						contentObjList.add(obj);
					}
				}
				else
				{
					//inline xml.  there can be more than one child element in entitybody.
					List innerElements = eb.elements();	                 			
                 			
					String xmlcontent= null;
					// One child is copied as is. Zero or several children are wrapped so the
					// copied XML has a single root: children a and b become
					// <result><a/><b/></result>, and no children give an empty result element.
					if ( innerElements.size() == 1 )
					{
						xmlcontent = ((Element)innerElements.get(0)).asXML();
					}
					else
					{
						//generate a wrapper before returning to client
						StringBuffer sb = new StringBuffer();
						sb.append("<result>");
						Iterator it = innerElements.iterator();
						while (it.hasNext())
						{
							Element e = (Element)it.next();
							sb.append(e.asXML());
						}
						sb.append("</result>");
						xmlcontent = sb.toString();
					}	                 			
                 			
					XMLStreamWriter writer = output.getXMLStreamWriter();
	                 			
					if(xmlcontent != null)
					{                    				
						StaxUtils.copyCurrentElement(XMLStreamFactory.createXMLStreamReader(new StringReader(xmlcontent)), writer);	        					
					}	
					writer.flush();
					writer.close();
				}	                 			
			}
			else
			{
				XMLStreamWriter writer = output.getXMLStreamWriter();
                writer.writeStartElement("error");
                writer.writeCharacters("no output elements in xts output");
                writer.writeEndElement();
                writer.flush();
			}
			
			return output;
		}
		catch (XMLStreamException e) {
			if(logger != null)
				if ( logger.isErrorEnabled())
					logger.error("cannot build xts output" ,e );
			throw new PipelineException("cannot build xts output ",e);
		}
		catch (XTSException e) {
			if(logger != null)
				if ( logger.isErrorEnabled())
					logger.error("cannot build xts output" ,e );
			throw new PipelineException("cannot build xts output ",e);
		}
		catch (IOException e) {
			if(logger != null)
				if ( logger.isErrorEnabled())
					logger.error("could not read XTS output",e );
			throw new PipelineException("could not read XTS output ",e);
		}
		finally
		{
			if (getOutputResponseTimer != null)
				logger.stopTimer(getOutputResponseTimer);
		}
	}
	
	/**
	 * The product locale string becomes the language alone, with no country or variant.
	 */
	protected XTSEnvironment createXTSEnvironment(String morphletName, Environment env){
		XTSEnvironment xtsenv = new XTSEnvironment(this.CALLER_ID);
		xtsenv.setMorphletName(morphletName);
		Locale locale = new Locale(env.getProductLocale());
		xtsenv.setLocale(locale);
		xtsenv.setLookupList(LocaleUtils.createLookupList(locale, false));
		// add request and session context for debugging  
		xtsenv.setRequestContext( ServiceLoggerImpl.getRequestId() );
		xtsenv.setSessionContext( ServiceLoggerImpl.getSessionId() );
		xtsenv.setStepContext("");
		xtsenv.setSubRequestContext("");
		return xtsenv;
	}

	
	public XTSProcessorWrapper(ServiceLogger sLogger)
	{
		// A null logger stays null, which turns off every timer and error log in this class.
		this.logger = sLogger!=null ? sLogger.cloneForClass(XTSProcessorWrapper.class) : null;
	}	
	
}
