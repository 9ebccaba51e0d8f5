/*
 * Runs an XSL transformation over an input document built from the stage context and passes the
 * serialized result on as a pipeline output. getTransformation resolves the stylesheet from the
 * required "stylesheet" param and the optional comma-separated "logicsheets" param. executeImpl
 * records the input document through FragmentUtils, replays it into the transformation, and writes
 * the result into a new pipeline output. handleResult then decides where that output goes, and
 * subclasses override it to split the result. Every exception along the way is logged and wrapped
 * in a PipelineException.
 */
package com.norbevia.portal.fragment.producer.process;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.XSLTFactory;
import com.norbevia.portal.fragment.producer.FragmentUtils;
import com.norbevia.portal.fragment.producer.stage.Stage;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.utils.LocalizableException;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.pipeline.io.IPipelineOutput;
import com.norbevia.portal.xml.pipeline.io.PipelineOutputFactory;
import com.norbevia.portal.xml.pipeline.utils.XMLPipeInputSource;
import com.norbevia.portal.xml.pipeline.utils.XMLPipeParser;
import com.norbevia.portal.xml.stream.XMLRecorderStreamWriter;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import jd.xml.util.XmlSource;
import jd.xml.xslt.Transformation;
import jd.xml.xslt.XsltResult;
import jd.xml.xslt.format.OutputFormat;

import org.xml.sax.InputSource;

/**
 * A pipeline process that will perform an XSL transformation.
 */
public class XSLTProcess extends Stage {


	private ServiceLogger logger;

	public XSLTProcess(ServiceLogger logger)
	{
		super(logger);
		this.logger = (logger != null) ? logger.cloneForClass(XSLTProcess.class) : null;
	}

	/**
	 * Only the first name in the enumeration receives the output; when the context declares no
	 * output names, the result is not added anywhere.
	 */
	protected void handleResult(StageContext context, IPipelineOutput output, OutputFormat format) throws PipelineException, XMLStreamException {	
		Enumeration enumeration = context.getOutputNamesEnumeration();
		if (enumeration.hasMoreElements()) {
			String outputName = (String) enumeration.nextElement();
			context.addOutput(outputName, output);
		}
	}

	public void initialize(Map inputs) throws PipelineException {

	}

	/**
	 * Retrieves the xls transformation based on the configuration
	 * parameters defined in this object.
	 * 
	 * @return The transformation based on the configuration parameters.
	 * @throws LocalizableException If the transformation options cannot be retrieved.
	 */
	protected Transformation getTransformation(StageContext context) throws LocalizableException
	{
		// For example, "a.xsl,b.xsl" gives the list [a.xsl, b.xsl]; StringTokenizer drops empty
		// tokens, so "a,,b" yields two entries, and an absent or empty param leaves the list null.
		String logicSheetsParam = (String)context.getParam("logicsheets");
		List logicSheets = null;
		if(logicSheetsParam != null && logicSheetsParam.length()>0)
		{
			StringTokenizer tokens = new StringTokenizer(logicSheetsParam,",");
			logicSheets = new ArrayList(tokens.countTokens());
			while (tokens.hasMoreTokens())
			{
				logicSheets.add(tokens.nextToken());
			}
		}
		// getRequiredParam supplies the stylesheet name, and the message file, product locale and
		// environment are passed along to the factory with it.
		return XSLTFactory.getInstance().getStylesheet((String)getRequiredParam("stylesheet",context),logicSheets,context.getMessageFile(), context.getEnv().getProductLocale(), context.getEnv());
	}

	public void executeImpl(StageContext context)
	throws PipelineException
	{	    
		try {
			Transformation stylesheet = getTransformation(context);
						
			// The recorder keeps the written events so they can be read back as a StAX reader; the
			// debug trace below takes its own reader from the recorder instead of reusing input.
			XMLRecorderStreamWriter xsw = XMLStreamFactory.createXMLRecorderStreamWriter();
			FragmentUtils.createInputDocument(context,xsw);
			XMLStreamReader input = xsw.toXMLStreamReader();			
			
			if(context.isDebugMode())
			{
				context.addTraceXML("xslt_input_document", xsw.toXMLStreamReader());
			}
	    
			// When no reader is produced, no output is created and handleResult is not called.
			if(input != null)
			{
				IPipelineOutput output = PipelineOutputFactory.getInstance().createOutput();
				Writer writer = output.getWriter();
				
				// The StAX reader is wrapped as a SAX InputSource, and XMLPipeParser is set on the
				// source in place of its default parser.
				InputSource inputSource = new XMLPipeInputSource(input);
				XmlSource source = new XmlSource(inputSource);

				source.setParser(new XMLPipeParser());

				XsltResult result = new XsltResult("", writer, false);				
				stylesheet.transform(source, result);

				// The writer is closed before handleResult so that the output is complete;
				// XSLTStageProcess reads it back through toXMLStreamReader.
				writer.close();
				
				input.close();
				
				handleResult(context, output, stylesheet.getOutputFormat());
			}			
		} catch (Exception e) {
			if(logger != null && logger.isErrorEnabled())
			{
				logger.error("Process '"+getName()+"' failed to execute",e);
			}
			throw new PipelineException("Process '"+getName()+"' failed to execute",e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.portal.fragment.producer.stage.Stage#canShare()
	 */
	public boolean canShare() {
		return true;
	}

}
