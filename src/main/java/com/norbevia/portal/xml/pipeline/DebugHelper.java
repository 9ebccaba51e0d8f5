/*
 * Collects debug data during a pipeline run and renders it as XML. Callers record parameter
 * snapshots before and after the whole pipeline and each process, named trace readers per process,
 * which process produced each output label, and the order processes ran. getPipelineDebugOutput
 * writes a "pipeline" document from this data and hands the "processes" section to the
 * PipelineDefinition. dumpProcessXML writes one "process" element, reading the same maps. A
 * snapshot must be taken before a dump for its values to appear; when none exists, the
 * before/after elements are left out.
 */
package com.norbevia.portal.xml.pipeline;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.utils.RecordingHelper;
import com.norbevia.portal.xml.pipeline.io.IPipelineOutput;
import com.norbevia.portal.xml.pipeline.io.OutputDetails;
import com.norbevia.portal.xml.pipeline.io.PipelineOutputFactory;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class DebugHelper {

    /**
     * Pair used two ways: in traceXML it holds a trace name and its XMLStreamReader; in snapshots
     * it holds the parameter's class name and the captured value, which is either an
     * IPipelineOutput or a toString() string.
     */
    class NameValue {
        private String name;
        private Object value;
    }

    /**
     * Snapshot keys are this prefix plus the process id, or plus "pipeline" for the pipeline-level
     * snapshot; the post prefix is built the same way.
     */
    private static final String PRE_EXECUTION_PARAM_SNAPSHOT = "debug.param.pre.";
    private static final String POST_EXECUTION_PARAM_SNAPSHOT = "debug.param.post.";
    private static final String TAG_OUTPUTDETAILS = "details";
    private static final String ATTR_STATUS_CODE = "statusCode";
    private static final String ATTR_ETAG = "ETag";
    private static final String ATTR_ENCODING = "encoding";
    private static final String ATTR_CONTENT_TYPE = "contentType";
    private static final String ATTR_AS_DOCUMENT_ATTACHMENT = "asDocumentAttachment";

    /**
     * Static, so one RecordingHelper is shared by every DebugHelper instance.
     */
    private static RecordingHelper recordingHelper = new RecordingHelper();

    /**
     * Each value maps a snapshot key to a Map of parameter name to NameValue, or to null when that
     * parameter was null.
     */
    private Map preExecutionProcessParams = new HashMap();
    private Map postExecutionProcessParams = new HashMap();

    /**
     * Process id to an ArrayList of NameValue traces, kept in the order addTraceXML was called.
     */
    private Map traceXML = new HashMap();

    /**
     * Process ids in the order setProcessAsExecuted was called; a process that runs twice appears
     * twice.
     */
    private List executionOrder = new ArrayList();
    /**
     * Output label to the id of the process that produced it; a later call for the same label
     * replaces the earlier one.
     */
    private Map outputProducers = new HashMap();

    private Pipeline pipeline;

    public DebugHelper(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    /**
     * Creates the per-process list on first use. The reader is stored as given and only read when
     * dumpProcessXML copies it, so it must stay readable until then.
     */
    public void addTraceXML(String processId, String name, XMLStreamReader xsr) {
        ArrayList list = (ArrayList) traceXML.get(processId);
        if (list == null) {
            list = new ArrayList();
            traceXML.put(processId, list);
        }
        NameValue entry = new NameValue();
        entry.name = name;
        entry.value = xsr;
        list.add(entry);
    }

    /**
     * Taking the snapshot again replaces the earlier one, because the key is always the prefix
     * plus "pipeline".
     */
    public void takePipelineParamPreExecutionSnapshot(PipelineDefinition pd) {
        preExecutionProcessParams.put(PRE_EXECUTION_PARAM_SNAPSHOT + "pipeline", getPipelineParamSnapshot(pd));
    }

    public void takePipelineParamPostExecutionSnapshot(PipelineDefinition pd) {
        postExecutionProcessParams.put(POST_EXECUTION_PARAM_SNAPSHOT + "pipeline", getPipelineParamSnapshot(pd));
    }

    /**
     * Keyed by process id, so a process that runs again overwrites its previous after-execution
     * snapshot.
     */
    public void takeProcessParamPostExecutionSnapshot(String processId, PipelineContext pipelineContext) {
        postExecutionProcessParams.put(POST_EXECUTION_PARAM_SNAPSHOT + processId, getProcessParamSnapshot(processId, pipelineContext));
    }

    public void takeProcessParamPreExecutionSnapshot(String processId, PipelineContext pipelineContext) {
        preExecutionProcessParams.put(PRE_EXECUTION_PARAM_SNAPSHOT + processId, getProcessParamSnapshot(processId, pipelineContext));
    }

    /**
     * Read back by dumpProcessXML to write the originProcess attribute on inputs bound to this
     * label.
     */
    public void setOutputOrigin(String processId, String outputLabel) {
        outputProducers.put(outputLabel, processId);
    }

    public void setProcessAsExecuted(String id) {
        executionOrder.add(id);

    }

    /**
     * A PipelineContext is built only to enumerate the process's parameter, input and output
     * names. The process element contains params, then inputs, then trace elements, then outputs,
     * in that order.
     */
    public void dumpProcessXML(ProcessInstance processInstance,  XMLStreamWriter xsw) throws PipelineException {
        PipelineContext context = new PipelineContext(processInstance, pipeline);
        try {
            xsw.writeStartElement("process");
            xsw.writeAttribute("name", processInstance.getId());

            xsw.writeStartElement("params");
            Map preValues = (Map) preExecutionProcessParams.get(PRE_EXECUTION_PARAM_SNAPSHOT + processInstance.getId());
            Map postValues = (Map) postExecutionProcessParams.get(POST_EXECUTION_PARAM_SNAPSHOT + processInstance.getId());
            for (Enumeration enumeration = context.getParamNamesEnumeration(); enumeration.hasMoreElements();) {
                String name = (String) enumeration.nextElement();
                xsw.writeStartElement("param");
                xsw.writeAttribute("name", name);
                if (preValues != null) {
                    xsw.writeStartElement("runtimeValueBeforeExecution");
                    writeRuntimeValue(xsw, preValues, name);
                    xsw.writeEndElement();
                }
                if (postValues != null) {
                    xsw.writeStartElement("runtimeValueAfterExecution");
                    writeRuntimeValue(xsw, postValues, name);
                    xsw.writeEndElement();
                }
                xsw.writeEndElement();
            }
            xsw.writeEndElement();

            xsw.writeStartElement("inputs");
            for (Enumeration enumeration = context.getInputNamesEnumeration(); enumeration.hasMoreElements();) {
                String inputName =  (String) enumeration.nextElement();
                // An input bound to a label is linked to the producing process only if
                // setOutputOrigin was called for that label.
                String label = processInstance.getInputLabel(inputName);
                xsw.writeStartElement("input");
                xsw.writeAttribute("name", inputName);
                if (label != null) {
                    xsw.writeAttribute("label", label);
                    String originProcess = (String) outputProducers.get(label);
                    if (originProcess != null) {
                        xsw.writeAttribute("originProcess", originProcess);
                    }
                }
                XMLStreamReader xsr;
                Reader reader;
                xsw.writeStartElement("runtimeValue");
                // Prefers the input as XML; the input is read as plain text only when no XML
                // reader is available or copying the XML fails.
                xsr = context.getInputAsXMLStreamReader(inputName);
                if (xsr != null) {
                    try {
                        // we wrap the output inside a buffer in case of an error.
                        StringWriter tempWriter = new StringWriter();
                        // If parsing fails partway, nothing has reached xsw yet, so the catch can
                        // still write the raw text or the null attribute inside runtimeValue.
                        StaxUtils.copyCurrentElement(xsr, XMLStreamFactory.createXMLStreamWriter(tempWriter));
                        StaxUtils.copyCurrentElement(XMLStreamFactory.createXMLStreamReader(new StringReader(tempWriter.getBuffer().toString())), xsw);
                    } catch (Exception e) {
                        // Fallback asks the context for a fresh Reader and copies it in 1024-char
                        // chunks as escaped character data.
                        reader = context.getInputAsReader(inputName);
                        if (reader != null) {
                            char[] buffer = new char[1024];
                            int read;
                            while ((read = reader.read(buffer)) != -1) {
                                xsw.writeCharacters(buffer, 0, read);
                            }
                        } else {
                            // The null attribute is only legal here because nothing has been
                            // written inside runtimeValue yet.
                            xsw.writeAttribute("null", "");
                        }
                    }
                }
                else {
                    reader = context.getInputAsReader(inputName);
                    if (reader != null) {
                        char[] buffer = new char[1024];
                        int read;
                        while ((read = reader.read(buffer)) != -1) {
                            xsw.writeCharacters(buffer, 0, read);
                        }
                    } else {
                        xsw.writeAttribute("null", "");
                    }
                }
                xsw.writeEndElement();
                xsw.writeEndElement();
            }
            xsw.writeEndElement();

            // Traces are written between inputs and outputs in insertion order; entries whose
            // reader is null are skipped.
            ArrayList processDebugXML = (ArrayList) traceXML.get(processInstance.getId());
            if (processDebugXML != null) {
                for (Iterator it = processDebugXML.iterator(); it.hasNext();) {
                    NameValue entry = (NameValue) it.next();
                    String name = entry.name;
                    XMLStreamReader extraXMLReader = (XMLStreamReader) entry.value;
                    if (extraXMLReader != null) {
                        xsw.writeStartElement("trace");
                        xsw.writeAttribute("name", name);
                        StaxUtils.copyCurrentElement(extraXMLReader, xsw);
                        xsw.writeEndElement();
                    }
                }
            }

            xsw.writeStartElement("outputs");
            for (Enumeration enumeration = context.getOutputNamesEnumeration(); enumeration.hasMoreElements();) {
                String outputName =  (String) enumeration.nextElement();
                String label = processInstance.getOutputLabel(outputName);
                xsw.writeStartElement("output");
                xsw.writeAttribute("name", outputName);
                if (label != null) {
                    xsw.writeAttribute("label", label);
                }

                xsw.writeStartElement("runtimeValue");
                // Looked up by the output's label; an output with no label or no stored output
                // gets null="" instead of a value.
                IPipelineOutput out = pipeline.getOutput(label);
                if (out != null) {
                    // When details exist, asDocumentAttachment and statusCode are always written;
                    // contentType, encoding and ETag only when non-null.
                    OutputDetails details = out.getOutputDetails();
                    if (details != null) {
                        xsw.writeStartElement(TAG_OUTPUTDETAILS);
                        xsw.writeAttribute(ATTR_AS_DOCUMENT_ATTACHMENT, Boolean.toString(details.asDocumentAttachment()));
                        if (details.getContentType() != null)
                            xsw.writeAttribute(ATTR_CONTENT_TYPE, details.getContentType());

                        if (details.getEncoding() != null)
                            xsw.writeAttribute(ATTR_ENCODING, details.getEncoding());

                        String etag = details.getETag();
                        if (etag != null)
                            xsw.writeAttribute(ATTR_ETAG, etag);

                        xsw.writeAttribute(ATTR_STATUS_CODE, Integer.toString(details.getStatusCode()));

                        xsw.writeEndElement();
                    }

                    // Same two-stage copy as for inputs, falling back to the output's text form if
                    // the XML cannot be copied.
                    XMLStreamReader xsr = out.toXMLStreamReader();
                    if (xsr != null) {
                        try {
                            // we wrap the output inside a buffer in case of an error.
                            StringWriter tempWriter = new StringWriter();
                            StaxUtils.copyCurrentElement(xsr, XMLStreamFactory.createXMLStreamWriter(tempWriter));
                            StaxUtils.copyCurrentElement(XMLStreamFactory.createXMLStreamReader(new StringReader(tempWriter.getBuffer().toString())), xsw);
                        }
                        catch (Exception e) {
                            Reader reader = out.toReader();
                            if (reader != null) {
                                char[] buffer = new char[1024];
                                int read;
                                while ((read = reader.read(buffer)) != -1) {
                                    xsw.writeCharacters(buffer, 0, read);
                                }
                            } else {
                                xsw.writeAttribute("null", "");
                            }
                        }
                    }
                    else {
                        Reader reader = out.toReader();
                        if (reader != null) {
                            char[] buffer = new char[1024];
                            int read;
                            while ((read = reader.read(buffer)) != -1) {
                                xsw.writeCharacters(buffer, 0, read);
                            }
                        } else {
                            xsw.writeAttribute("null", "");
                        }
                    }
                }
                else {
                    xsw.writeAttribute("null", "");
                }
                xsw.writeEndElement();
                xsw.writeEndElement();
            }
            xsw.writeEndElement();

            xsw.writeEndElement();
        } catch (XMLStreamException e) {
            throw new PipelineException("could not write process instance information", e);
        } catch (IOException e) {
            throw new PipelineException("could not write process instance information", e);
        }
    }

    /**
     * Writes the value's class name as a "class" attribute, then its content: an IPipelineOutput
     * is copied as XML and any other value is written as text. A parameter that is missing from
     * the snapshot, or was null when the snapshot was taken, gets null="".
     */
    private void writeRuntimeValue(XMLStreamWriter xsw, Map values, String name) throws XMLStreamException, PipelineException {
        NameValue value = (NameValue) values.get(name);
        if (value != null) {
            xsw.writeAttribute("class", value.name);
            if (value.value instanceof IPipelineOutput) {
                StaxUtils.copyCurrentElement(((IPipelineOutput) value.value).toXMLStreamReader(), xsw);
            }
            else {
                xsw.writeCharacters(value.value.toString());
            }
        } else {
            xsw.writeAttribute("null", "");
        }
    }

    /**
     * Writes info, bus header, params, execution order and processes into a fresh output, then
     * closes the writer so the document is complete before it is returned or recorded.
     */
    public IPipelineOutput getPipelineDebugOutput(PipelineDefinition pd, ServiceLogger logger) throws PipelineException {
        IPipelineOutput output = PipelineOutputFactory.getInstance().createOutput();
        XMLStreamWriter xsw = output.getXMLStreamWriter();
        try {
            xsw.writeStartElement("pipeline");

            xsw.writeStartElement("info");
            xsw.writeStartElement("target");
            // The target is the base path with PARAM_EXTRA_INFO appended, e.g. "/home" plus "#a"
            // gives "/home#a".
            String extra = (String) pipeline.getParam(Constants.PARAM_EXTRA_INFO);
            String target = pd.getBasePath();
            if (extra != null) {
                target = target + extra;
            }
            xsw.writeCharacters(target);
            xsw.writeEndElement();
            xsw.writeStartElement("class");
            xsw.writeCharacters(pd.getClass().getName());
            xsw.writeEndElement();
            xsw.writeEndElement();

            xsw.writeStartElement(Constants.PARAM_BUS_HEADER);
            // The bus header string is parsed as XML before it is copied, so it must be
            // well-formed or a XMLStreamException is raised.
            StaxUtils.copyCurrentElement(XMLStreamFactory.createXMLStreamReader(new StringReader(pipeline.getEnv().getBusHeader())), xsw);
            xsw.writeEndElement();

            // we write the pipeline params values before and after execution
            xsw.writeStartElement("params");
            Map preValues = (Map) preExecutionProcessParams.get(PRE_EXECUTION_PARAM_SNAPSHOT + "pipeline");
            Map postValues = (Map) postExecutionProcessParams.get(POST_EXECUTION_PARAM_SNAPSHOT + "pipeline");
            for (Enumeration enumeration = pd.getParamNamesEnumeration(); enumeration.hasMoreElements();) {
                String name = (String) enumeration.nextElement();
                String value = pd.getParam(name);
                xsw.writeStartElement("param");
                xsw.writeAttribute("name", name);
                if (value != null) {
                    // "select" holds the parameter's expression from the definition; the runtime
                    // values follow as child elements.
                    xsw.writeAttribute("select", value);
                }
                if (preValues != null) {
                    xsw.writeStartElement("runtimeValueBeforeExecution");
                    writeRuntimeValue(xsw, preValues, name);
                    xsw.writeEndElement();
                }
                if (postValues != null) {
                    xsw.writeStartElement("runtimeValueAfterExecution");
                    writeRuntimeValue(xsw, postValues, name);
                    xsw.writeEndElement();
                }
                xsw.writeEndElement();
            }
            xsw.writeEndElement();

            // we write the order in which the processes were executed
            xsw.writeStartElement("executionOrder");
            // Ids are joined with ", ": ["a", "b", "a"] becomes "a, b, a".
            for (int i = 0; i < executionOrder.size(); i++) {
                if (i > 0)
                    xsw.writeCharacters(", ");
                xsw.writeCharacters((String) executionOrder.get(i));
            }
            xsw.writeEndElement();

            // we write each process object inside a pipeline
            xsw.writeStartElement("processes");
            pd.dumpProcessXML(pipeline, xsw);
            xsw.writeEndElement();

            xsw.writeEndElement();
        } catch (XMLStreamException e) {
            throw new PipelineException("could not write process instance information", e);
        }

        try {
            xsw.close();
        }
        catch(XMLStreamException e)
        {
            throw new PipelineException("Could not write debug output");
        }

        // in record mode the output is written to a file instead of being returned
        if(pipeline.getRuntimeTrace().getDebugCommand().equals("record"))
        {
            // writePipelineOutput returns quietly when no recording directory is set, so in record
            // mode this method returns null even if no file was written.
            writePipelineOutput(pd, output, logger);
            return null;
        }
        return output;
    }

    /**
     * Every parameter name is put in the map, with null for null parameters, so writeRuntimeValue
     * treats null and missing alike.
     */
    private Map getProcessParamSnapshot(String processId, PipelineContext pipelineContext) {
        Map paramValues = new HashMap();

        for (Enumeration enumeration = pipelineContext.getParamNamesEnumeration(); enumeration.hasMoreElements();) {
            String name = (String) enumeration.nextElement();
            Object param = pipelineContext.getParam(name);
            Object value = null;
            if (param != null) {
                value = createParamSnapshot(param);
            }
            paramValues.put(name, value);
        }
        return paramValues;
    }

    /**
     * An IXMLSerializable is serialized into a new output so its XML can be dumped later; if
     * writing throws, the snapshot falls back to toString(). The class name always comes from the
     * original object.
     */
    private NameValue createParamSnapshot(Object obj) {
        Object value;
        if (obj instanceof IXMLSerializable) {
            try {
                IPipelineOutput output = PipelineOutputFactory.getInstance().createOutput();
                ((IXMLSerializable) obj).write(output.getXMLStreamWriter());
                value = output;
            } catch (Exception e) {
                value = obj.toString();
            }
        } else {
            value = obj.toString();
        }
        NameValue snapshot = new NameValue();
        snapshot.name = obj.getClass().getName();
        snapshot.value = value;
        return snapshot;
    }

    /**
     * Names come from the definition and values from Pipeline.getParam, which turns a quoted
     * constant into its text and throws a RuntimeException for any other unset expression.
     */
    private Map getPipelineParamSnapshot(PipelineDefinition pd) {
        Map paramValues = new HashMap();

        for (Enumeration enumeration = pd.getParamNamesEnumeration(); enumeration.hasMoreElements();) {
            String name = (String) enumeration.nextElement();
            Object param = pipeline.getParam(name);
            Object value = null;
            if (param != null) {
                value = createParamSnapshot(param);
            }
            paramValues.put(name, value);
        }
        return paramValues;
    }

    /**
     * Synchronized on this instance. Without the "record.pipeline.location" property it logs and
     * writes nothing. If the XML cannot be converted to text, the error is logged and whatever
     * text was converted is still written. The file name is the base path with slashes replaced,
     * e.g. "/a/b" becomes "_a_b.xml", in a directory RecordingHelper derives from the bus header.
     */
    public synchronized void writePipelineOutput(PipelineDefinition pd, IPipelineOutput output, ServiceLogger logger) throws PipelineException {

    	String directory =  (String)pipeline.getEnv().getProperty("record.pipeline.location");
        if (directory == null){
            if (logger != null && logger.isErrorEnabled()){
                logger.error("Record Pipeline Location is not set.");
            }
            return;
        }

        StringBuffer buffer = new StringBuffer();

        try 
        {
			StaxUtils.toString(output.toXMLStreamReader(), buffer);
		} 
        catch (XMLStreamException e) 
        {
			 if (logger != null && logger.isErrorEnabled()){
				 logger.error("XMLStreamException while converting pipeline output", e);
			 }
		}

        recordingHelper.writeToFile(buffer.toString(), RecordingHelper.getCompleteDirectory(logger, directory, pipeline.getEnv().getBusHeader()), pd.getBasePath().replace('/','_') + ".xml", logger);
    }
    
    

	/**
	 * Returns the live list, so changes made by the caller show up in later debug output.
	 */
	public List getExecutionOrder() {
		return executionOrder;
	}

}
