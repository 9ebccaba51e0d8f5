/*
 * Merges all of a stage's inputs into one XML output. The first output name becomes the root
 * element, and the element at each input's current position is copied under it in input order. The
 * result is registered under that same name.
 */
package com.norbevia.portal.fragment.producer.process;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.producer.stage.Stage;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.pipeline.io.IPipelineOutput;
import com.norbevia.portal.xml.pipeline.io.PipelineOutputFactory;
import com.norbevia.portal.xml.stream.StaxUtils;

import java.util.Enumeration;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class SimpleXMLProcess
    extends Stage {

  private ServiceLogger logger;

  public SimpleXMLProcess(ServiceLogger logger) {
    super(logger);
    this.logger = logger != null
        ? logger.cloneForClass(SimpleXMLProcess.class)
        : null;
  }

  @Override
  public void executeImpl(StageContext context) throws
      PipelineException {

    Enumeration outputNames = context.getOutputNamesEnumeration();
    String outputName = null;
    // Only the first output name is used; when there is none, the stage produces nothing.
    if (outputNames.hasMoreElements()) {
      outputName = (String) outputNames.nextElement();
    }

    if (outputName != null) {
      try {
        IPipelineOutput output =
            PipelineOutputFactory.getInstance().createOutput();
        XMLStreamWriter xsw = output.getXMLStreamWriter();

        xsw.writeStartElement(outputName);

        Enumeration enumeration = context.getInputNamesEnumeration();
        while (enumeration.hasMoreElements()) {
          String inputName = (String) enumeration.nextElement();
          XMLStreamReader xsr = context.getInputAsXMLStreamReader(inputName);

          // Inputs for which no reader is returned are skipped, and each reader is closed after
          // its element is copied.
          if (xsr != null) {
            StaxUtils.copyCurrentElement(xsr, xsw);
            xsr.close();
          }
        }

        xsw.writeEndElement();
        xsw.flush();
        xsw.close();

        context.addOutput(outputName, output);

      }
      catch (XMLStreamException e) {
        if (logger != null && logger.isErrorEnabled()) {
          logger.error("Process '" + getName() + "' failed to execute", e);
        }
        // Any stream error aborts the stage with a PipelineException that keeps the cause.
        throw new PipelineException("could not read inputs", e);
      }
    }
  }

  @Override
  public boolean canShare() {
    // Shareable because no per-request state is kept in fields.
    return true;
  }
}
