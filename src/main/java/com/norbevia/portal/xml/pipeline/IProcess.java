/*
 * Contract for one pipeline step: initialize receives its inputs map, execute runs against a
 * PipelineContext, and canShare reports a sharing flag.
 */
package com.norbevia.portal.xml.pipeline;

import java.util.Map;

public interface IProcess {

    public abstract void initialize(Map inputs) throws PipelineException;

    public abstract void execute(PipelineContext context) throws PipelineException;

    public abstract String getName();

    public abstract void setName(String name);

    public abstract boolean canShare();
}
