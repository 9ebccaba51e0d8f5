/*
 * Callback that fills a pipeline output when it is first read.
 */
package com.norbevia.portal.xml.pipeline.io;

public interface IDelayedOutput
{
  void writeOutput( IPipelineOutput output );
}
