/*
 * Adapter that gives stages typed access to a wrapped PipelineContext. Each getter reads a fixed
 * parameter name from the wrapped context and casts the result to the expected type. The remaining
 * methods forward directly to the wrapped context. The superclass is built with a null process
 * instance and pipeline, so the methods declared here bypass that superclass state entirely.
 */
package com.norbevia.portal.fragment.producer.stage;

import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.meta.NamedList;
import com.norbevia.portal.fragment.producer.helpers.Preferences;
import com.norbevia.portal.fragment.producer.helpers.XMLParameters;
import com.norbevia.portal.schemas.fragments.Fragment;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.utils.XMLString;
import com.norbevia.portal.xml.pipeline.Pipeline;
import com.norbevia.portal.xml.pipeline.PipelineContext;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.pipeline.ProcessInstance;
import com.norbevia.portal.xml.pipeline.io.IPipelineOutput;

import java.io.InputStream;
import java.io.Reader;
import java.util.Enumeration;

import javax.xml.stream.XMLStreamReader;

public class StageContext extends PipelineContext
{
	/**
	 * The wrapped context. It is assigned once in the public constructor, and every getter and
	 * forwarding method declared here reads through it.
	 */
	PipelineContext context;
	
	public StageContext(PipelineContext context) 
	{
		// The private constructor satisfies the superclass with nulls. The wrapped context is
		// assigned only after that call returns.
		this(null, null);
		this.context = context;
	}
	
    private StageContext(ProcessInstance processInstance, Pipeline pipeline)
    {
        super(processInstance, pipeline);
    }
    
    /**
     * Each getter returns the named parameter cast to its type. A parameter stored under the name
     * with another type throws ClassCastException.
     */
    public XMLParameters getTransientParams()
    {
        return (XMLParameters)context.getParam( "transients" );
    }
    
    public XMLParameters getInteractionParams()
    {
        return (XMLParameters)context.getParam( "interactions" );
    }

    public XMLParameters getCustomsParams()
    {
    	return (XMLParameters)context.getParam( "customs" );
    }

    public XMLParameters getStateParams()
    {
        return (XMLParameters)context.getParam( "state" );
    }
    
    /**
     * Stage.execute reads "frag-mode" from this object to decide whether executeImpl runs.
     */
    public Parameters getControllerParams()
    {
        return (Parameters)context.getParam( "controllerParams" );
    }
       
    public Parameters getRequestParameters()
    {
        return (Parameters)context.getParam( "params" );
    }
    
    public Fragment getFragment()
    {
        return (Fragment)context.getParam( "fragment" );
    }

    public Preferences getPreferences()
    {
        return (Preferences)context.getParam( "preferences" );
    }
    
    public XMLString getBusHeader()
    {
    	return (XMLString) context.getParam( "busHeader" );    
    }

    public NamedList getRequestCookies()
    {
    	return (NamedList)context.getParam( "requestCookies" );        
    }

	public String getPassport()
    {
    	return (String)context.getParam( "passport" );        
    }

	public String getExtraInfo()
    {
    	return (String)context.getParam( "extraInfo" );        
    }

	public String getMessageFile()
    {
		return (String)context.getParam( "message" );        
    }
	
	/**
	 * Outputs go into the wrapped context. That is why Stage.execute's forwarding loop, which
	 * queries the original context, sees them as already available.
	 */
	public void addOutput(String name, IPipelineOutput output)
	{
		context.addOutput(name, output);
	}
	public void addTraceXML(String name, XMLStreamReader xsr)
	{
		context.addTraceXML(name, xsr);
	}
	public boolean canOutput(String name)
	{
		return context.canOutput(name);
	}
	public void forwardInputAsOutput(String inputName, String outputName)
	{
		context.forwardInputAsOutput(inputName, outputName);
	}
	public Environment getEnv()
	{
		return context.getEnv();
	}
	public Reader getInputAsReader(String name) throws PipelineException
	{
		return context.getInputAsReader(name);
	}
	public InputStream getInputAsStream(String name) throws PipelineException
	{
		return context.getInputAsStream(name);
	}
	public XMLStreamReader getInputAsXMLStreamReader(String name)
			throws PipelineException
	{
		return context.getInputAsXMLStreamReader(name);
	}
	public Enumeration getInputNamesEnumeration()
	{
		return context.getInputNamesEnumeration();
	}
	public Enumeration getOutputNamesEnumeration()
	{
		return context.getOutputNamesEnumeration();
	}
	/**
	 * getRequiredParam and the executeWhenInMode check in Stage both read parameters through this
	 * forwarding method.
	 */
	public Object getParam(String name)
	{
		return context.getParam(name);
	}
	public Enumeration getParamNamesEnumeration()
	{
		return context.getParamNamesEnumeration();
	}
	public boolean isDebugMode()
	{
		return context.isDebugMode();
	}
}
