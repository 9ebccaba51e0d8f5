/*
 * Static StAX helpers for fragment producer stages. They gather a stage context's params and
 * inputs under one root element and render XML as HTML through a bundled XSLT stylesheet. They
 * also merge the top-level children of two documents, with the first taking precedence, and copy
 * an element's children with or without an exclusion list. The merge and copy helpers share one
 * reading pattern: stay on or advance to a start element, step to its first child, then copy child
 * subtrees until next() reaches the parent's end tag. A main method runs mergeInput on two inline
 * samples and prints the result.
 */
package com.norbevia.portal.fragment.producer;

import com.norbevia.portal.fragment.XSLTFactory;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.pipeline.utils.XMLPipeInputSource;
import com.norbevia.portal.xml.pipeline.utils.XMLPipeParser;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import jd.xml.util.XmlSource;
import jd.xml.xslt.Stylesheet;
import jd.xml.xslt.XsltResult;

public class FragmentUtils {
    /**
     * Classpath location of the stylesheet; XSLTFactory resolves it on every xmlToHtml call.
     */
    private static final String xmlToHtmlXSLT = "com/norbevia/portal/fragment/producer/xslt/xmlashtml.xslt";

    
    /**
     * This utility method is used to create an Xml document containing all the context parameters and the input data.
     * The context parameters retain their names, whereas the data is tagged as <root> <input name="portalParam1">
     * unless the input has a predefined name.
     * @param context
     * @param xsw
     * @throws PipelineException
     */
    public static void createInputDocument(StageContext context, XMLStreamWriter xsw) throws PipelineException {
        try {
            String rootElement = "root";
              
            //Write elements to copy
            xsw.writeStartElement(rootElement);
            // Only params that implement IXMLSerializable are written, each under whatever element
            // it writes for itself; any other param value is skipped.
            Enumeration paramNamesEnum = context.getParamNamesEnumeration();
            while (paramNamesEnum.hasMoreElements()) {
                String paramName = (String) paramNamesEnum.nextElement();
                Object param = context.getParam(paramName);
                if (param instanceof IXMLSerializable) {
                    ((IXMLSerializable) param).write(xsw);
                }
            }
            
            //Copy all the inputs too
            Enumeration inputNamesEnum = context.getInputNamesEnumeration();
            while (inputNamesEnum.hasMoreElements()) {
                String inputName = (String) inputNamesEnum.nextElement();
                // Inputs with no XML reader are skipped entirely.
                XMLStreamReader xsr = context.getInputAsXMLStreamReader(inputName);
                if (xsr != null) {
                    //Only wrap non-predefined names in an input element
                    boolean shouldWrap = !Constants.FRAGMENT_PRE_DEFINED_IO_NAMES.contains(inputName);  
                    if (shouldWrap) {    
                        xsw.writeStartElement("input");
                        xsw.writeAttribute("name", inputName);
                    }
                    StaxUtils.copyCurrentElement(xsr, xsw);
                    if (shouldWrap) {
                        xsw.writeEndElement();
                    }
                }
            }
            
            // The writer is flushed and closed here, so the caller cannot append to it after this
            // returns.
            xsw.writeEndElement();
            xsw.flush();
            xsw.close();
        } catch (XMLStreamException e) {
            throw new PipelineException("Could not generate xslt input document", e);
        }
    }
    
    /**
     * Runs the bundled stylesheet over the reader's events by feeding them through
     * XMLPipeInputSource and XMLPipeParser, writing the result to w; any failure is wrapped in a
     * PipelineException with a message key.
     */
    public static void xmlToHtml(XMLStreamReader xsr, Writer w) throws PipelineException {
        try {
            Stylesheet stylesheet = XSLTFactory.getInstance().getStylesheet(xmlToHtmlXSLT, null);
            XmlSource source = new XmlSource(new XMLPipeInputSource(xsr));
            source.setParser(new XMLPipeParser()); //set our parser 
            XsltResult result = new XsltResult("", w, false);
            stylesheet.transform(source, result);
        } catch (Exception e) {
            throw new PipelineException("pf.fragment.producer.executionfailed", e);
        }
    }
    
    /**
     * Writes one element named after the primary root. It holds every primary child in order, then
     * each secondary child whose local name did not appear among the primary children. Names are
     * compared without namespace, and repeated names within the primary are all kept. With main's
     * samples the output is <a> with the primary a3 subtree followed by a11 and a2, while the
     * secondary a3 is dropped.
     */
    public static void mergeInput(XMLStreamReader primary, XMLStreamReader secondary, XMLStreamWriter xsw) throws XMLStreamException {
        // When the reader is not already on a start element it is advanced to the next one; if
        // there is none, nothing at all is written.
        if (primary.getEventType() == XMLStreamConstants.START_ELEMENT || StaxUtils.moveToNextElement(primary)) {
            xsw.writeStartElement(primary.getLocalName());
            List addedElements = new ArrayList();
            // An empty primary root skips the copy loop, so every secondary child is copied.
            if (primary.next() == XMLStreamConstants.START_ELEMENT) {
                do {
                    if (!primary.hasNext()) {
                        break;
                    }
                    addedElements.add(primary.getLocalName());
                    StaxUtils.copyCurrentElement(primary, xsw);
                } while (primary.next() != XMLStreamConstants.END_ELEMENT);
            }
            
            //Now merge in the second 
            if ((secondary.getEventType() == XMLStreamConstants.START_ELEMENT || StaxUtils.moveToNextElement(secondary))
                    && secondary.next() == XMLStreamConstants.START_ELEMENT) {
                do {
                    if (!secondary.hasNext()) {
                        break;
                    }
                    String currentElementName = secondary.getLocalName();
                    if (!addedElements.contains(currentElementName)) {
                        StaxUtils.copyCurrentElement(secondary, xsw);
                    } else {
                        StaxUtils.moveToNextSibling(secondary); //ignore the element
                    }
                } while (secondary.next() != XMLStreamConstants.END_ELEMENT);
            }
            
            xsw.writeEndElement();          
        }
    }
    
    /**
     * Copies every child element of the current or next element and returns their local names in
     * document order; the list is empty when there is no element or it has no child elements.
     */
    public static List copyChildren(XMLStreamReader xsr, XMLStreamWriter xsw) throws XMLStreamException {
        List results = new ArrayList();
        if ((xsr.getEventType() == XMLStreamConstants.START_ELEMENT || StaxUtils.moveToNextElement(xsr))
                && xsr.next() == XMLStreamConstants.START_ELEMENT) {  
            
            do {
                if (!xsr.hasNext()) {
                    break;
                }
                results.add(xsr.getLocalName());
                StaxUtils.copyCurrentElement(xsr, xsw);
            } while (xsr.next() != XMLStreamConstants.END_ELEMENT);          
        }
        return results;
    }
    
    /**
     * Same traversal as the list-returning overload, but children whose local name is in exclude
     * are skipped with moveToNextSibling instead of copied.
     */
    public static void copyChildren(XMLStreamReader xsr, XMLStreamWriter xsw, List exclude) throws XMLStreamException {
        if ((xsr.getEventType() == XMLStreamConstants.START_ELEMENT || StaxUtils.moveToNextElement(xsr))
                && xsr.next() == XMLStreamConstants.START_ELEMENT) {  
            
            do {
                if (!xsr.hasNext()) {
                    break;
                }
                String currentElementName = xsr.getLocalName();
                if (!exclude.contains(currentElementName)) {
                    StaxUtils.copyCurrentElement(xsr, xsw);
                } else {
                    StaxUtils.moveToNextSibling(xsr); //ignore the element
                }
            } while (xsr.next() != XMLStreamConstants.END_ELEMENT);          
        }
    }
    
    /**
     * Demonstration run of mergeInput on two inline documents, printing the merged XML or the
     * stack trace of any failure.
     */
    public static void main(String[] args) {
        try {
            String xml1 = "<a><a3><a>sssssssssss</a><sss><d/></sss></a3></a>";
            String xml2 = "<a><a11>OLD 11111111</a11><a2>OLD 2222222</a2><a3>OLD 333333</a3></a>";
            StringWriter sw = new StringWriter();
            XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter(sw);
            mergeInput(XMLStreamFactory.createXMLStreamReader(new StringReader(xml1)), 
                    XMLStreamFactory.createXMLStreamReader(new StringReader(xml2)), xsw);
            xsw.close();
            System.out.println(sw.getBuffer().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
