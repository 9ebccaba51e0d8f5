/*
 * Records the state of one pipeline run that the process instances share: the ids already
 * executed, the instance where an error started, and whether debug mode is on. setDebugMode
 * enables debugging only for the "pipeline" or "record" commands and creates the DebugHelper once,
 * keeping it even if debugging is later switched off. markProcessAsExecuted forwards to the helper
 * only while debug mode is on, whereas updateOutputForDebug depends only on whether a helper was
 * ever created.
 */
package com.norbevia.portal.xml.pipeline;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.xml.pipeline.io.IPipelineOutput;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * This class is responsible for providing a control I/O for pipeline definitions.
 * 
 */
public class RuntimeTrace
{

  private static final String XML_DUMP_OUTPUT_LABEL = "debug.xmldump";

  /**
   * Ids in execution order; contains() scans the list.
   */
  private List executedProcesses;

  private ProcessInstance errorOriginProcess;

  private String debugCommand;

  private DebugHelper debugHelper;

  private Pipeline pipeline;

  private PipelineDefinition pipelineDefinition;

  protected ServiceLogger logger;

  private boolean isDebugMode = false;

  /**
   * Static set shared by every trace, holding the accepted debug commands.
   */
  static HashSet VALID_DEBUG_MODE = new HashSet();
  static
  {
    VALID_DEBUG_MODE.add( "pipeline" );
    VALID_DEBUG_MODE.add( "record" );
  }

  public RuntimeTrace( Pipeline pipeline, PipelineDefinition pipelineDefinition, ServiceLogger logger )
  {
    this.logger = logger;
    this.pipelineDefinition = pipelineDefinition;

    executedProcesses = new ArrayList();

    this.pipeline = pipeline;
  }

  /**
   * Debug mode must be set before processes run, or the helper misses their executed marks.
   */
  public void markProcessAsExecuted( String id )
  {
    executedProcesses.add( id );

    if ( isDebugMode() )
    {
      debugHelper.setProcessAsExecuted( id );
    }
  }

  public boolean isProcessExecuted( String id )
  {
    return executedProcesses.contains( id );
  }

  /**
   * Overwrites any earlier origin, so the last call wins.
   */
  public void addErrorOriginProcess( ProcessInstance processInstance )
  {
    errorOriginProcess = processInstance;
  }

  public ProcessInstance getErrorOriginProcess()
  {
    return errorOriginProcess;
  }

  public boolean isDebugMode()
  {
    return isDebugMode;
  }

  public String getDebugCommand()
  {
    return debugCommand;
  }

  /**
   * The command is stored even when invalid; any other value, null included, switches debug mode
   * off without discarding an existing helper.
   */
  public void setDebugMode( String debug )
  {
    debugCommand = debug;

    if ( VALID_DEBUG_MODE.contains( debugCommand ) )
    {
      //need create debugHelper because we need it in other several places.
      enableDebugMode();
    }
    else
    {
      isDebugMode = false;
    }
  }

  protected void enableDebugMode()
  {
    isDebugMode = true;

    if ( debugHelper == null )
    {
      debugHelper = new DebugHelper( pipeline );
    }
  }

  /**
   * When the helper yields a debug dump, it is registered under "debug.xmldump" and that label is
   * returned in place of the requested output; otherwise outputName comes back unchanged.
   */
  public String updateOutputForDebug( String outputName ) throws PipelineException
  {
    // Check and send information for debugging purpose
    if ( debugHelper != null )
    {
      IPipelineOutput output = debugHelper.getPipelineDebugOutput( pipelineDefinition, logger );
      if ( output != null )
      {
        pipeline.addOutput( XML_DUMP_OUTPUT_LABEL, output );
        outputName = XML_DUMP_OUTPUT_LABEL;
      }
    }

    return outputName;
  }

  public DebugHelper getDebugHelper()
  {
    return debugHelper;
  }

}
