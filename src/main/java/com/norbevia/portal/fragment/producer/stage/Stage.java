/*
 * Abstract base for pipeline stages. execute wraps the pipeline context in a StageContext and runs
 * the subclass's executeImpl only when the "executeWhenInMode" parameter is absent or equals the
 * controller's "frag-mode". Afterwards, every input the stage may output but did not produce is
 * forwarded unchanged under its own name. Subclasses use getRequiredParam for parameters they
 * cannot work without.
 */
package com.norbevia.portal.fragment.producer.stage;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.xml.pipeline.IProcess;
import com.norbevia.portal.xml.pipeline.PipelineContext;
import com.norbevia.portal.xml.pipeline.PipelineException;

import java.util.Enumeration;
import java.util.Map;

public abstract class Stage implements IProcess
{
	private String name;
    private ServiceLogger logger;
    
    public Stage(ServiceLogger logger)
    {
        // The logger may be null; every later use checks for that before logging.
        this.logger = logger!=null?logger.cloneForClass(Stage.class):null;
    }

    public void initialize(Map inputs) throws PipelineException
    {
    }
    
    /**
     * @return Returns the name.
     */
    public String getName()
    {
        return name;
    }
    /**
     * @param name The name to set.
     */
    public void setName(String name)
    {
        this.name = name;
    }
    
    public void execute(PipelineContext context) throws PipelineException
    {
    	StageContext stageContext = new StageContext(context);
    	
    	String executionMode = (String)stageContext.getParam("executeWhenInMode");

    	// Controller params are read only when a mode is configured. For example,
    	// executeWhenInMode="edit" with frag-mode "view" skips executeImpl.
    	boolean execute = (executionMode == null) || executionMode.equals(stageContext.getControllerParams().getValue("frag-mode"));
    	
    	if (execute)
    	{
    		executeImpl(stageContext);
    	}
    	
    	// This loop runs even when executeImpl was skipped, so inputs still pass through. Outputs
    	// the stage already wrote are left untouched, because StageContext writes into this same
    	// context.
    	Enumeration enumeration = context.getInputNamesEnumeration();
    	while (enumeration.hasMoreElements())
    	{
    		String name = (String)enumeration.nextElement();
    		if (context.canOutput(name) && !context.isOutputAvailable(name))
    		{
    			context.forwardInputAsOutput(name, name);
    		}
    	}
    	
    }
    protected abstract void executeImpl(StageContext context) throws PipelineException;
    
    protected Object getRequiredParam(String name, StageContext stageContext)
    throws PipelineException
    {
    	Object value = stageContext.getParam(name);
    	// Missing parameters are logged only when a logger exists and error logging is enabled;
    	// the exception is thrown in either case.
    	if (value == null)
    	{
    		if ((logger!=null) && logger.isErrorEnabled())
    		{
    			logger.error("Process '"+getName()+"' missing parameter");
    		}
    	
    		throw new PipelineException("The parameter '"+name+"' is required by the process '"+getName()+"'");
    	}
    	
    	return value;
    }
}
