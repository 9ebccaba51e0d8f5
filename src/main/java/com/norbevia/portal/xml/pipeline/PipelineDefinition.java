/*
 * Builds an executable pipeline from an XML description read with StAX, then runs it on demand.
 * readPipeline walks the document, collecting processdef type-to-class-name mappings and pipeline
 * params, and hands each process element to readProcess. readProcess instantiates the plugin and
 * records its inputs, outputs, params and error label in a ProcessInstance. Once parsing ends,
 * every ProcessInstance is initialized and resolves its dependencies in document order.
 * executePipeline runs the process that produces the "target" output and, on failure, can run the
 * failing process's declared error process instead. The class loader and the cache of shareable
 * plugin instances are static, so they are shared by every definition.
 */
package com.norbevia.portal.xml.pipeline;

import com.norbevia.pogo.isolation.ParanoidClassLoader;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.meta.ErrorWrapper;
import com.norbevia.portal.utils.Cache;
import com.norbevia.portal.xml.pipeline.io.IPipelineOutput;
import com.norbevia.portal.xml.pipeline.io.PipelineOutputFactory;
import com.norbevia.portal.xml.stream.StaxUtils;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class PipelineDefinition {

	// Once loaded, this is a list of all process names and their classes
	// that have been defined
	private Map processDefMap = new HashMap();

	// Maps the ProcessInstance that generates the output only once. It is used locally
	// in this instance of defined pipeline (PipelineDefinition)
	private Map outputProcesses = new HashMap();

	// This contains the definition of the pipeline's parameters
	private Map params = new HashMap();

	// This is the list of the processes to execute and their defined inputs and outputs
	private List processInstanceList = new ArrayList();

	// This is a cache of instances of processes which are shared amongst instances
	// of PipelineDefinition
	private static Cache globalProcessCache = new Cache( 0, 0, 0 );

	// This is the classloader used to load all classes specified in processdef
	private static ClassLoader pipelineClassLoader = null;

	/**
	 * Path prefix under which the factory found this definition; it is only stored and returned
	 * here.
	 */
	private String basePath;

	private ServiceLogger logger;


	public PipelineDefinition( ServiceLogger serviceLogger ) {
		// The logger may be null, and every logging call in this class checks for that.
		logger = (serviceLogger != null) ? serviceLogger.cloneForClass( PipelineDefinition.class ) : null;
	}

	private void setupClassLoader( Environment env ) {

		if( "true".equals( env.getProperty( "producer.debug" ))) {
			String dir = (String)env.getProperty( "producer.debug.stages.dir" );
			try {
				URL[] stageDir =  new URL[]{new URL( "file:" + dir )};				
				pipelineClassLoader =  new ParanoidClassLoader( stageDir, PipelineDefinition.class.getClassLoader() );
				return;
			}
			catch( Exception e ) {  }  // Ignore, this will be set in next statement
		}

		pipelineClassLoader = PipelineDefinition.class.getClassLoader();
	}

	private void resetClassLoader( Environment env ) {
		// The global cache must be cleared along with the loader, since its shared instances came
		// from the old loader and would otherwise keep being returned.
		pipelineClassLoader = null;
		globalProcessCache.clear();
		setupClassLoader( env );
	}

	public void setBasePath( String basePath ) {
		this.basePath = basePath;
	}

	public String getBasePath() {
		return basePath;
	}

	public String getParam( String name ) {
		return (String)params.get( name );
	}

	public Enumeration getParamNamesEnumeration() {
		// Yields the names of pipeline-level param elements in HashMap order, without their
		// values.
		return new Enumeration() {
			Iterator it = params.entrySet().iterator();

			public boolean hasMoreElements() {
				return it.hasNext();
			}

			public Object nextElement() {
				Map.Entry e = (Map.Entry) it.next();
				return e.getKey();
			}
		};
	}

	public boolean acceptsParam( String name ) {
		// True for every declared name, even when its select attribute was absent and the stored
		// value is null.
		return params.containsKey( name );
	}

	public void initialize( XMLStreamReader r, Environment env ) throws PipelineException {
		readPipeline( r, env );
	}

	private void readProcess( XMLStreamReader xsr, Environment env ) throws PipelineException {
		// Must be entered with the reader on a process START_ELEMENT. level tracks depth so that
		// the walk stops on the matching end tag. For example, <process><input .../></process>
		// goes 1, 2, back to 1, then 0, and the walk stops there. The reader is left on that end
		// tag for readPipeline to step past.
		try {
			ProcessInstance currentProcessDef = null;
			boolean isInput = false;
			String currentInputName = null;
			String currentInputLabel = null;

			IPipelineOutput inlineOutput = null;

			int level = 0;
			int event = xsr.getEventType();
			while( true ) {
				switch( event ) {
					case XMLStreamConstants.START_ELEMENT :								
						if( isInput ) {
							// Reuse the output mechanism of the pipeline to store the inline document,						
							inlineOutput = PipelineOutputFactory.getInstance().createOutput();
							XMLStreamWriter xsw = inlineOutput.getXMLStreamWriter();
							// Forward the current event to the pipeline output
							StaxUtils.copyCurrentElement( xsr, xsw );						
							xsw.flush();
							xsw.close();
							break; // the copy consumed the inline document's end tag
						} else if( "process".equals( xsr.getLocalName() )) {
							String procId = xsr.getAttributeValue( "", "id" );
							checkProcessSyntaxError( "id", procId, "process", "" );
							String pluginClassName = xsr.getAttributeValue( "", "type" );
							checkProcessSyntaxError( "type", pluginClassName, "process", procId );
							// A type must be declared by a processdef element earlier in the
							// document, because processDefMap is consulted right now. Failures
							// come back as a PipelineCompileError process instead of an exception,
							// so the definition still loads.
							IProcess currentPlugin = createClassInstance( pluginClassName, procId );
							if( currentPlugin != null ) {
								currentProcessDef = new ProcessInstance( procId, currentPlugin, this, logger );
								processInstanceList.add( currentProcessDef );
							}
						} else if( currentProcessDef != null ) {
							// Only input, output, param and error elements are interpreted. Other
							// children are skipped but still counted in level.
							if( "input".equals( xsr.getLocalName() ) ) {
								isInput = true;
								currentInputName = xsr.getAttributeValue( "", "name" );
								currentInputLabel = xsr.getAttributeValue( "", "label" );

							} else if( "output".equals( xsr.getLocalName() ) ) {
								String outputName = xsr.getAttributeValue( "", "name" );
								String outputLabel = xsr.getAttributeValue( "", "label" );
								checkProcessSyntaxError( "label", outputLabel, "output", currentProcessDef.getId() );
								
								currentProcessDef.addOutput( outputName, outputLabel );
								
								// Each output must be generated by a unique process in this given pipeline
								if( outputProcesses.containsKey( outputLabel )) {
									ProcessInstance pi = (ProcessInstance)outputProcesses.get( outputLabel );
									throw new PipelineException( "process '" + currentProcessDef.getId() + 
										"' cannot use output label '" + outputLabel + 
										"'. This label is already in use by process '" + pi.getId() + "'" ); 
								} 
								// outputProcesses maps each label to its single producer.
								// executePipeline relies on it to find the target and error
								// processes. A second declaration of the same label throws, even
								// when the same process declares it twice.
								outputProcesses.put( outputLabel, currentProcessDef );	

							} else if( "param".equals( xsr.getLocalName() ) ) {
								String name = xsr.getAttributeValue( "", "name" );
								String select = xsr.getAttributeValue( "", "select" );
								if( currentProcessDef != null ) {
									checkProcessSyntaxError( "name", name, "param", currentProcessDef.getId() );
									currentProcessDef.addParameter( name, select );
								}

							} else if( "error".equals( xsr.getLocalName() ) ) {
								String outputLabel = xsr.getAttributeValue( "", "label" );
								if( currentProcessDef != null ) {
									// A missing label attribute stores null, and executePipeline
									// then skips error handling for this process.
									currentProcessDef.setErrorOutputLabel( outputLabel );
								}
							}
						}
						level++;
					break;

					case XMLStreamConstants.END_ELEMENT :
						if( "input".equals( xsr.getLocalName() ) ) {
							// The input is finished being read
							if( inlineOutput != null ) {
								// Store the inline document in the current process
								currentProcessDef.addInlineOutput( currentInputName, inlineOutput );	
							} else {
								// Write the input in the process definition
								checkProcessSyntaxError( "label", currentInputLabel, "input", currentProcessDef.getId() );
								currentProcessDef.addInput( currentInputName, currentInputLabel );
							}								
							isInput = false;
							inlineOutput = null;
						}
						level--;
					break;

					case XMLStreamConstants.START_DOCUMENT :
						level++;
					break;

					case XMLStreamConstants.END_DOCUMENT :
						level--;
					break;

					default :
					break;
				}
				if( xsr.hasNext() == false || level <= 0 ) {
					break;
				}
				event = xsr.next();
			}
		}
		catch( RuntimeException t ) {
			if( logger != null && logger.isErrorEnabled()) {
				logger.error( "failed creating pipeline process", t );
			}
			StringBuffer msg = new StringBuffer();
			msg.append( " Failed creating pipeline process. " );
			msg.append( t.getMessage() );
			throw new PipelineException( msg.toString(), t ); 
		}
		catch( Exception t ) {
			if( logger != null && logger.isErrorEnabled()) {
				logger.error( "failed creating process", t );
			}
			throw new PipelineException( "Failed creating process ", t ); 
		}
	}

	private void checkProcessSyntaxError( String attributeName, String attributeValue, String element, String procName ) throws PipelineException { 
		// An empty string is rejected just like a missing attribute.
		if( attributeValue == null || attributeValue.length() == 0 ) {
			String msg = "Missing '" + attributeName + "' attribute for '" + element + "' element. Process: " + procName;
			if( logger != null && logger.isErrorEnabled()) {
				logger.error( "Missing '" + attributeName + "' attribute for '" + element + "' element. Process: " + procName );
			}
			throw new PipelineException( "Pipline bad syntax: " + msg );
		}
	}

	protected void readPipeline( XMLStreamReader xsr, Environment env ) throws PipelineException {

		// Setup a special class loader to load the processes classes specified in processdef
		if( pipelineClassLoader == null ) {
			setupClassLoader( env );
		} else if( "restart".equals( env.getParameter( "frag-debug" ))) {
			resetClassLoader( env );
		}

		int level = 0;
		try {
			int event = xsr.getEventType();
			while( true ) {
				switch( event ) {
					case XMLStreamConstants.START_ELEMENT :
						if( "processdef".equals( xsr.getLocalName() ) ) {
							String definition = xsr.getAttributeValue( "", "definition" );
							// A processdef without a definition is ignored. The name is used as
							// the key even when it is null.
							if( definition != null && definition.length() > 0 ) {
								String name = xsr.getAttributeValue( "", "name" );
								processDefMap.put( name, definition );	
							}

						} else if( "process".equals( xsr.getLocalName() ) ) {
							// readProcess consumes the whole element, so the level is left unchanged
							readProcess( xsr, env );
							break;

						} else if( "param".equals( xsr.getLocalName()) ) {
							String name = xsr.getAttributeValue( "", "name" );
							String select = xsr.getAttributeValue( "", "select" );
							// select is stored as given, and PipelineContext.getParam later
							// enforces the "$" or quoted form on process params that refer to
							// these.
							params.put( name, select );
						}
						level++;
					break;

					case XMLStreamConstants.END_ELEMENT :
						level--;
					break;
										
					case XMLStreamConstants.START_DOCUMENT :
						level++;
					break;

					case XMLStreamConstants.END_DOCUMENT :
						level--;
					break;

					default :
					break;
				}
				
				if( xsr.hasNext() == false || level <= 0 ) {
					break;
				}
				event = xsr.next();
			}

			// Runs only after the whole document has been read, so every process and output label
			// is registered before any process resolves its dependencies.
			resolveDependencies( env );
		}
		catch( PipelineException t ) {
			// Rethrown unchanged so that messages already built by readProcess or
			// checkProcessSyntaxError are not wrapped a second time.
			throw t;
		} 
		catch( Exception t ) {
			if( logger != null && logger.isErrorEnabled()) {
				logger.error( "failed creating pipeline", t );
			}
			throw new PipelineException( "Failed creating pipeline ", t ); 
		}
	}

	private void resolveDependencies( Environment env ) throws PipelineException {
		Iterator it = processInstanceList.iterator();
		while( it.hasNext() ) {
			ProcessInstance pi = (ProcessInstance)it.next();
			pi.init();
			pi.resolveDependencies( env, logger );
		}
	}

	public String executePipeline( Pipeline pipeline ) throws PipelineException {
		// Returns the label of the output that holds the result. For example, if the target "html"
		// is produced by P and P fails, and P's error label "err" is produced by E, then the
		// "error" param is set to an ErrorWrapper of the failure and P's id, E runs, and "err" is
		// returned. If E throws, its exception leaves this method in place of the original one.
		String target = (String)pipeline.getParam( "target" );
		if( target == null || target.length() == 0 ) {
			throw new PipelineException( "The pipeline target is not defined" );
		}

		ProcessInstance targetProcess = getProcessInstanceForOutput( target );
		if( targetProcess == null ) {
			throw new PipelineException( "Cannot find process that produces output '" + target + "'" );
		}
		String outputId = target;

		try {
			if( pipeline.getRuntimeTrace().isDebugMode() ) {
				pipeline.getRuntimeTrace().getDebugHelper().takePipelineParamPreExecutionSnapshot( this );
			}

			targetProcess.process( pipeline );

			if( pipeline.getRuntimeTrace().isDebugMode() ) {
				pipeline.getRuntimeTrace().getDebugHelper().takePipelineParamPostExecutionSnapshot( this );
			}
		}
		// Catch all, including errors
		catch( Throwable e ) {
			boolean errorProcessed = false;

			// The error is not explicitly caught, see if an error process was defined
			ProcessInstance failingProcess = pipeline.getRuntimeTrace().getErrorOriginProcess();
			if( failingProcess != null ) {
				String output = failingProcess.getErrorOutputLabel();

				if( output != null ) {
					ProcessInstance errorProcess = getProcessInstanceForOutput( output );
					if( errorProcess != null ) {
						pipeline.setParam( "error", new ErrorWrapper( e, failingProcess.getId() ));
						errorProcess.process( pipeline );

						outputId = output;
						errorProcessed = true;
					}
				}
			}

			if( !errorProcessed ) {
				// Without a usable error process, a PipelineException propagates unchanged, while
				// any other Throwable, including Errors, is wrapped.
				if( e instanceof PipelineException ) {
					throw (PipelineException)e;
				} else {
					throw new PipelineException( "unexcpected error while executing xml pipeline", e );
				}
			}
		}

		if( pipeline.getRuntimeTrace().isDebugMode() ) {
			// In debug mode the runtime trace may substitute a different output id for the caller
			// to read.
			outputId = pipeline.getRuntimeTrace().updateOutputForDebug( outputId );
		}
		return outputId;
	}

	private ProcessInstance getProcessInstance( String id ) {
		// A linear search in document order. Ids are not checked for uniqueness, so the first
		// match wins, and null is returned when there is none.
		for( int i = 0; i < processInstanceList.size(); ++i ) {
			ProcessInstance pi = (ProcessInstance)processInstanceList.get( i );
			if( pi.getId().equals( id ) ) {
				return pi;
			}
		}
		return null;
	}

	public void dumpProcessXML( Pipeline pipeline, XMLStreamWriter xsw ) throws PipelineException {
		// Processes are dumped in the order the debug helper recorded their execution, not in
		// document order.
		DebugHelper aDebugHelper = pipeline.getRuntimeTrace().getDebugHelper();		
		List executionOrder = aDebugHelper.getExecutionOrder();		
		for( int i = 0; i < executionOrder.size(); ++i ) {
			ProcessInstance pi = getProcessInstance( (String)executionOrder.get( i ) );
			pipeline.getRuntimeTrace().getDebugHelper().dumpProcessXML( pi, xsw );
		}		
	}

	public ProcessInstance getProcessInstanceForOutput( String output ) {
		return (ProcessInstance)outputProcesses.get( output );
	}

	protected RuntimeTrace createRuntimeTrace( Pipeline pipeline ) {
		return new RuntimeTrace( pipeline, this, logger );
	}

	protected boolean hasOutputProcess( String output ) {
		return outputProcesses.get( output ) != null;
	}

	private IProcess createClassInstance( String pluginName, String procName ) {
		// Resolves the type name to a class name through processDefMap, then reuses a cached
		// shared instance for that class name when one exists. Otherwise it loads the class with
		// the static loader and builds a new instance. Only public constructors are considered. A
		// constructor taking a single ServiceLogger is preferred over a no-arg one whatever order
		// they are listed in, because a later no-arg constructor does not replace it. Objects that
		// are not IProcess fall through to the "incompatible" error process.
		String className = (String)processDefMap.get( pluginName );
		IProcess plugin = null;

		if( className == null ) { 
			return new PipelineCompileError( new Exception( "Could not create an instance of process '" + pluginName +"'. The type is not be defined."	) );
		}

		// Check if we have an instance of this class in the global cache
		plugin = (IProcess)globalProcessCache.get( className );
		if( plugin != null ) {
			return plugin;
		}

		try {
			// Create an instance of the plugin class
			Class plugInClass = pipelineClassLoader.loadClass( className );
			if( plugInClass != null ) {
				
				Constructor[] constructors = plugInClass.getConstructors();
				
				// Process pluggins have the following contructors:
				// o with a single com.norbevia.portal.common.logging.ServiceLogger parameter
				// o with no parameters
				boolean hasConstructorWithLogger = false;
				boolean hasEmptyConstructor = false;
				Constructor selectedConstructor = null; // Will be assigned either constructor with logger or empty constructor depending on availability
				for( int i = 0; i < constructors.length; ++i ) {					
					Class[] classes = constructors[i].getParameterTypes();	
					if( classes.length == 1 && classes[0] == ServiceLogger.class ) {
						hasConstructorWithLogger = true;
						selectedConstructor = constructors[i];
					} else if( classes.length == 0 ){
						hasEmptyConstructor = true;
						if( !hasConstructorWithLogger ) {
							selectedConstructor = constructors[i];
						}
					}
				}

				if( hasConstructorWithLogger ) {
					// Create a instance with a logger
					Object o = selectedConstructor.newInstance( new Object[] { logger } );
					if( o instanceof IProcess ) {
						plugin = (IProcess)o;
					}
				} else if( hasEmptyConstructor ) {
					// Create an instance with a no-arg constructor
					Object o = selectedConstructor.newInstance();
					if( o instanceof IProcess ) {
						plugin = (IProcess)o;
					}
				}						

				if( plugin != null ) {
					// Check if this plugIn can be shared 
					if( plugin.canShare() ) {
						// Set the name for a shared pluggin
						plugin.setName( pluginName );

						// The plugin can be shared. Before caching the instance, initialize it
						plugin.initialize( new HashMap() );

						// Add the instance to the cache
						globalProcessCache.put( className, plugin );

					} else {
						plugin.setName( procName );
					}
					return plugin;
				}
			}
		}
		catch( Throwable t ) {
			// Class loading, constructor and initialization failures are all turned into a
			// PipelineCompileError, so a bad plugin never aborts parsing here.
			if( logger != null && logger.isErrorEnabled()) {
				logger.error( "could not create class instance for class name: " + className, t );
			}
			plugin = new PipelineCompileError( t );
			return plugin;
		}

		plugin = new PipelineCompileError( new Exception( "Could not create an instance of process '" + pluginName +"'. The process class is incompatible."	) ); 
		return plugin;
	}
}
