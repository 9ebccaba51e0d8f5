/*
 * Wraps one pipeline process with its parameters, named inputs and outputs, and the other process
 * instances it depends on, and runs it in dependency order. resolveDependencies looks up, through
 * the PipelineDefinition, the instance that produces each input label and records it as a
 * dependency. Labels without a producer that end in ".xml" are read from the Environment into
 * inline outputs instead. process() first runs each dependency not yet executed, using the
 * pipeline's pending flags to detect cycles, and then processImpl executes the wrapped process
 * with a fresh PipelineContext. init passes only the inline outputs that exist when it is called,
 * so resolveDependencies has to run before it.
 */
package com.norbevia.portal.xml.pipeline;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.soap.SOAPConnectionProperties;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.utils.ThreadLocalPropertyManager;
import com.norbevia.portal.xml.pipeline.io.IPipelineOutput;
import com.norbevia.portal.xml.pipeline.io.PipelineOutputFactory;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Object representation of an xml pipeline process. This class basically decorates the process interface with the logic
 * related to process execution control.
 * 
 */
public class ProcessInstance
{
  /**
   * Wrapped process; init initializes it only when it cannot be shared, and processImpl executes
   * it.
   */
  private IProcess process;

  /**
   * Instances whose outputs feed this one's inputs, in the order resolveDependencies found them;
   * the same producer appears twice when two input labels map to it.
   */
  private List dependencies;

  /**
   * Parameter name to value; a later addParameter with the same name replaces the value.
   */
  private Map params;

  /**
   * Input name to content supplied directly rather than by another process; init turns these into
   * the process's initial inputs.
   */
  private Map inlineOutputs;

  /**
   * Input name to label, kept in insertion order, so dependencies resolve in the order inputs were
   * added and findInputName returns the earliest name that carries a label.
   */
  private Map inputLabels;

  private Map outputLabels;

  private String id;

  private String errorOutput;

  private PipelineDefinition pipelineDefinition;

  private ServiceLogger logger;

  /**
   * The id is required because the pipeline tracks pending and executed processes by it. A null
   * logger turns off the execution timing in processImpl.
   */
  public ProcessInstance( String id, IProcess process, PipelineDefinition pipelineDefinition, ServiceLogger logger )
  {
    if ( id == null )
    {
      throw new NullPointerException( "the id must not be null" );
    }

    this.logger = logger != null ? logger.cloneForClass( ProcessInstance.class ) : null;

    this.pipelineDefinition = pipelineDefinition;
    this.process = process;
    this.id = id;
    dependencies = new ArrayList();
    params = new HashMap();
    inputLabels = new LinkedHashMap();
    outputLabels = new LinkedHashMap();
    inlineOutputs = new HashMap();
  }

  /**
   * Each inline output becomes an XMLStreamReader keyed by input name. The readers are built even
   * when the process can be shared and initialize is skipped.
   */
  public void init() throws PipelineException
  {
    // NOTE: if certain processes can be shared, we may need to initialize them
    // with content unique to a request.
    Map inlineInputs = new HashMap();
    Map.Entry entry;
    for ( Iterator it = inlineOutputs.entrySet().iterator(); it.hasNext(); )
    {
      entry = (Map.Entry) it.next();
      inlineInputs.put( entry.getKey(), ( (IPipelineOutput) entry.getValue() ).toXMLStreamReader() );
    }

    if ( !process.canShare() )
    {
      process.initialize( inlineInputs );
    }
  }

  public String getId()
  {
    return id;
  }

  public void addParameter( String name, String value )
  {
    params.put( name, value );
  }

  /**
   * A missing or empty name falls back to the label, so addInput(null, "a.xml") stores "a.xml" ->
   * "a.xml". Adding the same name again replaces its label.
   */
  public void addInput( String name, String label )
  {
    if ( name == null || name.length() == 0 )
    {
      name = label;
    }

    inputLabels.put( name, label );
  }

  /**
   * Same name fallback as addInput: an empty name becomes the label.
   */
  public void addOutput( String name, String label )
  {
    if ( name == null || name.length() == 0 )
    {
      name = label;
    }

    outputLabels.put( name, label );
  }

  public String getParamValue( String paramName )
  {
    return (String) params.get( paramName );
  }

  public Enumeration getParamNamesEnumeration()
  {
    return new Enumeration()
    {

      Iterator it = params.entrySet().iterator();

      public boolean hasMoreElements()
      {
        return it.hasNext();
      }

      public Object nextElement()
      {
        Map.Entry entry = (Map.Entry) it.next();

        return entry.getKey();
      }

    };
  }

  public String getInputLabel( String inputName )
  {
    return (String) inputLabels.get( inputName );
  }

  /**
   * Lists the input names first and then the inline output names, so a name present in both maps
   * is returned twice. The hasMore flag lets the switch to inlineOutputs happen only once; after
   * that, hasMoreElements just reports the second iterator.
   */
  public Enumeration getInputNamesEnumeration()
  {
    return new Enumeration()
    {

      Iterator it = inputLabels.entrySet().iterator();

      boolean hasMore = true;

      public boolean hasMoreElements()
      {
        boolean hasNext = it.hasNext();

        if ( !hasNext && hasMore )
        {
          // switch to the inline outputs that serve as inputs.
          it = inlineOutputs.entrySet().iterator();

          hasMore = false;

          hasNext = it.hasNext();
        }

        return hasNext;
      }

      public Object nextElement()
      {
        Map.Entry entry = (Map.Entry) it.next();

        return entry.getKey();
      }

    };
  }

  public String getOutputLabel( String outputName )
  {
    return (String) outputLabels.get( outputName );
  }

  public Enumeration getOutputNamesEnumeration()
  {
    return new Enumeration()
    {
      Iterator it = outputLabels.entrySet().iterator();

      public boolean hasMoreElements()
      {
        return it.hasNext();
      }

      public Object nextElement()
      {
        Map.Entry entry = (Map.Entry) it.next();

        return entry.getKey();
      }
    };
  }

  public IPipelineOutput getInlineOutput( String name )
  {
    return (IPipelineOutput) inlineOutputs.get( name );
  }

  /**
   * Depth-first run. For example, if A depends on B and B depends on A, A is marked pending,
   * B.process runs, and B's call back into A.process finds A pending and throws. The pending flag
   * is cleared before processImpl, and this method does not itself check whether this id has
   * already executed.
   */
  public void process( Pipeline pipeline ) throws PipelineException
  {
    if ( pipeline.isProcessPending( getId() ) )
    {
      throw new PipelineException( "Circular dependency detected for process id=" + getId() );
    }
    pipeline.markProcessPending( getId(), true );

    ProcessInstance processInstance;
    for ( Iterator it = dependencies.iterator(); it.hasNext(); )
    {
      processInstance = (ProcessInstance) it.next();

      // A producer shared by several dependents runs only once, because processImpl marks it
      // executed.
      if ( pipeline.getRuntimeTrace().isProcessExecuted( processInstance.getId() ) )
      {
        continue;
      }

      processInstance.process( pipeline );
    }

    pipeline.markProcessPending( getId(), false );

    processImpl( pipeline );
  }

  /**
   * The PipelineContext exposes this instance and the pipeline to the process, which reads its
   * inputs and parameters through it.
   */
  protected void processImpl( Pipeline pipeline ) throws PipelineException
  {
    // prevent subsequent execution
    // This is required for the one-to-many dependencies:
    // a discarded process might provide() the wrong output to
    // one of the dependent process.
    pipeline.getRuntimeTrace().markProcessAsExecuted( getId() );

    // basically, we all inputs of a process are provided
    PipelineContext pipelineContext = new PipelineContext( this, pipeline );
    try
    {
      // In debug mode, the context is published in a thread-local for code called during execute
      // and cleared afterwards. The catch block clears it too, so it is removed on failure as
      // well.
      if ( pipeline.getRuntimeTrace().isDebugMode() )
      {
        // at this point, doing this should be ok
        ThreadLocalPropertyManager.set( SOAPConnectionProperties.PROP_PIPELINE_CONTEXT, pipelineContext );

        // generate the parameter debug information
        pipeline.getRuntimeTrace().getDebugHelper().takeProcessParamPreExecutionSnapshot( getId(), pipelineContext );
      }

      Object executeTimer = null; // key to track process execution time

      // Timing is taken only at perf level LEVEL4. The timer is stopped only when one was started.
      if ( logger != null && logger.isPerfLevelEnabled( ServiceLogger.LEVEL4 ) )
      {
        executeTimer = logger.startTimer( ServiceLogger.LEVEL4, "process", process.getClass().getName(), null );
      }

      process.execute( pipelineContext );

      if ( executeTimer != null )
      {
        logger.stopTimer( executeTimer );
      }

      if ( pipeline.getRuntimeTrace().isDebugMode() )
      {
        // generate the parameter debug information
        pipeline.getRuntimeTrace().getDebugHelper().takeProcessParamPostExecutionSnapshot( getId(), pipelineContext );

        // at this point, doing this should be ok
        ThreadLocalPropertyManager.set( SOAPConnectionProperties.PROP_PIPELINE_CONTEXT, null );
      }
    }
    catch ( Throwable t )
    {
      if ( pipeline.getRuntimeTrace().isDebugMode() )
      {
        ThreadLocalPropertyManager.set( SOAPConnectionProperties.PROP_PIPELINE_CONTEXT, null );
      }

      // A failure in a dependency propagates through process(), not through the dependent's
      // processImpl, so the recorded origin is the instance whose execute failed.
      pipeline.getRuntimeTrace().addErrorOriginProcess( this );

      // just bubble it up as pipeline exceptions
      // as long as there is only one.

      if ( t instanceof PipelineException )
      {
        throw (PipelineException) t;
      }
      else
      {
        throw new PipelineException( "Unexpected exception while executing"
                                         + " the xml pipeline process '" + getId() + "'", t );
      }
    }
  }

  /**
   * Each input label takes one of three paths: no producer (possibly loaded as inline XML), a
   * producer equal to this instance (rejected), or another instance (recorded as a dependency).
   * Errors are logged through the logger parameter, not the field.
   */
  public void resolveDependencies( Environment env, ServiceLogger logger ) throws PipelineException
  {
    ProcessInstance processToDependOn;

    Iterator it = inputLabels.values().iterator();
    while ( it.hasNext() )
    {
      String inputLabel = (String) it.next();

      processToDependOn = pipelineDefinition.getProcessInstanceForOutput( inputLabel );
      if ( processToDependOn == null )
      {
        // We should consider this an inline output
        // This happens for example when an xml parameter should be treated
        // as an input of a process because of the way pipelines are defined.

        // so, let's read the xml
        if ( !inlineOutputs.containsKey( inputLabel ) && inputLabel.endsWith( ".xml" ) )
        {
          InputStream in = null;
          XMLStreamReader xsr = null;
          try
          {
            in = env.getTargetStream( inputLabel, new Parameters() );

            xsr = XMLStreamFactory.createXMLStreamReader( in );

            IPipelineOutput output = PipelineOutputFactory.getInstance().createOutput();

            XMLStreamWriter xsw = output.getXMLStreamWriter();
            // The document read from the environment is copied into a fresh pipeline output, so it
            // outlives the stream that is closed below.
            StaxUtils.copyCurrentElement( xsr, xsw );

            // consider it a resolved dependency.
            addInlineOutput( this.findInputName( inputLabel ), output );

            // Removing the entry through the values iterator deletes the name from inputLabels, so
            // from then on it is served only from inlineOutputs. findInputName has to run first,
            // while the entry still exists.
            it.remove();
          }
          catch ( DashboardException de )
          {
            if ( logger != null && logger.isErrorEnabled() )
            {
              logger.error( "encountered an error when processing a dashboard funciton", de );
            }
          }
          catch ( XMLStreamException xmlse )
          {
            if ( logger != null && logger.isErrorEnabled() )
            {
              logger.error( "encountered an XML stream exception", xmlse );
            }
          }
          finally
          {
            // The reader is closed before the stream it reads from, and failures on close are
            // ignored.
            if ( xsr != null )
            {
              try
              {
                xsr.close();
              }
              catch ( XMLStreamException e )
              {
                // ignored on close
              }
            }
            if ( in != null )
            {
              try
              {
                in.close();
              }
              catch ( IOException e )
              {
                // ignored on close
              }
            }
          }
        }
      }
      else if ( processToDependOn == this )
      {
        throw new PipelineException( "input and output are for the same"
                                         + " process: " + getId() + " - " + inputLabel );
      }
      else
      {
        dependencies.add( processToDependOn );
      }
    }
  }

  /**
   * Linear scan that returns the first name, in insertion order, whose label equals inputLabel, or
   * null when none does.
   */
  private String findInputName( String inputLabel )
  {
    Iterator it = inputLabels.entrySet().iterator();
    while ( it.hasNext() )
    {
      Map.Entry entry = (Map.Entry) it.next();
      if ( inputLabel.equals( entry.getValue() ) )
      {
        return (String) entry.getKey();
      }
    }

    return null;
  }

  /**
   * A second call with the same input name replaces the earlier output.
   */
  public void addInlineOutput( String inputName, IPipelineOutput output )
  {
    inlineOutputs.put( inputName, output );
  }

  /**
   * The label is only stored and returned here.
   */
  public void setErrorOutputLabel( String label )
  {
    errorOutput = label;
  }

  public String getErrorOutputLabel()
  {
    return errorOutput;
  }

}
