/*
 * Loads pipeline definitions from XML resources on the classpath under a fixed base folder, naming
 * each resource after the requested path. createPipelineDefinition returns null when no such
 * resource exists, and otherwise parses it into a new PipelineDefinition. configurePipeline leaves
 * the pipeline unchanged.
 */
package com.norbevia.portal.xml.pipeline;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class DefaultPipelineProvider implements IPipelineProvider {

    private static final String DEFAULT_FACTORY_BASE = "com/norbevia/portal/pipelinespecs"; 
    public DefaultPipelineProvider() {
        super();
    }

    public void configurePipeline(Pipeline pipeline, Environment env) throws PipelineException {
        // nothing

    }

    public PipelineDefinition createPipelineDefinition(String path, Environment env, ServiceLogger logger) throws PipelineException {
        // The base has no trailing slash, so path must start with "/": "/home" becomes
        // "com/norbevia/portal/pipelinespecs/home.xml".
        String fullPath = DEFAULT_FACTORY_BASE + path + ".xml";

        // Class-loader lookups take a name without a leading slash, which is why the base itself
        // has none.
        InputStream in = PipelineFactoryImpl.class.getClassLoader().getResourceAsStream(fullPath);
        if (in == null) {
            
            return null;
        }

        try {
            XMLStreamReader xsr = XMLStreamFactory.createXMLStreamReader(in);
            PipelineDefinition def = new PipelineDefinition(logger);
            def.initialize(xsr, env);

            return def;
        } catch (XMLStreamException e) {
            // Parse failures become a PipelineException; the finally block closes the stream on
            // every path and ignores close errors.
            throw new PipelineException("could read implementati on file for path '" + path + "'");
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
