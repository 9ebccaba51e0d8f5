/*
 * Supplies a PipelineDefinition for a path, plus a hook to configure a Pipeline built from it;
 * DefaultPipelineProvider loads definitions from classpath XML.
 */
package com.norbevia.portal.xml.pipeline;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.Environment;

public interface IPipelineProvider {
    PipelineDefinition createPipelineDefinition(String path, Environment env, ServiceLogger logger) throws PipelineException;
    void configurePipeline(Pipeline pipeline, Environment env) throws PipelineException;

}
