/*
 * Builds the StAX readers and writers for this package from one shared Woodstox input factory and
 * one shared output factory. Both factories are configured once, in the static block, when the
 * class is first loaded. Every create method hands its arguments to one of them, so every reader
 * and writer gets the same settings. With _speed set to true, output is not validated, text is not
 * coalesced and locations are not kept. External entities are turned off in every case.
 */
package com.norbevia.portal.xml.stream;

import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class XMLStreamFactory 
{

  /**
   * Only the static block reads this flag. Field initializers run before the block in textual
   * order, so its value at that point picks which configuration the factories get.
   */
  static private boolean _speed = true;
  /**
   * These two factories are shared by every caller and never replaced, so changing a property here
   * affects every reader or writer made afterwards.
   */
  static private XMLOutputFactory _outputFactory = new WstxOutputFactory();
  static private XMLInputFactory  _inputFactory  = new WstxInputFactory();
  
  static
  {
    if(_speed)
    {
      //
      // Favour speed: disable output validation, location tracking
      // and coalescing.
      //
      _outputFactory.setProperty("com.ctc.wstx.outputValidateAttr",    "false");
      _outputFactory.setProperty("com.ctc.wstx.outputValidateContent", "false");
      _outputFactory.setProperty("com.ctc.wstx.outputValidateNames",   "false"); 

      
      // The fast profile uses a larger input buffer and a smaller minimum text segment than the
      // other branch (8000/16 versus 2000/64).
      _inputFactory.setProperty("com.ctc.wstx.inputBufferLength", new Integer(8000));
      _inputFactory.setProperty("com.ctc.wstx.minTextSegment",     new Integer(16));
      
      _inputFactory.setProperty("com.ctc.wstx.normalizeAttrValues", "false"); 
      _inputFactory.setProperty("com.ctc.wstx.normalizeLFs",        "true"); 
      // With coalescing off, one run of text can arrive as several consecutive CHARACTERS events,
      // so a consumer that needs whole text must join them itself.
      _inputFactory.setProperty(XMLInputFactory.IS_COALESCING,      "false");      
      // with location tracking off, getLocation() results are not reliable
      _inputFactory.setProperty("org.codehaus.stax2.preserveLocation", "false");      
      
      _inputFactory.setProperty("org.codehaus.stax2.reportPrologWhitespace", "true");      
    }
    else
    {
      // This branch runs only when _speed is false at class load; it validates output, normalizes
      // attribute values, coalesces text and keeps locations.
      _outputFactory.setProperty("com.ctc.wstx.outputValidateAttr",    "true");
      _outputFactory.setProperty("com.ctc.wstx.outputValidateContent", "true");
      _outputFactory.setProperty("com.ctc.wstx.outputValidateNames",   "true"); 

      _inputFactory.setProperty("com.ctc.wstx.inputBufferLength", new Integer(2000));
      _inputFactory.setProperty("com.ctc.wstx.minTextSegment",     new Integer(64));
      
      _inputFactory.setProperty("com.ctc.wstx.normalizeAttrValues", "true"); 
      _inputFactory.setProperty("com.ctc.wstx.normalizeLFs",        "true"); 
      _inputFactory.setProperty(XMLInputFactory.IS_COALESCING,      "true");      
      _inputFactory.setProperty("org.codehaus.stax2.preserveLocation", "true");      
      _inputFactory.setProperty("org.codehaus.stax2.reportPrologWhitespace", "true");
    }
    // never resolve external entities of parsed documents
    _inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
  }
  
  public static XMLStreamWriter createXMLStreamWriter(Writer writer)
    throws XMLStreamException
  {
    return _outputFactory.createXMLStreamWriter(writer);
  }
  
  public static XMLStreamReader createXMLStreamReader(Reader reader)
    throws XMLStreamException
  {
    return _inputFactory.createXMLStreamReader(reader);
  }
  
  /**
   * Returns a new instance on every call; it is not built from the shared output factory.
   */
  public static XMLRecorderStreamWriter  createXMLRecorderStreamWriter() {
    return new XMLRecorderStreamWriter();
  }
  
  /**
   * The parser receives raw bytes here, so it works out the encoding from the stream itself.
   */
  public static XMLStreamReader createXMLStreamReader(InputStream stream)
    throws XMLStreamException
  {
    return _inputFactory.createXMLStreamReader(stream);
  }
  
  
  /**
   * An InputStreamReader decodes the bytes with the named charset, so the parser only sees
   * characters and an encoding in the XML declaration cannot change the decoding.
   */
  public static XMLStreamReader createXMLStreamReader(InputStream stream, String encoding)
    throws XMLStreamException
  {
    try {
        Reader reader = new InputStreamReader(stream, encoding);
        return _inputFactory.createXMLStreamReader(reader);    
    } catch (UnsupportedEncodingException e){
        // An unknown charset name is reported as an XMLStreamException that wraps the
        // UnsupportedEncodingException, so callers only have to handle one exception type.
        throw new XMLStreamException(e);
    }
  }  
  
  
  public static XMLStreamWriter createXMLStreamWriter(OutputStream stream)
    throws XMLStreamException
  {
  return _outputFactory.createXMLStreamWriter(stream);
  }
  
  /**
   * The returned reader passes on only the events that the filter accepts.
   */
  public static XMLStreamReader createFilteredReader(XMLStreamReader reader, StreamFilter filter)
    throws XMLStreamException
  {
    return _inputFactory.createFilteredReader(reader, filter);
  }
  
  public static XMLEventReader createXMLEventReader(InputStream stream)
    throws XMLStreamException
  {
    return _inputFactory.createXMLEventReader(stream);
  }
  
  public static XMLEventWriter createXMLEventWriter(OutputStream stream)
    throws XMLStreamException
  {
    return _outputFactory.createXMLEventWriter(stream);
  } 

  
}
