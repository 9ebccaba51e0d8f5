/*
 * Holds the runtime state of one run of a PipelineDefinition: accepted parameter values, outputs
 * by label, ids of pending processes and a lazily created RuntimeTrace. execute asks the
 * definition to run against this object, and returns the output stored under the label the
 * definition returns.
 */
package com.norbevia.portal.xml.pipeline;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.xml.pipeline.io.IPipelineOutput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Pipeline {

    private PipelineDefinition pipelineDefintion;
    private Environment env;
    private ServiceLogger logger;

    Map params;
    Map outputMap;
    List executedProcesses; // ids of the processes currently marked as pending
    RuntimeTrace runtimeTrace;

    public Pipeline(PipelineDefinition pipelineDefinition, Environment env, ServiceLogger logger) {
        // The logger may be null; each use below checks for null before calling it.
        this.logger = (logger != null) ? logger.cloneForClass(Pipeline.class) : null;
        params = new HashMap();
        outputMap = new HashMap();
        executedProcesses = new ArrayList();
        this.pipelineDefintion = pipelineDefinition;
        this.env = env;
    }

    public boolean acceptsParam(String name) {
        return pipelineDefintion.acceptsParam(name);
    }

    /**
     * Names the definition does not accept are dropped without any error.
     */
    public void setParam(String name, Object value) {
        if (acceptsParam(name)) {
            params.put(name, value);
        }
    }

    /**
     * An explicitly set value wins, even when it is null, because containsKey is checked rather
     * than the value.
     */
    public Object getParam(String name) {
        if (params.containsKey(name)) {
            return params.get(name);
        }
        String param = pipelineDefintion.getParam(name);
        if (param != null) {
            // The only supported expression is a quoted constant.
            if (param.length() > 1 && param.startsWith("'") && param.endsWith("'")) {
                // A quoted select such as "'abc'" yields abc; a lone "'" or an unquoted expression
                // reaches the throw below.
                return param.substring(1, param.length() - 1);
            }
            throw new RuntimeException("Invalid param value '" + param + "' for parameters '" + name + "'");
        }
        return null;
    }

    public void addOutput(String name, IPipelineOutput output) {
        outputMap.put(name, output);
    }

    public IPipelineOutput getOutput(String name) {
        return (IPipelineOutput) outputMap.get(name);
    }

    public IPipelineOutput execute() throws PipelineException {
        Object executePipelineTimer = null;
        
        // The timer exists only when LEVEL3 performance logging is on, so stopTimer is called only
        // in that case.
        if (logger != null && logger.isPerfLevelEnabled(ServiceLogger.LEVEL3)) {
            String path = pipelineDefintion.getBasePath();
            executePipelineTimer = logger.startTimer(ServiceLogger.LEVEL3, "execute", path, null);
        }
        
        String output = pipelineDefintion.executePipeline(this);

        if (executePipelineTimer != null) {
            logger.stopTimer(executePipelineTimer);
        }
            
        // Returns null when no output was stored under the returned label.
        return getOutput(output);
    }

    public boolean hasOutput(String outputLabel) {
        return outputMap.containsKey(outputLabel);
    }

    public Environment getEnv() {
        return env;
    }

    public void markProcessPending(String id, boolean isPending) {
        if (isPending) {
            executedProcesses.add(id);
        } else {
            executedProcesses.remove(id); // NOTE: If processes are reran, just on id will be removed from the list.
        }
    }

    public boolean isProcessPending(String id) {
        return executedProcesses.contains(id);
    }

    public RuntimeTrace getRuntimeTrace() {
        if (runtimeTrace == null) {
            // Created on first request and then reused for the rest of this pipeline's life.
            runtimeTrace = pipelineDefintion.createRuntimeTrace(this);
        }
        return runtimeTrace;
    }


}
