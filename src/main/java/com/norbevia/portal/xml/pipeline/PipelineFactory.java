package com.norbevia.portal.xml.pipeline;

import com.norbevia.portal.common.logging.ServiceLoggerImpl;
import com.norbevia.portal.fragment.Environment;

/**
 *
 * This is the class used to create pipelines to execute
 *
 */
public abstract class PipelineFactory {
	
	/**
	 * Set when the class loads and replaced on each reinitialize.
	 */
	private static volatile PipelineFactory INSTANCE;
	
	static {
        reinitialize();
    }
	
	
	/**
	 * Replaces the singleton with a new, freshly initialized factory. Providers registered on the
	 * previous instance and its cached definitions are not carried over.
	 */
	public static synchronized void reinitialize() {
		 PipelineFactory factory = new PipelineFactoryImpl( new ServiceLoggerImpl( PipelineFactory.class ) );
		 factory.initialize();
		 INSTANCE = factory;
	}
	
	public static PipelineFactory getInstance() {
		return INSTANCE;		
	}
		
	public abstract void initialize();
	
	public abstract void terminate();
	
	/**
	 * Use this method to create a pipeline to execute and give it a target to execute
	 * Targets are created using a protocol on the pipeline provider
	 * provider (ex. producer://repository-id.spec)
	 */
	public abstract Pipeline createPipeline( String target, Environment env ) throws PipelineException;

	/**
	 *
	 * Use this method to register pipeline providers. Pipelines providers are uniquely
	 * identified by a protocol
	 */
	public abstract void registerProvider( String providerId, IPipelineProvider provider );
	
}
