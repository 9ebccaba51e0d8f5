/*
 * Process that carries a Throwable and raises it when executed. Runtime exceptions and errors are
 * rethrown unchanged, and any other throwable is wrapped in a PipelineException with its message.
 * initialize does nothing.
 */
package com.norbevia.portal.xml.pipeline;

import java.util.Map;

public class PipelineCompileError implements IProcess {

    private Throwable error;
	private String name;

    public PipelineCompileError(Throwable error) {
        this.error = error;
    }

	/**
	 * Always false, so each instance reports itself as not shareable.
	 */
	public boolean canShare() {
		return false;
	}

    public void execute(PipelineContext context) throws PipelineException {
        // Unchecked throwables are rethrown as they are, so callers see the original type rather
        // than a PipelineException.
        if (this.error instanceof RuntimeException) {
            throw (RuntimeException)error;
        }
        if (this.error instanceof Error) {
            throw (Error) error;
        }
        throw new PipelineException(this.error.getMessage(), error);
    }

    public String getName() {
        return name;
    }

    public void initialize(Map inputs) throws PipelineException {
        // Nothing
    }

    public void setName(String name) {
        this.name = name;
    }

}
