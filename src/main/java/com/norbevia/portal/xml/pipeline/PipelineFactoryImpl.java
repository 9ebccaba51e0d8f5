package com.norbevia.portal.xml.pipeline;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.meta.NamedList;
import com.norbevia.portal.fragment.producer.ProducerPipelineProvider;
import com.norbevia.portal.utils.Cache;
import com.norbevia.portal.utils.XMLString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PipelineFactoryImpl extends PipelineFactory {
	
	
	/**
	 *
	 * Implements a cache key that matches any target that starts with its target
	 *
	 */
	class CacheKey {
		
		private String path;
		
		private String id;
		
		public CacheKey( String path, String id ) {
			this.path = path;
			this.id = id;			
		}
		
		/**
		 * Keys match when the provider ids are equal and one path equals the other or is its
		 * ancestor by whole segments: "/a" matches "/a/b" but not "/ab".
		 */
		public boolean equals( Object o ) {
			if( o instanceof CacheKey) {
				CacheKey c = (CacheKey) o;							
				return id.equals(c.id) && (path.equals(c.path) || path.startsWith(c.path+'/') || c.path.startsWith(path+'/')) ;
			} else {
				return false;
			}
		}
		
		/**
		 * Hashes only the first segment so that matching keys hash alike: "/a/b/c" and "/a" both
		 * hash as "/a".
		 */
		public int hashCode() {
			String firstToken = null;
			if(  path.length() > 0) {
				int index = path.indexOf( '/', 1 );
				if( index != -1) {
					firstToken = path.substring( 0, index );
				}
			}
			if( firstToken == null) {
				firstToken = path;
			}					
			return firstToken.hashCode();
		}		
	}
	
	
    protected static String DEFAULT_FACTORY = "pipeline";
    private static String PRODUCER_FACTORY = "producer";

	private ServiceLogger logger;
	
	private Map providers = new HashMap();
			
	private Map pipelineDefinitionCache;
	
	public PipelineFactoryImpl( ServiceLogger serviceLogger ) {		
		logger = (serviceLogger != null) ? serviceLogger.cloneForClass( PipelineFactoryImpl.class  ): null;        
    }
	
	public void initialize() {
		pipelineDefinitionCache = new Cache( 0, 0, 100 );
		providers = new HashMap();
		registerProvider( DEFAULT_FACTORY, new DefaultPipelineProvider() );
		registerProvider( PRODUCER_FACTORY, new ProducerPipelineProvider() );
	}
	
	public void terminate() {
	}
		
	private IPipelineProvider getProvider( String target ) {
        
		// use the protocol prefix of the target as the provider name
        int index = target.indexOf( "://" );
        if (index != -1) {
            // keep only the protocol
			target = target.substring( 0, index );
        }

        // check to see if we have a specialized PipelineProvider to
        // handle this target
        IPipelineProvider pp = (IPipelineProvider)providers.get( target );
        // if no provider for this target then just use the 
        // default provider
        if( pp == null ) {
            pp = (IPipelineProvider)providers.get( DEFAULT_FACTORY );
        }

		return pp;
	}
	
	public void registerProvider( String providerId, IPipelineProvider provider ) {
		providers.put( providerId, provider );
	}
		
	private final String removeProtocol( String target ) {
        int index = target.indexOf( "://" );
        if (index != -1) {
            target = target.substring( index + 2 );
        }		
		return target;
	}
	
	/**
	 * Return a list containing all the paths to try to find an implementation of the
	 * pipeline definition
	 * The list is ordered from shortest to longest search path
	 * Note: the target is assumed to be normalized by removeProtocol, where the
	 *       leading '/' is kept.
	 */	
	private final List getPath( String target ) {
		// Example: "/a/b/c" gives "/a", "/a/b", "/a/b/c". An empty target gives no paths, so
		// pipeline creation fails.
		List paths = new ArrayList();
		if( target.length() > 0 ) {					
			int index = target.indexOf( '/', 1 );
			while( index != -1 ) {
				paths.add( target.substring( 0, index ) );				
				index = target.indexOf( '/', index + 1 );
			}
			paths.add( target );		
		}		
		return paths;
	}
	
	private void configurePipeline( Pipeline pipeline, Environment env ) throws PipelineException {
		// Only params the definition declares are set.
		if( pipeline.acceptsParam( "requestCookies" ) ) {
			List cookies = new NamedList( "cookies" );
			env.createCookieList( cookies );
			pipeline.setParam( "requestCookies", cookies );
		}
		if( pipeline.acceptsParam( "busHeader" ) ) {
			pipeline.setParam( "busHeader", new XMLString( env.getBusHeader() ) );
		}
		if( pipeline.acceptsParam( "passport" ) ) {
			pipeline.setParam( "passport", env.getPassportID() );
		}
	}

	// This method know how to generate a pipeline. While complex, if brings in with it 
	// the methodology to create an xml pipeline
	public final Pipeline createPipeline( String target, Environment env ) throws PipelineException { 
		Object createPipelineTimer = null;
        if( logger.isPerfLevelEnabled( ServiceLogger.LEVEL5 )) {
            createPipelineTimer = logger.startTimer( ServiceLogger.LEVEL5, "createPipeline", target, null );
        } 
		
		// Determine which provider to use based on the target 
		IPipelineProvider provider = getProvider( target );

		// remove any protocol prefixes from the target
		target = removeProtocol( target );
		
		// look into the cache
		CacheKey key = new CacheKey( target, provider.getClass().getName() );				
		PipelineDefinition def = (PipelineDefinition)pipelineDefinitionCache.get( key );
		if( def != null && !( target.equals( def.getBasePath() ) || target.startsWith( def.getBasePath() + '/' ) ) ) {
			def = null;
		}
		
		// We do not find an implementation in the cache, attempt to create
		// one based on the target 
		String path = null;
		// The shortest path with a definition wins. The definition is cached under that base path,
		// so deeper targets reuse it.
		if( def == null ) {
			// Try each potential path to find a pipeline definition
			Iterator it = getPath( target ).iterator();
			while( it.hasNext() ) {
				String p = (String)it.next();
				def = provider.createPipelineDefinition( p, env, logger );
				if( def != null ) {
					def.setBasePath( p );
					path = p;
					break;
				}				
			}			
			if( def == null ) {
				throw new PipelineException( "could not find implementation for path '" + target + "'" );				
			}
			pipelineDefinitionCache.put( new CacheKey( path, provider.getClass().getName() ), def );
		}
		
		Pipeline p = new Pipeline( def, env, logger );

		// The record.pipeline property turns on recording for this pipeline.
		if( "true".equals( env.getProperty( "record.pipeline" ))) {
			p.getRuntimeTrace().setDebugMode( "record" );				
		} 

	    // Compute the extra information which will remain after removing the base path
		if( path == null ) {
			path = def.getBasePath();
		}
		// Example: target "/a/b/c" with base path "/a" gives extraInfo "/b/c".
		String extraInfo = target.substring( path.length() );
		p.setParam( "extraInfo", extraInfo );
		
		// Allow the base configuration to set common parameters
		configurePipeline( p, env );
		
		// Allow the provider to set a specific set of pipeline parameters
		provider.configurePipeline( p, env );
		
		if( createPipelineTimer != null ) {
            logger.stopTimer( createPipelineTimer );
        }

		return p;
	}
}
