/*
 * Rewrites the pipeline's debug output for the "fragment" debug command so the result is still a
 * fragment, with the pipeline trace embedded in it. setDebugMode turns debug mode on for that
 * command. updateOutputForDebug then takes the Fragment from the pipeline's "fragment" param and
 * adds a debug script library. When a process failed, it also fills in the fragment's error. It
 * makes sure there is at least one markup and appends a container div and generated JavaScript to
 * the first one. The JavaScript comes from a chain of private writers that walk the pipeline debug
 * XML with StAX, handing each params, processes, inputs, outputs and trace element to a narrower
 * writer. The rewritten fragment is registered as a new pipeline output, and its label is returned
 * in place of the standard one.
 */
package com.norbevia.portal.fragment.producer;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.meta.ErrorWrapper;
import com.norbevia.portal.schemas.AnyType;
import com.norbevia.portal.schemas.fragments.Fragment;
import com.norbevia.portal.schemas.fragments.Library;
import com.norbevia.portal.schemas.fragments.Markup;
import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.xml.pipeline.Pipeline;
import com.norbevia.portal.xml.pipeline.PipelineDefinition;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.pipeline.RuntimeTrace;
import com.norbevia.portal.xml.pipeline.io.IPipelineOutput;
import com.norbevia.portal.xml.pipeline.io.PipelineOutputFactory;
import com.norbevia.portal.xml.stream.IsolatedXMLStreamReader;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Debug trace specialised for fragment producers; when the command is anything other than
 * "fragment", or no fragment param exists, every call falls back to RuntimeTrace behaviour.
 */
public class FragmentRuntimeTrace extends RuntimeTrace {
    /**
     * Label under which the rewritten fragment output is registered and which updateOutputForDebug
     * returns; it is never reassigned in this class.
     */
    private String FRAGMENT_DEBUG_OUTPUT_LABEL = "fragment_debug_output";
    /**
     * Kept so updateOutputForDebug can read the "fragment" and "error" params, look up process
     * outputs and register the debug output.
     */
    private Pipeline pipeline;
    /**
     * Pipeline definition passed to the debug helper when requesting the pipeline debug XML.
     */
    private PipelineDefinition pd;
    
    public FragmentRuntimeTrace(Pipeline p, PipelineDefinition pd, ServiceLogger logger) {
        super(p, pd, logger);
        pipeline = p;
        this.pd = pd;
    }
    
    /**
     * The superclass records the command first, so getDebugCommand() later returns "fragment";
     * debug mode is then forced on for that command only if the superclass left it off.
     */
    public void setDebugMode(String command) {
        super.setDebugMode(command);
        if ("fragment".equals(command) && !isDebugMode()) {
            enableDebugMode();
        }
    }
    
    /**
     * Returns the label of the output to show in debug mode: the fixed fragment label when the
     * "fragment" command applies and a fragment param exists, otherwise whatever RuntimeTrace
     * chooses for stdOutputLabel. XML stream failures are logged and rethrown as
     * PipelineException.
     */
    public String updateOutputForDebug(String stdOutputLabel) throws PipelineException {
        try {
            if ("fragment".equals(getDebugCommand())) {
                //Let the fragment know that we have debugging functions
                Fragment f = (Fragment) pipeline.getParam("fragment");
                if (f != null) {
                    // The library reference lets the browser load the _F_pipeline functions that
                    // the generated script below calls.
                    Library l = new Library();
                    l.setHref("$WEB$/fragments/debug/pipeline.js");
                    f.addLibrary(l);
                    
                    // A non-null error origin process means some pipeline process failed; only
                    // then is an error attached to the fragment.
                    if (getErrorOriginProcess() != null) {
                        //Make sure that the error is set in the fragment
                        if (f.getError() == null) {
                            // Try to reuse an error the failing process already produced: its
                            // error output is read into f only when its first tag is a <fragment>
                            // element, which may set f's error.
                            IPipelineOutput o = pipeline.getOutput(getErrorOriginProcess().getErrorOutputLabel());
                            if (o != null) {
                                XMLStreamReader xsr = o.toXMLStreamReader();
                                if (xsr != null) {
                                    if (xsr.nextTag() != -1 && "fragment".equals(xsr.getLocalName())) {                                
                                        f.read(xsr);
                                    }
                                }
                                                                    
                            }
                        }
                            
                        // Still no error, so build one: from the "error" param, the exception
                        // class name becomes the code, its message the message, and the cause's
                        // stack trace the details (details stay null when there is no cause);
                        // without the param a generic code and message are used.
                        if (f.getError() == null) {
                            ErrorWrapper error = (ErrorWrapper) pipeline.getParam("error");
                            com.norbevia.portal.schemas.fragments.Error e = new com.norbevia.portal.schemas.fragments.Error();
                            String code = null, message = null, details = null;
                            if (error != null) {
                                // The wrapper's exception is dereferenced directly, so an
                                // ErrorWrapper in the "error" param must carry an exception.
                                Throwable t = error.getException();
                                code = t.getClass().getName();
                                message = t.getMessage();
                                Throwable cause = t.getCause();
                                if (cause != null) {
                                    StringWriter sw = new StringWriter();
                                    PrintWriter pw = new PrintWriter(sw);
                                    cause.printStackTrace(pw);
                                    details = sw.getBuffer().toString();
                                }
                            } else {
                                code = "fragment_error";
                                message = "An error occured while executing the fragment producer. More information is available in the pipeline debug view.";
                            }
                            e.setCode(code);
                            e.setMessage(message);
                            e.setDetails(details);
                            f.setError(e);
                        }
                    }
                    
                    // A fragment with no markup gets one: an HTML error view when a process
                    // failed, or an empty string when none did, so that markup 0 exists for the
                    // debug view below.
                    if (f.getMarkupCount() == 0) {
                        //If the fragment does not have any markup, then add the defualt markup which is the error view or an empty mark up if no error occurred
                        Markup m = new Markup();
                        String defaultMarkup = null;
                        if (getErrorOriginProcess() != null) {
                            //Show the default fragment error view
                            StringWriter sw = new StringWriter();
                            com.norbevia.portal.schemas.fragments.Error error = f.getError();
                            if (error != null) {
                                sw.write("The following error has occured while executing the fragment producer:<br> ");
                                StringBuffer encodedCode = new StringBuffer();
                                // String.valueOf turns a null code or message into the text
                                // "null"; htmlencode makes characters such as < in exception text
                                // display literally instead of being parsed as HTML.
                                EncodingUtils.htmlencode(String.valueOf(error.getCode()), encodedCode);
                                sw.write(encodedCode.toString() + "<br>");
                                StringBuffer encodedMessage = new StringBuffer();
                                EncodingUtils.htmlencode(String.valueOf(error.getMessage()), encodedMessage);
                                sw.write(encodedMessage.toString() + "<br>");
                                String strDetail = error.getDetails();
                                if (strDetail != null) {
                                    // Stack traces are long, so details go into a fixed-height
                                    // scrolling box with preformatted text.
                                    sw.write("Details:<div style=\"height:200px; overflow: auto; border:solid 1px black; font-size:8pt\"><pre>");
                                    StringBuffer encodedDetail = new StringBuffer();
                                    EncodingUtils.htmlencode(strDetail, encodedDetail);  
                                    sw.write(encodedDetail.toString());
                                    sw.write("</pre></div>");
                                }
                            }
                            defaultMarkup = sw.getBuffer().toString();
                        } else {
                            defaultMarkup = "";
                        }
                        m.setMarkupString(defaultMarkup);
                        pipeline.getOutput(stdOutputLabel);
                        f.addMarkup(m);
                    }
                    
                    //Add the debug view container div to the first markup
                    Markup m = f.getMarkup(0);
                    // When the helper returns no debug output, the fragment is emitted without the
                    // debug view or script.
                    IPipelineOutput o = getDebugHelper().getPipelineDebugOutput(pd, logger);
                    if (o != null) {
                        // String markup gets the div and script appended as raw text; XML markup
                        // is rebuilt as elements instead; a markup with neither form set is left
                        // unchanged.
                        if (m.getMarkupString() != null) {
                            StringBuffer html = new StringBuffer();
                            writePipelineDebugHtml(html);
                            StringBuffer script = new StringBuffer();
                            writePipelineJavascript(o.toXMLStreamReader(), script);
                            m.setMarkupString(m.getMarkupString() + html.toString() + script.toString());
                        } else if (m.getMarkupXml() != null) {
                            // The existing XML, the div and the script are written inside a
                            // temporary <markup> wrapper, serialised, and read back into the same
                            // AnyType object so the appended elements become part of it.
                            AnyType at = m.getMarkupXml();
                            StringWriter sw = new StringWriter();
                            XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter(sw);
                            xsw.writeStartElement("markup");
                            at.write(xsw);
                            writePipelineDebugHtml(xsw);
                            writePipelineJavascript(o.toXMLStreamReader(), xsw);
                            xsw.writeEndElement();
                            xsw.close();
                            at.read(XMLStreamFactory.createXMLStreamReader(new StringReader(sw.getBuffer().toString())));
                        }
                    }
                    
                    //Now write + output the fragment to the output               
                    IPipelineOutput output = PipelineOutputFactory.getInstance().createOutput();
                    // The whole fragment, including the added library, error and debug markup, is
                    // serialised into a fresh output and registered under the fixed label.
                    f.write(output.getXMLStreamWriter());
                    pipeline.addOutput(FRAGMENT_DEBUG_OUTPUT_LABEL, output);
                    return FRAGMENT_DEBUG_OUTPUT_LABEL;
                }
            }
            // Reached for any other debug command or when no fragment param exists.
            return super.updateOutputForDebug(stdOutputLabel);
        } catch (XMLStreamException e) {
            if (logger.isErrorEnabled()) {
                logger.error("Error while writing the debug output for the fragment", e);
            }
            throw new PipelineException("Cannot write debug output for fragment", e);
        }
    }
    
    /**
     * Container div for string markup; its id uses the same _THIS_ naming as the generated script.
     */
    private void writePipelineDebugHtml(StringBuffer buffer) throws XMLStreamException {
        buffer.append("<div id=\"_THIS_debugViewContainer\"></div>");
    }
    
    /**
     * String-markup variant: the script text goes between literal script tags without XML
     * escaping.
     */
    private void writePipelineJavascript(XMLStreamReader xsr, StringBuffer buffer) throws XMLStreamException {
        buffer.append("<script>");
        buffer.append(getPipelineJavascript(xsr));
        buffer.append("</script>");
    }
    
    /**
     * XML-markup variant of the container div, written as a real element.
     */
    private void writePipelineDebugHtml(XMLStreamWriter xsw) throws XMLStreamException {
        xsw.writeStartElement("div");
        xsw.writeAttribute("id", "_THIS_debugViewContainer");
        xsw.writeEndElement();
    }
    
    /**
     * writeCharacters escapes the script text for XML, unlike the StringBuffer variant.
     */
    private void writePipelineJavascript(XMLStreamReader xsr, XMLStreamWriter xsw) throws XMLStreamException {
        xsw.writeStartElement("script");
        xsw.writeCharacters(getPipelineJavascript(xsr));
        xsw.writeEndElement();
    }
    
    /**
     * Builds the script from the debug XML: if a <pipeline> element is found, a _THIS_load
     * function creates an execution, adds its params and processes, and is attached via
     * _F_pipeline.attach; without one the result is an empty string. For example,
     * <pipeline><params><param name="a"/></params></pipeline> yields a _THIS_load body with two
     * _THIS_execution.addParam... calls. Any exception appends an alert statement to whatever text
     * was already built.
     */
    private String getPipelineJavascript(XMLStreamReader xsr) {
        StringBuffer buffer = new StringBuffer();
        try {
            if (StaxUtils.moveToElement("pipeline", xsr)) {
                buffer.append("function _THIS_load(){ \n");
                buffer.append("_F_pipeline.executions['_THIS_execution'] = new _F_pipeline.execution({id:\"_THIS_execution\", name:_THIS_.title + \" - Pipeline\"});\n");
                buffer.append("var _THIS_execution = _F_pipeline.executions['_THIS_execution'];\n");
                //Handle Pipeline Elements
                while (xsr.hasNext()) {
                    xsr.next();
                    if (xsr.isStartElement()) { 
                        String element = xsr.getLocalName();
                        // Both params and processes blocks go to the same part writer, which tells
                        // param and process children apart by element name.
                        if ("params".equals(element)) {
                            writePipelineParts(xsr, buffer);
                        } else if ("processes".equals(element)) {
                            writePipelineParts(xsr, buffer);
                        } else {
                            // Unrecognised pipeline children are skipped whole, so their nested
                            // elements are not mistaken for params or processes.
                            StaxUtils.moveToNextSibling(xsr);
                        }
                    }
                }
                buffer.append("}\n");
                buffer.append("_F_pipeline.attach(_THIS_, \"_THIS_execution\", _THIS_load);\n");
            }
        } catch (Exception e) {
            buffer.append("alert(\"Error while writing pipeline debug information</div>\");\n");
        }
        return buffer.toString();
    }
    
    /**
     * Reads through an IsolatedXMLStreamReader wrapping the caller's reader, and the wrapper's
     * hasNext ends the loop; nextTag moves past the opening position before the children are
     * scanned. Failures append an alert line and return without rethrowing.
     */
    private void writePipelineParts(XMLStreamReader xsr, StringBuffer buffer) {
        try {
            xsr = new IsolatedXMLStreamReader(xsr);
            xsr.nextTag();
            while (xsr.hasNext()) {
                xsr.next();
                if (xsr.isStartElement()) { 
                    String element = xsr.getLocalName();
                    if ("param".equals(element)) {
                        writeParamJavascript(xsr, "_THIS_execution", buffer);
                    } else if ("process".equals(element)) {
                        writeProcessJavascript(xsr, "_THIS_execution", buffer);
                    } else {
                        StaxUtils.moveToNextSibling(xsr);
                    }
                }
            }                     
        } catch (Exception e) {
            buffer.append("alert(\"Error while writing pipeline debug information</div>\");\n");
        }
    }
    
    /**
     * Emits two calls for one param: addParam with the value after execution (initialValue false)
     * and addParamInitialValue with the value before it (initialValue true); a missing value child
     * gives empty content. The second child lookup starts from wherever the first left the reader,
     * so the order of the two lookups matters.
     */
    private void writeParamJavascript(XMLStreamReader xsr, String parent, StringBuffer buffer) throws XMLStreamException {
        String name = xsr.getAttributeValue("", "name");
        String before = "";
        if (StaxUtils.moveToChildElement("runtimeValueBeforeExecution", xsr)) {
            before = getJavascriptValue(xsr);
        }
        String after = "";
        if (StaxUtils.moveToChildElement("runtimeValueAfterExecution", xsr)) {
            after = getJavascriptValue(xsr);
        }
        
        buffer.append(parent);
        buffer.append(".addParam(new _F_pipeline.param({name:\"" + name + "\", content:\"" + after + "\", initialValue: false}));\n");
        buffer.append(parent);
        buffer.append(".addParamInitialValue(new _F_pipeline.param({name:\"" + name + "\", content:\"" + before + "\", initialValue: true}));\n");    
    }
    
    /**
     * Converts a runtime value element into JavaScript-encoded text: any "null" attribute,
     * whatever its value, gives the literal NULL. A java.lang.String value is taken as element
     * text. Any other class is serialised from its child XML, with a fixed boundary token and
     * every "_THIS" rewritten before encoding. For example, <x id="_THIS_a"/> becomes <x
     * id="_(THIS)_a"/>, so captured values never contain the _THIS sequence used throughout the
     * generated script.
     */
    private String getJavascriptValue(XMLStreamReader xsr) throws XMLStreamException {
        String isNull = xsr.getAttributeValue("", "null");
        if (isNull != null) {
            return "NULL";
        }
        String type = xsr.getAttributeValue("", "class");
        if ("java.lang.String".equals(type)) {
            return EncodingUtils.javascriptencode(xsr.getElementText());
        } else { 
            StringWriter sw = new StringWriter();
            XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter(sw);
            StaxUtils.copyChildren(xsr, xsw);
            xsw.close();
            String content = sw.getBuffer().toString();
            content = content.replaceAll("_MIME_BOUNDARY_Q739K9UU82UDLK73", "_MIME_BOUNDARY_REPLACED_SO_IT_DOESNT_CONFLICT_WITH_RESPONSE");
            content = content.replaceAll("_THIS", "_(THIS)");
            return EncodingUtils.javascriptencode(content);
        }
    }
    
    /**
     * Each process reassigns the same _THIS_process variable and adds it to the parent, and the
     * process's inputs, outputs, params and trace are attached to that variable before the next
     * process replaces it; the class name is always emitted empty.
     */
    private void writeProcessJavascript(XMLStreamReader xsr, String parent, StringBuffer buffer) throws XMLStreamException {
        String name = xsr.getAttributeValue("", "name");
        buffer.append("var _THIS_process = new _F_pipeline.process({classname:\"\", name:\"" + name + "\"});\n");
        buffer.append(parent).append(".addProcess(_THIS_process);\n");
        
        xsr = new IsolatedXMLStreamReader(xsr);
        xsr.nextTag();
        while (xsr.hasNext()) {
            xsr.next();
            if (xsr.isStartElement()) {   
                String element = xsr.getLocalName();
                if ("outputs".equals(element)) {
                    writeProcessPart(xsr, "_THIS_process", buffer);
                } else if ("inputs".equals(element)) {
                    writeProcessPart(xsr, "_THIS_process", buffer);
                } else if ("params".equals(element)) {
                    writeProcessPart(xsr, "_THIS_process", buffer);
                } else if ("trace".equals(element)) { 
                    writeTraceJavascript(xsr, "_THIS_process", buffer);
                } else {
                    StaxUtils.moveToNextSibling(xsr);
                }
            }
        } 
    }
    
    /**
     * Handles one inputs, outputs or params block of a process, dispatching each child by element
     * name; every caller passes _THIS_process as parent, which is also the name used for the
     * nested calls.
     */
    private void writeProcessPart(XMLStreamReader xsr, String parent, StringBuffer buffer) throws XMLStreamException {
        xsr = new IsolatedXMLStreamReader(xsr);
        xsr.nextTag();
        while (xsr.hasNext()) {
            xsr.next();
            if (xsr.isStartElement()) {   
                String element = xsr.getLocalName();
                if ("output".equals(element)) {
                    writeOutputJavascript(xsr, "_THIS_process", buffer);
                } else if ("input".equals(element)) {
                    writeInputJavascript(xsr, "_THIS_process", buffer);
                } else if ("param".equals(element)) {
                    writeParamJavascript(xsr, "_THIS_process", buffer);
                } else {
                    StaxUtils.moveToNextSibling(xsr);
                }
            }
        } 
    }
    
    /**
     * A missing label becomes an empty string, and content comes from a runtimeValue child if one
     * exists, otherwise it is empty.
     */
    private void writeOutputJavascript(XMLStreamReader xsr, String parent, StringBuffer buffer) throws XMLStreamException {
        String name = xsr.getAttributeValue("", "name");
        String label = xsr.getAttributeValue("", "label");
        label = label == null ? "" : label;
        String content = "";
        if (StaxUtils.moveToChildElement("runtimeValue", xsr)) {
            content = getJavascriptValue(xsr);
        }
        buffer.append(parent);
        buffer.append(".addOutput(new _F_pipeline.output({name:\"" + name + "\", label:\"" + label + "\", content:\"" + content + "\"}));\n");    
    }
    
    /**
     * Unlike params and outputs, a trace's value is read from the trace element itself rather than
     * from a child, so a "null" attribute on the trace yields NULL.
     */
    private void writeTraceJavascript(XMLStreamReader xsr, String parent, StringBuffer buffer) throws XMLStreamException {
        String name = xsr.getAttributeValue("", "name");
        String content = getJavascriptValue(xsr);
        buffer.append(parent);
        buffer.append(".addTrace(new _F_pipeline.trace({name:\"" + name + "\", content:\"" + content + "\"}));\n");    
    }
    
    /**
     * Content is captured only for inputs without a label; a labelled input is emitted with its
     * label and empty content.
     */
    private void writeInputJavascript(XMLStreamReader xsr, String parent, StringBuffer buffer) throws XMLStreamException {
        String name = xsr.getAttributeValue("", "name");
        String label = xsr.getAttributeValue("", "label");
        String content = "";
        if (label == null) {
            label = "";
            if (StaxUtils.moveToChildElement("runtimeValue", xsr)) {
                content = getJavascriptValue(xsr);
            }
        }
        buffer.append(parent);
        buffer.append(".addInput(new _F_pipeline.input({name:\"" + name + "\", label:\"" + label + "\", content:\"" + content + "\"}));\n");    
    }
}
