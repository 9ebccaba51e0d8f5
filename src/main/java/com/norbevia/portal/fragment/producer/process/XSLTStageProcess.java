/*
 * Runs the same XSLT stage but reads the transformation result back as XML instead of passing it
 * on whole. handleResult looks for a "response" element and examines each start element that
 * follows it. A serializable param that is not read-only is filled from the element. A name the
 * context may output becomes its own output: "render" is converted to HTML, a pass-through input
 * is merged with the previous input of that name, and anything else is copied. Remaining elements
 * are skipped, and the result reader is closed at the end.
 */
package com.norbevia.portal.fragment.producer.process;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.producer.Constants;
import com.norbevia.portal.fragment.producer.FragmentUtils;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.pipeline.io.IPipelineOutput;
import com.norbevia.portal.xml.pipeline.io.PipelineOutputFactory;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

import jd.xml.xslt.format.OutputFormat;

/**
 * Variation of the XSLT process. This process will read the input document for recognized
 * inputs. If any are found, they will be populated in the param objects.
 * 
 * At the end, all of the outputs will be written out to the outputs list. 
 */
public class XSLTStageProcess extends XSLTProcess {

	public XSLTStageProcess(ServiceLogger logger) {
		super(logger);
	}
		
	
	protected void handleResult(StageContext context, IPipelineOutput output, OutputFormat format) throws PipelineException, XMLStreamException
	{
		XMLStreamReader xsr = output.toXMLStreamReader();	
		// If no "response" element is found, no params or outputs are produced and the reader is
		// only closed.
		if(StaxUtils.moveToChildElement("response", xsr))
		{			
			String _name = null;
			while(xsr.hasNext())
			{
				// Only start elements trigger work; end tags and text returned by next() are
				// passed over.
				int event = xsr.next();
				if(event == XMLEvent.START_ELEMENT)
				{
					_name = xsr.getLocalName();
					Object param = context.getParam(_name);
					// A writable param takes precedence over an output of the same name, while
					// read-only params fall through to the output check.
					if((param != null) && (param instanceof IXMLSerializable) && (!Constants.FRAGMENT_READ_ONLY_PARAMS.contains(_name)))
					{
						((IXMLSerializable)param).read(xsr);
					}
					else if(context.canOutput(_name))
					{
						IPipelineOutput newOutput = PipelineOutputFactory.getInstance().createOutput();
						// "render" is written as HTML text to the output's writer; all other names
						// are kept as XML.
						if("render".equals(_name))
						{
							FragmentUtils.xmlToHtml(xsr, newOutput.getWriter());
						}
						else
						{
							XMLStreamWriter xsw = newOutput.getXMLStreamWriter();						
							// For a pass-through input, the new element is merged with the input
							// of the same name that this stage received, so the earlier content is
							// carried forward; when there is no earlier input, the element is
							// copied as is.
							if(Constants.FRAGMENT_PASS_THROUGH_INPUTS.contains(_name))
							{
								XMLStreamReader previousInput = context.getInputAsXMLStreamReader(_name);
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
							// The writer is flushed and closed before the output is registered, so
							// the output holds the whole element.
							xsw.flush();
							xsw.close();
						}						
						context.addOutput(_name, newOutput);
					}
					else
					{
						// Elements that are neither a writable param nor an allowed output are
						// passed over with moveToNextSibling.
						StaxUtils.moveToNextSibling(xsr);
					}
				}
			}
		}
		xsr.close();
	}
}
