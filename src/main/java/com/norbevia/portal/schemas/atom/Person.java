/*
 * Holds an Atom person construct, used for authors and contributors: name, email and uri text
 * children, foreign-namespace child elements, xml:lang and other attributes. read starts on the
 * person's start tag and walks the children with nextTag until the matching end tag. write emits
 * attributes first, then name, email and uri as text elements, then the foreign elements, and
 * leaves the enclosing tags to the caller.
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

public class Person implements IXMLSerializable {

  private String _name;
  private String _email;
  private String _uri;

  /**
   * Foreign-namespace children, kept as AnyElement items in read order; created in init and never
   * reassigned.
   */
  private SerializableList _value4;

  private String _lang ;
  private AnyAttributes _anyAttribs ;

  public Person () 
  {
    init() ;
  }

  //========================================================================
  // alt0 - String
  //========================================================================

  public String getName () 
  {
    return _name ;
  }
  public void setName (String name) 
  {
    _name = name ;
  }

  public String getEmail () 
  {
    return _email ;
  }
  public void setEmail (String email) 
  {
    _email = email ;
  }

  public String getUri () 
  {
    return _uri ;
  }
  public void setUri (String uri) 
  {
    _uri = uri ;
  }

	//========================================================================
  // alt3 - un-bounded array of anyElement elements.
  //========================================================================

  public AnyElement getValue4 (int index) 
  {
    return (AnyElement)_value4.get (index) ;
  }
  public void setValue4 (int index, AnyElement value) 
  {
    _value4.set (index, value) ;
  }

  public IXMLSerializable getSerializableValue4 () 
  {
    return _value4 ;
  }

  public void addValue4 (AnyElement value) 
  {
    _value4.add (value) ;
  }

  public int getValue4Count () 
  {
    return _value4.size () ;
  }

  public void clearValue4 () 
  {
    _value4.clear () ;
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
  	_name = null ;
  	_email = null ;
  	_uri = null ;
  	// Every field is reset here, so calling init on a used instance drops its earlier content.
  	_value4 = new SerializableList ("") ;
  	_lang = null ;
    _anyAttribs = new AnyAttributes () ;		
  }

  @Override
  public void read (XMLStreamReader xsr) throws XMLStreamException
  {
    // Attributes.

    _lang = xsr.getAttributeValue ("http://www.w3.org/XML/1998/namespace", "lang") ;

    _anyAttribs.read (xsr, "http://www.w3.org/XML/1998/namespace", false, true) ;

    // nextTag skips whitespace and comments and throws on other text; the loop ends on the
    // person's own end tag, e.g. <author><name>A</name></author> sets _name to "A" and then stops.
    while (XMLStreamConstants.START_ELEMENT == xsr.nextTag ()) 
    {
      // The namespace test comes first, so a foreign element whose local name is name, email or
      // uri goes into _value4 rather than into a field.
      if (xsr.getNamespaceURI() != null && !"http://www.w3.org/2005/Atom".equals (xsr.getNamespaceURI ()))
      {
        AnyElement elem = new AnyElement () ;
        elem.read (xsr) ;
        _value4.add (elem) ;
      }
      else if ("name".equals(xsr.getLocalName()))
        _name = xsr.getElementText();
      else if ("email".equals(xsr.getLocalName()))
        _email = xsr.getElementText();
      else if ("uri".equals(xsr.getLocalName()))
        _uri = xsr.getElementText();
        else
        {
          // Unmatched Atom or unqualified children are skipped whole. Foreign ones went into
          // _value4 above.
          StaxUtils.moveToNextSibling (xsr) ;
        }
        // Each branch leaves the reader on the child's end tag, so the loop's nextTag moves on.
    }
  }

  @Override
  public void write (XMLStreamWriter xsw) throws XMLStreamException {

    // Write Attributes.
    if (_lang != null) {
      xsw.writeAttribute ("xml", "http://www.w3.org/XML/1998/namespace", "lang", _lang);
    }

    if (_anyAttribs != null) {
      _anyAttribs.write (xsw) ;
    }



      // Repeated children on input keep only the last value, since each match overwrites the
      // field; output writes at most one of each.
      if (_name != null) {
        StaxUtils.writeTextElement (xsw, "name", _name);
      }
      if (_email != null) {
        StaxUtils.writeTextElement (xsw, "email", _email);
      }
      if (_uri != null) {
        StaxUtils.writeTextElement (xsw, "uri", _uri);
      }

    // Foreign elements are written after the Atom children, whatever their position on input.
    if (_value4 != null) {
      _value4.write (xsw) ;
    }
  }

}
