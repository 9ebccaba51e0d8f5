/*
 * Holds one Atom link element: its href, rel, type, hreflang, title and length attributes,
 * xml:lang, any other attributes, and either a text value or a list of foreign-namespace child
 * elements. read is called with the reader on the link's start tag. It takes the attributes, then
 * either joins the text content or gathers the foreign children into _value1. write emits only
 * attributes and content, so the caller opens and closes the element around it.
 */
package com.norbevia.portal.schemas.atom;

import com.norbevia.portal.schemas.AnyAttributes;
import com.norbevia.portal.schemas.AnyElement;
import com.norbevia.portal.schemas.SerializableList;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Link implements IXMLSerializable {

  /**
   * Text content; when non-null it is written instead of the foreign children held in _value1.
   */
  private String _value;
  /**
   * Foreign-namespace child elements as AnyElement items; created in init and never reassigned, so
   * the list accessors need no null check.
   */
  private SerializableList _value1;

  private String _rel;
  private String _type;
  private String _href;
  private String _hreflang;
  private String _title;
  /**
   * Parsed from the length attribute as a decimal long; stays null when the attribute is absent.
   */
  private Long _length;

  private String _lang ;
  private AnyAttributes _anyAttribs ;

  public Link () 
  {
    init() ;
  }

  //========================================================================
  // alt1 - String
  //========================================================================

  public String getValue () 
  {
    return _value ;
  }
  public void setValue (String value) 
  {
    _value = value ;
  }

	//========================================================================
  // alt2 - un-bounded array of anyElement elements.
  //========================================================================

  public AnyElement getValue1 (int index) 
  {
    return (AnyElement)_value1.get (index) ;
  }
  public void setValue1 (int index, AnyElement value) 
  {
    _value1.set (index, value) ;
  }

  public IXMLSerializable getSerializableValue1 () 
  {
    return _value1 ;
  }

  public void addValue1 (AnyElement value) 
  {
    _value1.add (value) ;
  }

  public int getValue1Count () 
  {
    return _value1.size () ;
  }

  public void clearValue1 () 
  {
    _value1.clear () ;
  }

  public String getRel () 
  {
    return _rel ;
  }
  public void setRel (String rel) 
  {
    _rel = rel ;
  }

  public String getType () 
  {
    return _type ;
  }
  public void setType (String type) 
  {
    _type = type ;
  }

  public String getHref () 
  {
    return _href ;
  }
  public void setHref (String href) 
  {
    _href = href ;
  }

  public String getHreflang () 
  {
    return _hreflang ;
  }
  public void setHreflang (String hreflang) 
  {
    _hreflang = hreflang ;
  }

  public String getTitle () 
  {
    return _title ;
  }
  public void setTitle (String title) 
  {
    _title = title ;
  }

  public Long getLength () 
  {
    return _length ;
  }
  public void setLength (Long length) 
  {
    _length = length ;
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
  	// Resets every field; the constructor relies on this to create _value1 and _anyAttribs, and
  	// calling it later discards anything read or set.
  	_value = null ;
  	_value1 = new SerializableList ("") ;
  	_rel = null ;
  	_type = null ;
  	_href = null ;
  	_hreflang = null ;
  	_title = null ;
  	_length = null ;
  	_lang = null ;
    _anyAttribs = new AnyAttributes () ;		
  }

  /**
   * Expects the reader positioned on the link's start tag, where the attribute getters below are
   * valid.
   */
  @Override
  public void read (XMLStreamReader xsr) throws XMLStreamException
  {
    // Attributes.
    _rel = xsr.getAttributeValue ("", "rel") ;
    _type = xsr.getAttributeValue ("", "type") ;
    _href = xsr.getAttributeValue ("", "href") ;
    _hreflang = xsr.getAttributeValue ("", "hreflang") ;
    _title = xsr.getAttributeValue ("", "title") ;

String xstrval;
// A missing attribute leaves _length null; a present one such as "1024" becomes 1024L, and
// non-numeric text makes Long.valueOf throw NumberFormatException out of read.
xstrval = xsr.getAttributeValue ("", "length"); _length = (xstrval == null) ? null : Long.valueOf (xstrval);

    _lang = xsr.getAttributeValue ("http://www.w3.org/XML/1998/namespace", "lang") ;

    // Runs after the named attributes have already been copied into fields.
    _anyAttribs.read (xsr, "http://www.w3.org/XML/1998/namespace", false, true) ;

{ int targetTag = xsr.next();
  // Moves off the start tag and skips whitespace-only text, so indentation before a child element
  // is not taken as the link's text value.
  while (xsr.isWhiteSpace ()) { targetTag = xsr.next (); }
  // Text content: collect all adjacent character/CDATA events.
  if (XMLStreamConstants.CHARACTERS == targetTag || XMLStreamConstants.CDATA == targetTag) { 
       _value = xsr.getText();
      int nextTag; 
       // A parser may split text into several events, e.g. characters "ab" then CDATA "cd", which
       // join to "abcd"; the loop stops on the first other event.
       for (nextTag = xsr.next (); XMLStreamConstants.CHARACTERS == nextTag || XMLStreamConstants.CDATA == nextTag ; nextTag = xsr.next ()) { 
          _value = _value + xsr.getText();
        }
      // Returning here leaves the reader on that non-text event, so one link never fills both
      // _value and _value1.
      return;
    }
}
  // This relies on moveToNextSibling and AnyElement.read each consuming a child up to its end tag.
  // The first END_ELEMENT reached here is then the link's own.
  while (xsr.hasNext ()) {
    // Starts from the event left by the whitespace skip; an empty link such as <link href="x"/>
    // reaches END_ELEMENT at once and returns with _value1 empty.
    switch (xsr.getEventType ()) {

      case XMLStreamConstants.END_ELEMENT :
      {
        return;
      }

      case XMLStreamConstants.START_ELEMENT :
      {
        // Only foreign-namespace elements are kept; Atom and unqualified ones are skipped.
        if (xsr.getNamespaceURI() == null || "http://www.w3.org/2005/Atom".equals (xsr.getNamespaceURI ())) 
        {
          StaxUtils.moveToNextSibling (xsr) ;
          break ;
        }

        AnyElement elem = new AnyElement () ;
        elem.read (xsr) ;
        _value1.add (elem) ;

        break ;
      }

      default :
        break ;
    }
    // Advances past the event just handled; after a consumed child this is the event following
    // that child's end tag.
    xsr.next () ;
  }
}

  /**
   * Called with the link's start tag already written; attributes come first because a stream
   * writer accepts none after content.
   */
  @Override
  public void write (XMLStreamWriter xsw) throws XMLStreamException {

    // Write Attributes.
    if (_rel != null) {
      xsw.writeAttribute ("rel", _rel) ;
    }

    if (_type != null) {
      xsw.writeAttribute ("type", _type) ;
    }

    if (_href != null) {
      xsw.writeAttribute ("href", _href) ;
    }

    if (_hreflang != null) {
      xsw.writeAttribute ("hreflang", _hreflang) ;
    }

    if (_title != null) {
      xsw.writeAttribute ("title", _title) ;
    }

    if (_length != null) {
      xsw.writeAttribute ("length", _length.toString ()) ;
    }

    if (_lang != null) {
      // xml:lang is written with the xml prefix and its reserved namespace.
      xsw.writeAttribute ("xml", "http://www.w3.org/XML/1998/namespace", "lang", _lang);
    }

    if (_anyAttribs != null) {
      _anyAttribs.write (xsw) ;
    }

    // Text wins: when both are set, only _value is written and the foreign children are left out
    // of the output.
    if (_value != null) {
      xsw.writeCharacters (_value) ;
    } else if (_value1 != null) {
      _value1.write (xsw) ;
    }
  }

}
