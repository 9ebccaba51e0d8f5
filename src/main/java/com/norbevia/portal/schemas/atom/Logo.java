/*
 * Holds a logo element's text content, its xml:lang attribute and any other attributes. read
 * expects the reader on the start tag and leaves it on the matching end tag; write emits only
 * attributes and text, leaving the element tags to the caller.
 */
package com.norbevia.portal.schemas.atom;

import com.norbevia.portal.schemas.AnyAttributes;
import com.norbevia.portal.xml.stream.IXMLSerializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Logo implements IXMLSerializable {

  /**
   * Text content; null until read or set, and omitted from output while null.
   */
  private String _value;

  private String _lang ;
  private AnyAttributes _anyAttribs ;

  public Logo () 
  {
    init() ;
  }

  //========================================================================
  // alt0
  //========================================================================

  public String getValue () 
  {
    return _value ;
  }
  public void setValue (String value) 
  {
    _value = value ;
  }

  //==============
  // Attributes
  //==============

  public String getLang () 
  {
    return _lang ;
  }
  public void setLang (String lang) 
  {
    _lang = lang ;
  }

  //========================================================================
  // anyAttribute
  //========================================================================

  public AnyAttributes getAnyAttribs () 
  {
    return _anyAttribs ;
  }
  public void setAnyAttribs (AnyAttributes anyAttribs) 
  {
    _anyAttribs = anyAttribs ;
  }

  //========================================================================
  // Helpers
  //========================================================================

  public void init () 
  {
  	_value = null ;
  	_lang = null ;
    _anyAttribs = new AnyAttributes () ;		
  }

  @Override
  public void read (XMLStreamReader xsr) throws XMLStreamException
  {
    // Attributes.

    _lang = xsr.getAttributeValue ("http://www.w3.org/XML/1998/namespace", "lang") ;

    _anyAttribs.read (xsr, "http://www.w3.org/XML/1998/namespace", false, true) ;


  // getElementText requires the reader on a start tag, returns the joined text and throws
  // XMLStreamException if a child element appears; an empty <logo/> yields an empty string, not
  // null.
  _value = xsr.getElementText();
  }

  @Override
  public void write (XMLStreamWriter xsw) throws XMLStreamException {

    // Write Attributes.
    if (_lang != null) {
      xsw.writeAttribute ("xml", "http://www.w3.org/XML/1998/namespace", "lang", _lang);
    }

    // Attributes go out before the text, since a stream writer accepts no attributes after
    // content.
    if (_anyAttribs != null) {
      _anyAttribs.write (xsw) ;
    }


    if (_value != null)
    {
      xsw.writeCharacters (_value) ;
    }
  }

}
