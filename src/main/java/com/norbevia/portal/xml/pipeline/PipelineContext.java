/*
 * Gives one process instance its view of the shared pipeline. The ProcessInstance maps the
 * process's own input, output and parameter names to pipeline-wide labels, and the Pipeline holds
 * the data stored under those labels. An input is looked up first among the process's inline
 * documents and then among outputs already stored in the pipeline. It can be returned as a reader,
 * a byte stream or a StAX reader. Debug traces are recorded only when the pipeline's runtime trace
 * is in debug mode.
 */
package com.norbevia.portal.xml.pipeline;

import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.xml.pipeline.io.IPipelineOutput;

import java.io.InputStream;
import java.io.Reader;
import java.util.Enumeration;

import javax.xml.stream.XMLStreamReader;

/**
 *
 * This class is passed to each process.
 * It provides means to an individual process to access/write his inputs and outputs
 *
 */
public class PipelineContext {

	private Pipeline pipeline;

	private ProcessInstance processInstance;
	
	public PipelineContext( ProcessInstance processInstance, Pipeline pipeline ) {
		this.processInstance = processInstance;
		this.pipeline = pipeline;
	}

	/**
	 * True when the process declared an output with this name, even if no data has been stored
	 * under its label yet; isOutputAvailable checks for the data itself.
	 */
	public boolean canOutput( String outputName ) {
		return (processInstance.getOutputLabel( outputName ) != null);
	}

	/**
	 * True only once some output object has been stored in the pipeline under the label that this
	 * name maps to.
	 */
	public boolean isOutputAvailable( String outputName ) {
		String outputLabel = processInstance.getOutputLabel( outputName );
		if( outputLabel != null ) {
			return (pipeline.getOutput( outputLabel ) != null);
		} else {
			return false;
		}
	}

	/**
	 * Allows a process to forward one of its input to one of its output without using it.
	 * This allows a process to redirect its output to another which acts a filter
	 */
	public void forwardInputAsOutput( String inputName, String outputName ) {
		// The lookup goes through getAvailableOutput, so an inline document can be forwarded too.
		// The same output object is registered under the new label. A missing input does nothing.
		IPipelineOutput out = getAvailableOutput( inputName );
		if( out != null ) {
			addOutput( outputName, out );
		}		
	}

	public void addOutput( String outputName, IPipelineOutput output ) {
		// An output name the process never declared has no label, so the data is silently dropped.
		String outputLabel = processInstance.getOutputLabel( outputName );		
		if( outputLabel != null ) {
			pipeline.addOutput( outputLabel, output );			
			if( pipeline.getRuntimeTrace().isDebugMode() ) {
				pipeline.getRuntimeTrace().getDebugHelper().setOutputOrigin( processInstance.getId(), outputLabel );
			}
		}
	}

	protected IPipelineOutput getAvailableOutput( String inputName ) {
		// An inline document declared inside the input element takes precedence over a labelled
		// pipeline output. The result is null when neither exists.
		IPipelineOutput out = processInstance.getInlineOutput( inputName );
		if( out == null ) {
			String inputLabel = processInstance.getInputLabel( inputName );
			if( inputLabel != null ) {			
				out = pipeline.getOutput( inputLabel );	
			} 
		}
		return out;
	}

	public Reader getInputAsReader( String inputName ) throws PipelineException {
		IPipelineOutput in = getAvailableOutput( inputName );
		// A missing input yields null rather than an exception, so callers must check the result;
		// the same holds for the two methods below.
		if( in != null ) {
			return in.toReader();
		} 
		return null;		
	}

	public InputStream getInputAsStream( String inputName ) throws PipelineException {
		IPipelineOutput in = getAvailableOutput( inputName );
		if( in != null ) {
			return in.toInputStream();
		} 
		return null;
	}	

	public XMLStreamReader getInputAsXMLStreamReader( String alias ) throws PipelineException {
		IPipelineOutput in = getAvailableOutput( alias );
		if( in != null ) {
			return in.toXMLStreamReader();
		} 
		return null;
	}

	public Object getParam( String name ) {
		// Parameter values must be either a pipeline parameter reference or a quoted literal. For
		// example, "$target" returns the pipeline's "target" parameter as an Object, "'abc'"
		// returns "abc", and "''" returns "". Both "abc" and a lone "'" throw. An undeclared
		// parameter returns null.
		String val = processInstance.getParamValue( name );
		// Detect if the value is a pipeline param (which is prefixed by $)
		if( val != null ) {
			if( val.startsWith( "$" )) {
				return pipeline.getParam( val.substring( 1 )); // Removes the $
			} else if( val.length() > 1 && val.startsWith( "'" ) && val.endsWith( "'" )) {
				val = val.substring( 1, val.length()-1 ); // Removes the quotes
			} else {
				throw new RuntimeException( "Invalid param value '" + val + "' for parameters '" + name + "'" );
			}
		}
		return val;
	}

	public Enumeration getParamNamesEnumeration() {
		return processInstance.getParamNamesEnumeration();
	}

	public Enumeration getInputNamesEnumeration() {
		return processInstance.getInputNamesEnumeration();
	}

	public Enumeration getOutputNamesEnumeration() {
		return processInstance.getOutputNamesEnumeration();
	}

	public Environment getEnv() {
		return pipeline.getEnv();
	}

	public boolean isDebugMode() {
		return pipeline.getRuntimeTrace().isDebugMode();
	}
	
	/**
	 * Calls outside debug mode are ignored, so processes may call this unconditionally.
	 */
	public void addTraceXML( String type, XMLStreamReader r ) {
		if( isDebugMode() ) {
			pipeline.getRuntimeTrace().getDebugHelper().addTraceXML( processInstance.getId(), type, r );
		}		
	}
}
