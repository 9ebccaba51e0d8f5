/*
 * Turns a fragment's implementation.xml into a pipeline definition and fills a pipeline's
 * parameters from the request. createPipelineDefinition opens the file through the Environment and
 * runs it through the impl2pipeline stylesheet in transformImplementation. It then feeds the
 * resulting XML text as a StAX reader to a new FragmentProducer, which it initializes and returns.
 * configurePipeline works on a pipeline separately and moves every request parameter except
 * "target" into one NamedParameters value. The transform and its import resolver share the static
 * stylesheet path.
 */
package com.norbevia.portal.fragment.producer;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.XSLTFactory;
import com.norbevia.portal.fragment.meta.NamedParameters;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.utils.LocalizableException;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.xml.pipeline.IPipelineProvider;
import com.norbevia.portal.xml.pipeline.Pipeline;
import com.norbevia.portal.xml.pipeline.PipelineDefinition;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import jd.xml.util.UriResolver;
import jd.xml.util.XmlSource;
import jd.xml.xslt.Stylesheet;
import jd.xml.xslt.XsltException;
import jd.xml.xslt.XsltResult;

import org.xml.sax.SAXException;

public class ProducerPipelineProvider implements IPipelineProvider
{
	// classpath location of the stylesheet; imports are resolved relative to it
	static String xslt_path = "com/norbevia/portal/fragment/producer/xslt/impl2pipeline.xslt";
	
	/**
	 * Produces the pipeline spec text from the implementation stream. When the factory returns a
	 * stylesheet, the whole transform output is buffered in memory and returned as a StringReader.
	 * When it returns null, the input passes through untransformed as an InputStreamReader on the
	 * platform default charset. Each failure kind is logged at error level and rethrown as a
	 * PipelineException with the same message.
	 */
	private static Reader transformImplementation(InputStream in, ServiceLogger logger) throws PipelineException
	{
		try
		{
			Stylesheet s = XSLTFactory.getInstance().getStylesheet(xslt_path, null);
		
			if (s != null)
			{
				StringWriter writer = new StringWriter();
				
				// The resolver below ignores baseuri, so these empty system ids do not affect
				// where imports are loaded from.
				XmlSource source = new XmlSource("", in, true);
				XsltResult result = new XsltResult("", writer, false);
				
				// Stylesheet imports load from the classpath next to xslt_path. An empty href
				// reloads the stylesheet itself, and "common.xslt" becomes
				// "com/norbevia/portal/fragment/producer/xslt/common.xslt".
				s.setUriResolver(new UriResolver() {

					public XmlSource resolveUri(String href, String baseuri) throws IOException
					{
						String path = xslt_path;
						
						if (href != null && href.length() > 0)
						{
							path = path.substring(0, path.lastIndexOf('/')+1) + href;
						}
						
						// getResourceAsStream yields null for a missing resource, and that null is
						// handed to XmlSource as is.
						return new XmlSource("", getClass().getClassLoader().getResourceAsStream(path), true);
					}
					
				});
				
				s.transform(source, result);
				
				return new StringReader(writer.getBuffer().toString());
			}
		}
		catch (XsltException e)
		{
			if (logger.isErrorEnabled())
				logger.error("encountered an xslt error when transforming implementation file", e);
			
			throw new PipelineException("cannot transform implementation file to pipeline spec", e);
		}
		catch (LocalizableException e)
		{
			if (logger.isErrorEnabled())
				logger.error("encountered an error retrieving the stylesheet", e);
			
			throw new PipelineException("cannot transform implementation file to pipeline spec", e);
		}
		catch (IOException e) {
			if (logger.isErrorEnabled())
				logger.error("encountered an IO error when transforming implementation file", e);
			
			throw new PipelineException("cannot transform implementation file to pipeline spec", e);
		}
		catch (SAXException e) {
			if (logger.isErrorEnabled())
				logger.error("encountered a SAX error when transforming implementation file", e);
			
			throw new PipelineException("cannot transform implementation file to pipeline spec", e);
		}
		
		return new InputStreamReader(in);
	}
	
	/**
	 * Returns null rather than throwing when the environment raises a DashboardException or has no
	 * stream for the file; only read failures throw. For path "reports/sales" the file requested
	 * is "reports/sales/implementation.xml".
	 */
	public PipelineDefinition createPipelineDefinition(String path, Environment env, ServiceLogger logger) throws PipelineException
	{
		path += "/implementation.xml";
		
		InputStream in = null;
		
		try
		{
			in = env.getTargetStream(path, null);
		}
		catch (DashboardException e)
		{
			// an exception occured, just eat it and return null
			return null;
		}
		
		if (in != null)
		{
			try 
			{
				// transform the implementation into something usable by the producers
				Reader reader = transformImplementation(in, logger);
				
				XMLStreamReader xsr = XMLStreamFactory.createXMLStreamReader(reader);
				PipelineDefinition def = new FragmentProducer(logger);
				
				// initialize consumes the reader before finally closes the underlying stream,
				// which matters when the reader is the untransformed pass-through.
				def.initialize(xsr, env);
				
				return def;
			}
			catch (XMLStreamException e)
			{
				throw new PipelineException("could read implementation file for path '" + path + "'");
			}
			finally
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					// nothing more can be done here
				}
			}
		}
		
		return null;
	}

	public void configurePipeline(Pipeline pipeline, Environment env)
			throws PipelineException
	{
		// Request parameters travel as the single pipeline param "params", while "target" is set
		// as its own pipeline param and never appears inside "params".
		Parameters parameters = new NamedParameters("params");
		
		// copy all the params from the original request to this new structure
		Enumeration e = env.getParameterNames();
		
		while (e.hasMoreElements())
		{
			String name = (String)e.nextElement();
			// Only the one value getParameter returns is copied, so a parameter sent several times
			// keeps just that value.
			String value = env.getParameter(name);
		
			// the target param is set directly on the pipeline rather than in the params structure
			if("target".equals(name))
			{
				pipeline.setParam("target", value);
				continue;
			}				
			
			parameters.add(name, value);
		}
		
		pipeline.setParam("params", parameters);
	}
}
