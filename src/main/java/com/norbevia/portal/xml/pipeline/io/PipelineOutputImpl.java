/*
 * Holds one process result in exactly one of three sinks (a recording XML stream writer, a
 * StringWriter or a byte buffer), chosen by whichever get method the producer calls first. The
 * read methods convert from whichever sink exists, and the XML writer takes priority.
 * toInputStream and toReader store their converted form in the unused sink fields, so it is reused
 * on later reads. A delayed output, when set, fills the sinks once, just before the first read.
 */
package com.norbevia.portal.xml.pipeline.io;

import com.norbevia.portal.utils.io.SharedByteArrayOutputStream;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLRecorderStreamWriter;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A default implementation of PipelineOutput.
 * 
 */
public class PipelineOutputImpl implements IPipelineOutput
{
  /**
   * outputMode starts at OUTPUT_NONE and is fixed by the first get*Writer/OutputStream call.
   */
  private static final short OUTPUT_NONE = 0;

  private static final short OUTPUT_XML_STREAM_WRITER = 1;

  private static final short OUTPUT_WRITER = 2;

  private static final short OUTPUT_OUTPUT_STREAM = 3;

  private StringWriter writer;

  private SharedByteArrayOutputStream outputStream;

  private XMLRecorderStreamWriter xsw;

  private IDelayedOutput delayedOutput;

  private short outputMode = OUTPUT_NONE;

  /**
   * Set before writeOutput runs, so reads made from inside the callback do not start it again.
   */
  private boolean isDelayedOutputExecuted;

  private OutputDetails details;

  private void executeDelayedOuputIfAvailable()
  {
    if ( delayedOutput != null && !isDelayedOutputExecuted )
    {
      isDelayedOutputExecuted = true;
      delayedOutput.writeOutput( this );
    }
  }

  /**
   * Builds the byte form once and caches it in outputStream, so content written after the first
   * call is not reflected. When nothing was written at all, an empty buffer is created and
   * returned, and later reads then go through it.
   */
  public InputStream toInputStream() throws PipelineException
  {
    executeDelayedOuputIfAvailable();

    if ( outputStream == null )
    {
      try
      {
        outputStream = createOutputStreamHelper();

        if ( xsw != null )
        {
          XMLStreamWriter xmlwriter = XMLStreamFactory.createXMLStreamWriter( outputStream );
          StaxUtils.copyCurrentElement( toXMLStreamReader(), xmlwriter );
          // make sure all data has been written to the stream
          xmlwriter.flush();
          xmlwriter.close();
        }
        else if ( writer != null )
        {
          // Writer text is always encoded as UTF-8 here, whatever the output details say.
          outputStream.write( writer.getBuffer().toString().getBytes( "UTF-8" ) );
          // make sure the output stream is flushed
          outputStream.close();
        }
      }
      catch ( UnsupportedEncodingException e )
      {
        // that should not happen
        throw new PipelineException( "failed to create input stream ", e );
      }
      catch ( IOException ioe )
      {
        throw new PipelineException( "failed to create input stream ", ioe );
      }
      catch ( XMLStreamException xse )
      {
        throw new PipelineException( "failed to create input stream ", xse );
      }
    }

    if ( outputStream != null )
    {
      return outputStream.toStream();
    }
    else
    {
      return null;
    }
  }

  /**
   * XML content is serialized once into a new StringWriter, which is cached in the writer field.
   * Byte content is decoded afresh on every call and not cached.
   */
  public Reader toReader() throws PipelineException
  {
    executeDelayedOuputIfAvailable();

    if ( writer == null )
    {
      if ( xsw != null )
      {
        try
        {
          writer = createWriterHelper();

          XMLStreamWriter xmlwriter = XMLStreamFactory.createXMLStreamWriter( writer );
          StaxUtils.copyCurrentElement( toXMLStreamReader(), xmlwriter );
          // make sure all data has been written to the writer
          xmlwriter.flush();
          xmlwriter.close();

          writer.close();
        }
        catch ( XMLStreamException xse )
        {
          throw new PipelineException( "Cannot write to xml stream", xse );
        }
        catch ( IOException ioe )
        {
          // close failed
          throw new PipelineException( "Cannot close writer", ioe );
        }
      }
      else if ( outputStream != null )
      {
        // The bytes are decoded with the output encoding, UTF-8 unless the details say otherwise.
        return new InputStreamReader( toInputStream(), Charset.forName( details != null ? details.getEncoding() : "UTF-8" ) );
      }
    }

    if ( writer != null )
    {
      // A new StringReader on each call, so the text can be read any number of times.
      return new StringReader( writer.getBuffer().toString() );
    }

    return null;
  }

  /**
   * With the XML writer present, its own reader is returned; otherwise the text or bytes are
   * parsed into a new reader on each call.
   */
  public XMLStreamReader toXMLStreamReader() throws PipelineException
  {
    executeDelayedOuputIfAvailable();

    if ( xsw == null )
    {
      // no xml stream writer exists, so the content of the writer
      // or the output stream is read into a xml stream
      if ( writer != null )
      {
        try
        {
          return XMLStreamFactory.createXMLStreamReader( toReader() );
        }
        catch ( XMLStreamException xse )
        {
          throw new PipelineException( "failed to create xml stream reader", xse );
        }
      }
      else if ( outputStream != null )
      {
        try
        {
          return XMLStreamFactory.createXMLStreamReader( toInputStream() );
        }
        catch ( XMLStreamException xse )
        {
          throw new PipelineException( "failed to create xml stream reader", xse );
        }
      }
    }

    if ( xsw != null )
    {
      return xsw.toXMLStreamReader();
    }

    return null;
  }

  /**
   * The first call fixes the mode, later calls return the same writer, and a different mode
   * already chosen makes it throw. For example, getWriter() followed by getXMLStreamWriter()
   * fails.
   */
  public XMLStreamWriter getXMLStreamWriter() throws PipelineException
  {
    if ( outputMode == OUTPUT_NONE )
    {
      // initialize only once
      outputMode = OUTPUT_XML_STREAM_WRITER;
      xsw = createXMLStreamWriterHelper();
    }

    if ( outputMode != OUTPUT_XML_STREAM_WRITER )
    {
      throw new PipelineException( "Cannot create 'XMLStreamWriter'"
                                       + " object. Another output was already created" );
    }

    return xsw;
  }

  /**
   * Same single-mode rule as getXMLStreamWriter, here for the character sink.
   */
  public Writer getWriter() throws PipelineException
  {
    if ( outputMode == OUTPUT_NONE )
    {
      // initialize only once
      outputMode = OUTPUT_WRITER;
      writer = createWriterHelper();
    }

    if ( outputMode != OUTPUT_WRITER )
    {
      throw new PipelineException( "Cannot create 'Writer'"
                                       + " object. Another output was already created" );
    }

    return writer;
  }

  /**
   * Same single-mode rule, here for the byte sink.
   */
  public OutputStream getOutputStream() throws PipelineException
  {
    if ( outputMode == OUTPUT_NONE )
    {
      // initialize only once
      outputMode = OUTPUT_OUTPUT_STREAM;
      outputStream = createOutputStreamHelper();
    }

    if ( outputMode != OUTPUT_OUTPUT_STREAM )
    {
      throw new PipelineException( "Cannot create 'OutputStream'"
                                       + " object. Another output was already created" );
    }

    return outputStream;
  }

  /**
   * @see com.norbevia.portal.xml.pipeline.io.IPipelineOutput#setDelayedOutput(com.norbevia.portal.xml.pipeline.io.IDelayedOutput)
   */
  public void setDelayedOutput( IDelayedOutput delayedOutput )
  {
    this.delayedOutput = delayedOutput;
  }

  public OutputDetails getOutputDetails()
  {
    return details;
  }

  public void setOutputDetails( OutputDetails details )
  {
    this.details = details;
  }

  private SharedByteArrayOutputStream createOutputStreamHelper()
  {
    return new SharedByteArrayOutputStream( 4096 );
  }

  private StringWriter createWriterHelper()
  {
    return new StringWriter();
  }

  /**
   * toXMLStreamReader relies on this writer type's own toXMLStreamReader for the read side.
   */
  private XMLRecorderStreamWriter createXMLStreamWriterHelper()
  {
    return XMLStreamFactory.createXMLRecorderStreamWriter();
  }
}
