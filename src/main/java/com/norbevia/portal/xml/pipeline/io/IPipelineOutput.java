package com.norbevia.portal.xml.pipeline.io;

import com.norbevia.portal.xml.pipeline.PipelineException;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * This represents the result of a process or the input parameter of a pipeline.
 * 
 */
public interface IPipelineOutput
{
  // Getters

  InputStream toInputStream() throws PipelineException;

  /**
   * Read accessors convert between representations as needed.
   */
  Reader toReader() throws PipelineException;

  XMLStreamReader toXMLStreamReader() throws PipelineException;

  // Setters

  XMLStreamWriter getXMLStreamWriter() throws PipelineException;

  /**
   * The default implementation allows only one kind of writer per output.
   */
  Writer getWriter() throws PipelineException;

  OutputStream getOutputStream() throws PipelineException;

  void setDelayedOutput( IDelayedOutput output );

  // contains output information

  OutputDetails getOutputDetails();

  void setOutputDetails( OutputDetails details );
}
