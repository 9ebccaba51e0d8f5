/*
 * Abstract base for SOAP commands that writes the header and gives subclasses StAX helpers for
 * typed bus elements. writeHeaders emits busHeader's toString() as raw text, or an empty default
 * header element when none was set. Subclasses start a body with writeBusElement, which declares
 * the bus, xsi and xsd prefixes, then nest elements with the other helpers. Every helper except
 * writeBusElementWithValue leaves its element open, so the caller must balance each one with
 * writeEndElement.
 */
package com.norbevia.portal.soap.impl.bus;

import com.norbevia.portal.soap.SOAPMessage;

import java.io.IOException;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public abstract class BusCommand extends SOAPMessage {
   public static final String BUS_NAMESPACE_PREFIX = "bus";
   public static final String BUS_NAMESPACE_URI = "http://developer.norbevia.com/schemas/bibus/3/";
   public static final String XSI_NAMESPACE_PREFIX = "xsi";
   public static final String XSI_NAMESPACE_URI = "http://www.w3.org/2001/XMLSchema-instance";
   public static final String XSD_NAMESPACE_PREFIX = "xsd";
   public static final String XSD_NAMESPACE_URI = "http://www.w3.org/2001/XMLSchema";
   /**
    * Written when no header object has been set; it declares its own bus namespace because it is
    * written outside the StAX writer used for the body.
    */
   private static final String DEFAULT_BUS_HEADER = "<bus:biBusHeader xmlns:bus=\"" + BUS_NAMESPACE_URI + "\"/>";

   /**
    * Any object may be stored; only its toString() is used here, written without escaping, while
    * FormPost treats a dom4j Element specially.
    */
   protected Object busHeader;

   public void setBusHeader(Object busHeader) {
      this.busHeader = busHeader;
   }

   public void writeHeaders(Writer writer) throws IOException {
      if (busHeader != null) {
         writer.write(busHeader.toString());
      }
      else {
         writer.write(DEFAULT_BUS_HEADER);
      }
   }

   /**
    * Opens the operation element in the bus namespace and declares the bus, xsi and xsd prefixes
    * on it, so every descendant written through the same writer can use them; the element stays
    * open.
    */
   protected void writeBusElement(String elementName, XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
      xmlStreamWriter.writeStartElement(BUS_NAMESPACE_PREFIX, elementName, BUS_NAMESPACE_URI);
      xmlStreamWriter.setPrefix(BUS_NAMESPACE_PREFIX, BUS_NAMESPACE_URI);
      xmlStreamWriter.writeNamespace(BUS_NAMESPACE_PREFIX, BUS_NAMESPACE_URI);
      xmlStreamWriter.setPrefix(XSI_NAMESPACE_PREFIX,XSI_NAMESPACE_URI);
      xmlStreamWriter.writeNamespace(XSI_NAMESPACE_PREFIX,XSI_NAMESPACE_URI);
      xmlStreamWriter.setPrefix(XSD_NAMESPACE_PREFIX,XSD_NAMESPACE_URI);
      xmlStreamWriter.writeNamespace(XSD_NAMESPACE_PREFIX,XSD_NAMESPACE_URI);
   }

   /**
    * Uses the bus namespace for the type, so ("item", "queryRequest") yields an item element whose
    * xsi:type is "bus:queryRequest".
    */
   protected void writeStartBusElement(String elementName, String type, XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
      writeStartBusElement(elementName,BUS_NAMESPACE_PREFIX, BUS_NAMESPACE_URI, type, xmlStreamWriter);
   }

   protected void   writeStartBusElement(String elementName, String typeNSPrefix, String typeNSUri, String type, XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
      // The element name itself has no prefix; only the xsi:type value is qualified.
      xmlStreamWriter.writeStartElement(elementName);
      // declare the type namespace only if it is not bound yet
      if (xmlStreamWriter.getPrefix(typeNSUri)==null) { 
         xmlStreamWriter.setPrefix(typeNSPrefix, typeNSUri);
         xmlStreamWriter.writeNamespace(typeNSPrefix, typeNSUri);
      }
      // The type value is always built from the given prefix text, e.g. "xsd" and "string" give
      // "xsd:string".
      xmlStreamWriter.writeAttribute(XSI_NAMESPACE_PREFIX,XSI_NAMESPACE_URI,"type", typeNSPrefix + ":" + type);
   }


   /**
    * Both the outer element's type and its value child's type are in the bus namespace.
    */
   protected void writeBusElementWithValue(String elementName, String type, String value, String valueType, XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
      writeBusElementWithValue(elementName, BUS_NAMESPACE_PREFIX, BUS_NAMESPACE_URI, type, value, BUS_NAMESPACE_PREFIX, BUS_NAMESPACE_URI, valueType, xmlStreamWriter);
   }

   /**
    * Writes an element typed by the first namespace and type, containing a single "value" child
    * typed by the second, holding the text; both are closed, so the writer ends back at the
    * caller's level.
    */
   protected void writeBusElementWithValue(String elementName, String typeNSPrefix, String typeNSUri, String type, String value, String valueTypeNSPrefix, String valueTypeNSUri, String valueType, XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
      writeStartBusElement(elementName, typeNSPrefix, typeNSUri, type, xmlStreamWriter);
      writeStartBusElement("value", valueTypeNSPrefix, valueTypeNSUri, valueType, xmlStreamWriter);
      xmlStreamWriter.writeCharacters(value);
      xmlStreamWriter.writeEndElement();
      xmlStreamWriter.writeEndElement();
   }

   /**
    * Opens a SOAP-encoded array with no length, e.g. type "propEnum" gives arrayType
    * "bus:propEnum[]"; left open for the caller's items.
    */
   protected void writerArrayElement(String elementName, String type, XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
      xmlStreamWriter.writeStartElement(elementName);
      xmlStreamWriter.writeAttribute(XSI_NAMESPACE_PREFIX,XSI_NAMESPACE_URI,"type","SOAP-ENC:Array");
      xmlStreamWriter.writeAttribute("SOAP-ENC","http://schemas.xmlsoap.org/soap/encoding/","arrayType","bus:" + type + "[]");
   }

   /**
    * Same as the unbounded form but with a fixed length, e.g. ("deploymentReference", 3) gives
    * "bus:deploymentReference[3]".
    */
   protected void writeArrayElement(String elementName, String type, int arrayCount, XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
      xmlStreamWriter.writeStartElement(elementName);
      xmlStreamWriter.writeAttribute(XSI_NAMESPACE_PREFIX,XSI_NAMESPACE_URI,"type","SOAP-ENC:Array");
      xmlStreamWriter.writeAttribute("SOAP-ENC","http://schemas.xmlsoap.org/soap/encoding/","arrayType","bus:" + type + "[" + arrayCount + "]");
   }
   
}
