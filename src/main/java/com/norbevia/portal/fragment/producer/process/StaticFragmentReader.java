/*
 * Reads a fragment XML file, named by the stage context's extra info, into the context's fragment
 * object. executeImpl adds a ".xml" suffix when it is missing and opens the file through the
 * environment's target stream. It then moves to the first tag and passes the reader to the
 * fragment only when that root element is named "fragment". Read and parse failures are logged and
 * rethrown as a PipelineException, and the stream is closed whenever it was opened.
 */
package com.norbevia.portal.fragment.producer.process;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.producer.stage.Stage;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.schemas.fragments.Fragment;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

/**
 * This stage will parse a static (hard coded file) and populate the fragment object with it...
 */
public class StaticFragmentReader extends Stage{
	
	/**
	 * Class-specific copy of the logger passed to the constructor; it is null when no logger was
	 * given, which is why every log call below checks it first.
	 */
	private ServiceLogger logger;
	
	public StaticFragmentReader(ServiceLogger logger) {
		super(logger);
		this.logger = (logger != null) ? logger.cloneForClass(StaticFragmentReader.class) : null;
	}

	@Override
	protected void executeImpl(StageContext context) throws PipelineException {
		// The extra info is used with no null check, so the context must supply it; for example
		// "welcome" becomes "welcome.xml", while "welcome.xml" is left unchanged.
		String fileName = context.getExtraInfo();
		InputStream in = null;
				
		try {
			if(!fileName.endsWith(".xml"))
			{
				fileName += ".xml";
			}
			Fragment f = context.getFragment();
			in = context.getEnv().getTargetStream(fileName, null);
			XMLStreamReader xsr =  XMLStreamFactory.createXMLStreamReader(in);
			// nextTag skips whitespace, comments and processing instructions before the root
			// element; other leading content makes the StAX reader throw XMLStreamException, which
			// is handled below.
			int nextEvent = xsr.nextTag();
			if(nextEvent == XMLEvent.START_ELEMENT)
			{
				// Only the local name is compared, so a fragment root element in any namespace is
				// accepted.
				if(!"fragment".equals(xsr.getLocalName()))
				{
					if(logger != null && logger.isErrorEnabled())
					{
						logger.error("invalid xml for '" + fileName + "': '" + xsr.getLocalName() + "'.");
					}
					//it's not a fragment file!!
					throw new PipelineException("pf.pipeline.process.error",new String[]{getName()});	
				}
				// The fragment reads from a reader that is positioned on the root start tag.
				f.read(xsr);				
			}
		} catch (DashboardException e) {
			if(logger != null && logger.isErrorEnabled())
			{
				logger.error("Cannot read '" + fileName + "'", e);
			}
			// The error code carries only the stage name, so the underlying cause survives only in
			// the log entry.
			throw new PipelineException("pf.pipeline.process.error",new String[]{getName()});
		} catch (XMLStreamException e) {
			if(logger != null && logger.isErrorEnabled())
			{
				logger.error("xml exception while reading  '" + fileName + "'", e);
			}
			throw new PipelineException("pf.pipeline.process.error",new String[]{getName()});
		} finally {
			if(in != null)
			{
				// A failure on close is ignored so that it cannot replace the normal result or an
				// exception already in flight.
				try { in.close(); } catch (IOException e) { /* nothing more to do */ }
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.norbevia.portal.fragment.producer.stage.Stage#canShare()
	 */
	public boolean canShare() {
		// The stage keeps no per-call state beyond its logger, because all request data comes from
		// the context.
		return true;
	}

}
