package com.norbevia.portal.soap;

/**
 * Names of the thread-local properties the SOAP connections read.
 */
public interface SOAPConnectionProperties {
    /** The PipelineContext of the process running on this thread in debug mode. */
    String PROP_PIPELINE_CONTEXT = "soap.pipelineContext";
}
