/*
 * Pipeline stage that sends one Content Manager query with search path "~~" and the request's bus
 * header, then ignores the response. Its only effect is to fail the pipeline when the call fails:
 * a fault whose detail contains "CM-REQ-4159" raises InvalidCredentialsFault, and any other
 * failure is logged and rethrown as PipelineException.
 */
package com.norbevia.portal.fragment.producer.process.common;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.producer.stage.Stage;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.soap.SOAPConnection;
import com.norbevia.portal.soap.SOAPConnectionFactory;
import com.norbevia.portal.soap.SOAPFault;
import com.norbevia.portal.soap.impl.bus.cm.Query;
import com.norbevia.portal.utils.exceptions.InvalidCredentialsFault;
import com.norbevia.portal.xml.pipeline.PipelineException;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.xml.stream.XMLStreamException;

public class ExpiredPassportCheck extends Stage
{
	private ServiceLogger logger;

	public ExpiredPassportCheck(ServiceLogger logger)
	{
		super(logger);
		// A null logger stays null, so each logging call checks for null first.
		this.logger = logger != null ? (ServiceLogger)logger.cloneForClass(ExpiredPassportCheck.class) : null;
	}

	protected void executeImpl(StageContext stageContext) throws PipelineException
	{
		sendCMRequest(stageContext);
	}
	
	private void sendCMRequest(StageContext stageContext) throws PipelineException
	{
		Query query = new Query();
	    Object header = stageContext.getBusHeader();
		// The bus header is passed along so the query runs with the caller's credentials context;
		// a null header is sent as null.
		query.setBusHeader(header != null ? header.toString() : null);
		query.setSearchPath("~~");
		SOAPConnectionFactory factory = (SOAPConnectionFactory)stageContext.getEnv().getProperty("SoapConnectionFactory");
		SOAPConnection connection = factory.createConnection(logger);
		try
		{
			connection.execute(query, (String)stageContext.getEnv().getProperty("contentManager"));
		}
		catch (MalformedURLException e)
		{
			if (logger != null && logger.isErrorEnabled())
			{
				logger.error("bad url.", e);
			}
			throw new PipelineException("pf.pipeline.process.error", new String[]{getName()}, e);
		}
		catch (SOAPFault e)
		{
			// The credentials case is checked before logging, so it is thrown without an error log
			// entry.
			String detail = e.getDetail();
			if (detail != null && detail.indexOf("CM-REQ-4159") != -1)
			{
				throw new InvalidCredentialsFault("pf.fragment.server.invalidcredentials", null, null);
			}
			if (logger != null && logger.isErrorEnabled())
			{
				logger.error("Content Manager returned a fault in the response.", e);
			}
			throw new PipelineException("pf.pipeline.process.error", new String[]{getName()}, e);
		}
		catch (IOException e){
			if (logger != null && logger.isErrorEnabled())
			{
				logger.error("Encountered an IO exception while retrieving the object from cm.", e);
			}
			// Each failure kind maps to its own message key, with the stage name as its argument.
			throw new PipelineException("pf.pipeline.process.io.error", new String[]{getName()}, e);
		}
		catch (XMLStreamException e){
			if (logger != null && logger.isErrorEnabled())
			{
				logger.error("Encountered an xml stream exception while retrieving the object from cm.", e);
			}
			throw new PipelineException("pf.pipeline.process.xml.error", new String[]{getName()}, e);
		}
	}

	public boolean canShare()
	{
		return false;
	}
}
