package com.norbevia.portal.xml.pipeline.io;

/**
 * Factory to create various output representation of the outputs of a pipeline.
 * 
 */
public class PipelineOutputFactory
{

  /**
   * A single factory instance. Every createOutput call still returns a new output.
   */
  private static PipelineOutputFactory INSTANCE = new PipelineOutputFactory();

  private PipelineOutputFactory()
  {
  }

  public static PipelineOutputFactory getInstance()
  {
    return INSTANCE;
  }

  public IPipelineOutput createOutput()
  {
    return new PipelineOutputImpl();
  }
}
