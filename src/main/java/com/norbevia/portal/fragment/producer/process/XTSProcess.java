/*
 * Runs an XTS morphlet, named by the required "m" param, on a dom4j copy of the stage's input
 * document, then turns each child of the resulting response into a param update or an output.
 * createInputDocument writes the input through FragmentUtils into a string, parses it with
 * SAXReader, and appends an empty "output" element to the root. The processor stored under the
 * environment property "xts" is invoked on that document. executeImpl then reads the response at
 * output/part/entity body/response and applies the same param and output rules as
 * XSLTStageProcess. XMLStreamException and DocumentException are logged and wrapped in a
 * PipelineException.
 */
package com.norbevia.portal.fragment.producer.process;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.producer.Constants;
import com.norbevia.portal.fragment.producer.FragmentUtils;
import com.norbevia.portal.fragment.producer.bseries.xts.XTSProcessorWrapper;
import com.norbevia.portal.fragment.producer.stage.Stage;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.pipeline.io.IPipelineOutput;
import com.norbevia.portal.xml.pipeline.io.PipelineOutputFactory;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;
import com.norbevia.xts.output.XTSConstants;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * This process runs an XTS morphlet over the input document and
 * turns the elements of its response into params and outputs.
 */
public class XTSProcess extends Stage {
	
	/**
	 * Class-specific logger, or null when none was given.
	 */
	private ServiceLogger logger;
	
	public XTSProcess(ServiceLogger logger)
	{
		super(logger);
		this.logger = (logger != null) ? logger.cloneForClass(XTSProcess.class) : null;
	}

	/**
	 * Executes the XTS process.
	 */
	protected void executeImpl(StageContext context) throws PipelineException
	{
		try {
						
			// "m" is required, so a missing morphlet name fails before any document is built.
			String morphlet = (String)getRequiredParam("m",context);				
			Document input = createInputDocument(context);
			
			if(context.isDebugMode())
			{
				context.addTraceXML("xts_input", elementToReader(input.getRootElement()));
			}
			
			// The environment must hold an XTSProcessorWrapper under "xts"; the next line calls it
			// without a null check.
			XTSProcessorWrapper xts = (XTSProcessorWrapper)context.getEnv().getProperty("xts");
			xts.invokeNoResultProcess(morphlet, input, context.getEnv());					
						
			// This is the "output" element appended by createInputDocument, and the morphlet's
			// result is read from beneath it.
			Element outputElement = input.getRootElement().element("output");
			if(context.isDebugMode())
			{
				context.addTraceXML("xts_output", elementToReader(outputElement));
			}
			
			//should only be one...
			List partElemList = outputElement.elements(XTSConstants.ELEM_NM_PART);
			// Only the first part is used, and an empty part list produces no params or outputs.
			if(partElemList.size()>0)
			{
				Element partElem = (Element)partElemList.get(0);
				// The part must contain an entity body element, because it is dereferenced without
				// a check.
				Element entityBodyElem = partElem.element(XTSConstants.ELEM_NM_ENTITYBODY);
				Element response = entityBodyElem.element("response");
				if(response != null)
				{
					// dom4j returns the direct child elements in document order, so params and
					// outputs are handled in the order the response lists them.
					List responseElements = response.elements();
					if(responseElements != null)
					{
						Iterator it = responseElements.iterator();
						while(it.hasNext())
						{
							Element elem = (Element)it.next(); 
							String name = elem.getName();
							Object param = context.getParam(name);
							// A writable param takes precedence over an output of the same name,
							// and read-only params fall through to the output check.
							if((param != null) && (param instanceof IXMLSerializable) && (!Constants.FRAGMENT_READ_ONLY_PARAMS.contains(name)))
							{
								elementToXML(elem, (IXMLSerializable)param);
							}
							else if(context.canOutput(name))
							{
								IPipelineOutput output = PipelineOutputFactory.getInstance().createOutput();
								// Each output gets a fresh reader over the element's serialized
								// XML, which is closed after its content has been written.
								XMLStreamReader xsr = elementToReader(elem);
								if("render".equals(name))
								{
									FragmentUtils.xmlToHtml(xsr, output.getWriter());
								}
								else
								{
									//non render so make an xml output
									XMLStreamWriter xsw = output.getXMLStreamWriter();
									// A pass-through input is merged with the input of the same
									// name that this stage received; without one, the element is
									// copied unchanged.
									if(Constants.FRAGMENT_PASS_THROUGH_INPUTS.contains(name))
									{
										XMLStreamReader previousInput = context.getInputAsXMLStreamReader(name);
										if(previousInput != null)
										{
											FragmentUtils.mergeInput(xsr, previousInput, xsw);
										}
										else
										{
											StaxUtils.copyCurrentElement(xsr, xsw);
										}
									}
									else
									{
										StaxUtils.copyCurrentElement(xsr, xsw);
									}
									// The XML writer is closed before the output is registered, so
									// the output holds the complete element.
									xsw.close();
								}
								xsr.close();
								context.addOutput(name, output);
							}
						}
					}
				}
			}
		} catch (XMLStreamException e) {
			if(logger != null && logger.isErrorEnabled())
			{
				logger.error("could not write element to xml param",e);
			}
			throw new PipelineException("exception while writing element to xml param",e);
		}
	}
	
	
	/**
	 * Serializes the element and parses it again, then moves to its start tag with nextTag before
	 * read, the same position StaticFragmentReader gives the fragment.
	 */
	private void elementToXML(Element e, IXMLSerializable object) throws XMLStreamException
	{			
		XMLStreamReader xsr = XMLStreamFactory.createXMLStreamReader(new StringReader(e.asXML()));
		xsr.nextTag();
		object.read(xsr);
	}
	
	/**
	 * Unlike elementToXML, the returned reader is not advanced; callers receive it at the start of
	 * the document.
	 */
	private XMLStreamReader elementToReader(Element e) throws PipelineException
	{		
		try {
			return XMLStreamFactory.createXMLStreamReader(new StringReader(e.asXML()));
		} catch (XMLStreamException e1) {		
			if(logger != null && logger.isErrorEnabled())
			{
				logger.error("could not write element to xml output stream",e1);
			}
			throw new PipelineException("exception while writing element to xml output stream",e1);
		}		
	}
	
	private Document createInputDocument(StageContext context) throws PipelineException
	{
		try {
			SAXReader reader = new SAXReader();					
			StringWriter stringWriter = new StringWriter();				
			XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter(stringWriter);			
			FragmentUtils.createInputDocument(context,xsw);
			
			// FragmentUtils writes through StAX while the processor takes a dom4j Document, so the
			// input makes a round trip through a string.
			Document rootDoc = reader.read(new StringReader(stringWriter.getBuffer().toString()));
			// The empty "output" element is appended as the last child of the root and is read
			// back in executeImpl after the morphlet runs.
			rootDoc.getRootElement().addElement("output");  			
			
			return rootDoc;
		} catch (XMLStreamException e) {
			if(logger != null && logger.isErrorEnabled())
			{
				logger.error("an XML stream exception was encountered when trying to create the input document",e);
			}
			throw new PipelineException("cannot create input document",e);
		} catch (DocumentException e) {
			if(logger != null && logger.isErrorEnabled())
			{
				logger.error("an document exception was encountered when trying to create the input document",e);
			}
			throw new PipelineException("cannot create input document",e);
		}
		
	}

	/* (non-Javadoc)
	 * @see com.norbevia.portal.fragment.producer.stage.Stage#canShare()
	 */
	public boolean canShare() {
		// The stage keeps no per-call state beyond its logger, and each call builds its own input
		// document.
		return true;
	}

}
