/*
 * Holds an Atom source element, which carries feed metadata such as id, title, authors, links and
 * logo, plus foreign-namespace children, xml:lang and other attributes. read starts on the
 * source's start tag and hands each child, chosen by local name, to a new instance of the matching
 * class, whose own read must stop on that child's end tag so nextTag can continue. write emits
 * attributes, then each single-valued child wrapped in tags it writes itself, then the lists
 * through SerializableList.write, and finally the foreign children.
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

public class Source implements IXMLSerializable {

  /**
   * Single-valued child; stays null until read or set, and a null one is left out of the output.
   */
  private Id _id;
  private Text _title;
  private Text _subtitle;
  private Date _updated;
  /**
   * Repeatable children held in SerializableList; Person serves both authors and contributors.
   */
  private SerializableList _author;
  private SerializableList _link;
  private SerializableList _category;
  private SerializableList _contributor;
  private Text _rights;
  private Generator _generator;
  private Icon _icon;
  private Logo _logo;

  /**
   * Foreign-namespace children in read order, written after every Atom child.
   */
  private SerializableList _value13;

  private String _lang ;
  private AnyAttributes _anyAttribs ;

  public Source () 
  {
    init() ;
  }

  //========================================================================
  // alt0 - Id
  //========================================================================

  public Id getId () 
  {
    return _id ;
  }
  public void setId (Id id) 
  {
    _id = id ;
  }

  public Text getTitle () 
  {
    return _title ;
  }
  public void setTitle (Text title) 
  {
    _title = title ;
  }

  public Text getSubtitle () 
  {
    return _subtitle ;
  }
  public void setSubtitle (Text subtitle) 
  {
    _subtitle = subtitle ;
  }

  public Date getUpdated () 
  {
    return _updated ;
  }
  public void setUpdated (Date updated) 
  {
    _updated = updated ;
  }

	//===================================
  // alt4 - list of Person elements.
  //===================================

  public Person getAuthor (int index) {
    return (Person)_author.get (index) ;
  }
  public void setAuthor (int index, Person author) {
    _author.set (index, author) ;
  }

  public IXMLSerializable getSerializableAuthor () {
    return _author ;
  }

  public void addAuthor (Person author) 
  {
    _author.add (author) ;
  }

  public int getAuthorCount () 
  {
    return _author.size () ;
  }
  public void clearAuthor () 
  {
    _author.clear () ;
  }

	//===================================
  // alt5 - list of Link elements.
  //===================================

  public Link getLink (int index) {
    return (Link)_link.get (index) ;
  }
  public void setLink (int index, Link link) {
    _link.set (index, link) ;
  }

  public IXMLSerializable getSerializableLink () {
    return _link ;
  }

  public void addLink (Link link) 
  {
    _link.add (link) ;
  }

  public int getLinkCount () 
  {
    return _link.size () ;
  }
  public void clearLink () 
  {
    _link.clear () ;
  }

	//===================================
  // alt6 - list of Category elements.
  //===================================

  public Category getCategory (int index) {
    return (Category)_category.get (index) ;
  }
  public void setCategory (int index, Category category) {
    _category.set (index, category) ;
  }

  public IXMLSerializable getSerializableCategory () {
    return _category ;
  }

  public void addCategory (Category category) 
  {
    _category.add (category) ;
  }

  public int getCategoryCount () 
  {
    return _category.size () ;
  }
  public void clearCategory () 
  {
    _category.clear () ;
  }

	//===================================
  // alt7 - list of Person elements.
  //===================================

  public Person getContributor (int index) {
    return (Person)_contributor.get (index) ;
  }
  public void setContributor (int index, Person contributor) {
    _contributor.set (index, contributor) ;
  }

  public IXMLSerializable getSerializableContributor () {
    return _contributor ;
  }

  public void addContributor (Person contributor) 
  {
    _contributor.add (contributor) ;
  }

  public int getContributorCount () 
  {
    return _contributor.size () ;
  }
  public void clearContributor () 
  {
    _contributor.clear () ;
  }

  public Text getRights () 
  {
    return _rights ;
  }
  public void setRights (Text rights) 
  {
    _rights = rights ;
  }

  public Generator getGenerator () 
  {
    return _generator ;
  }
  public void setGenerator (Generator generator) 
  {
    _generator = generator ;
  }

  public Icon getIcon () 
  {
    return _icon ;
  }
  public void setIcon (Icon icon) 
  {
    _icon = icon ;
  }

  public Logo getLogo () 
  {
    return _logo ;
  }
  public void setLogo (Logo logo) 
  {
    _logo = logo ;
  }

	//========================================================================
  // alt12 - un-bounded array of anyElement elements.
  //========================================================================

  public AnyElement getValue13 (int index) 
  {
    return (AnyElement)_value13.get (index) ;
  }
  public void setValue13 (int index, AnyElement value) 
  {
    _value13.set (index, value) ;
  }

  public IXMLSerializable getSerializableValue13 () 
  {
    return _value13 ;
  }

  public void addValue13 (AnyElement value) 
  {
    _value13.add (value) ;
  }

  public int getValue13Count () 
  {
    return _value13.size () ;
  }

  public void clearValue13 () 
  {
    _value13.clear () ;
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
    
  	// Resets all fields; the four Atom lists are constructed with the strings author, link,
  	// category and contributor while _value13 gets an empty one, and every list accessor and read
  	// depends on this call having created them.
  	_id = null ;
  	_title = null ;
  	_subtitle = null ;
  	_updated = null ;
    _author = new SerializableList ("author") ;
    _link = new SerializableList ("link") ;
    _category = new SerializableList ("category") ;
    _contributor = new SerializableList ("contributor") ;
  	_rights = null ;
  	_generator = null ;
  	_icon = null ;
  	_logo = null ;
  	_value13 = new SerializableList ("") ;
  	_lang = null ;
    _anyAttribs = new AnyAttributes () ;		
  }

  /**
   * Expects the reader on the source start tag; xml:lang is taken by name before the remaining
   * attributes are read.
   */
  @Override
  public void read (XMLStreamReader xsr) throws XMLStreamException
  {
    // Attributes.

    _lang = xsr.getAttributeValue ("http://www.w3.org/XML/1998/namespace", "lang") ;

    _anyAttribs.read (xsr, "http://www.w3.org/XML/1998/namespace", false, true) ;

    // Each pass starts on a child's start tag and the loop ends on the source's own end tag; for
    // <source><id>x</id><link href="y"/></source> it reads one Id, adds one Link, then stops.
    while (XMLStreamConstants.START_ELEMENT == xsr.nextTag ()) 
    {
      // Foreign children are kept before any match by local name. Each nested read must leave the
      // reader on that child's end tag.
      if (xsr.getNamespaceURI() != null && !"http://www.w3.org/2005/Atom".equals (xsr.getNamespaceURI ()))
      {
        AnyElement elem = new AnyElement () ;
        elem.read (xsr) ;
        _value13.add (elem) ;
      }
      else if ("id".equals(xsr.getLocalName()))
      {
        // A repeated single-valued child replaces the earlier one, so the last id, title,
        // subtitle, updated, rights, generator, icon or logo wins.
        _id = new Id () ;
        _id.read (xsr) ;
      }
      else if ("title".equals(xsr.getLocalName()))
      {
        _title = new Text () ;
        _title.read (xsr) ;
      }
      else if ("subtitle".equals(xsr.getLocalName()))
      {
        _subtitle = new Text () ;
        _subtitle.read (xsr) ;
      }
      else if ("updated".equals(xsr.getLocalName()))
      {
        _updated = new Date () ;
        _updated.read (xsr) ;
      }
      else if ("author".equals(xsr.getLocalName()))
      {
        // Authors and contributors are both read as Person; only the list they land in differs.
        Person elem = new Person () ;
        elem.read (xsr) ;
        _author.add (elem) ;
      }
      else if ("link".equals(xsr.getLocalName()))
      {
        // Links are kept in document order; each is a fresh instance, so no attributes carry over
        // from a previous link.
        Link elem = new Link () ;
        elem.read (xsr) ;
        _link.add (elem) ;
      }
      else if ("category".equals(xsr.getLocalName()))
      {
        // Categories are collected the same way, one new Category per element in input order.
        Category elem = new Category () ;
        elem.read (xsr) ;
        _category.add (elem) ;
      }
      else if ("contributor".equals(xsr.getLocalName()))
      {
        Person elem = new Person () ;
        elem.read (xsr) ;
        _contributor.add (elem) ;
      }
      else if ("rights".equals(xsr.getLocalName()))
      {
        _rights = new Text () ;
        _rights.read (xsr) ;
      }
      else if ("generator".equals(xsr.getLocalName()))
      {
        _generator = new Generator () ;
        _generator.read (xsr) ;
      }
      else if ("icon".equals(xsr.getLocalName()))
      {
        _icon = new Icon () ;
        _icon.read (xsr) ;
      }
      else if ("logo".equals(xsr.getLocalName()))
      {
        _logo = new Logo () ;
        _logo.read (xsr) ;
      }

        else
        {
          // An Atom or unqualified child with an unknown local name, such as entry, is skipped
          // with its whole subtree and not kept.
          StaxUtils.moveToNextSibling (xsr) ;
        }
    }
  }

  /**
   * Writes into an element the caller has already opened; the caller also closes it.
   */
  @Override
  public void write (XMLStreamWriter xsw) throws XMLStreamException {

    // Write Attributes.
    if (_lang != null) {
      // xml:lang is written under the xml prefix and namespace, before any child content.
      xsw.writeAttribute ("xml", "http://www.w3.org/XML/1998/namespace", "lang", _lang);
    }

    if (_anyAttribs != null) {
      _anyAttribs.write (xsw) ;
    }


      // Unlike the lists, each single-valued child is wrapped here in an element named after it,
      // because, as Logo.write shows, a child's write emits only its attributes and content.
      if (_id != null) {
        xsw.writeStartElement ("id");
        _id.write (xsw);
        xsw.writeEndElement () ;
      }
      if (_title != null) {
        xsw.writeStartElement ("title");
        _title.write (xsw);
        xsw.writeEndElement () ;
      }
      if (_subtitle != null) {
        xsw.writeStartElement ("subtitle");
        _subtitle.write (xsw);
        xsw.writeEndElement () ;
      }
      if (_updated != null) {
        xsw.writeStartElement ("updated");
        _updated.write (xsw);
        xsw.writeEndElement () ;
      }
      // Lists are written whole through SerializableList.write, with no wrapping tags added here,
      // in the fixed order author, link, category, contributor.
      if (_author != null) {
        _author.write (xsw) ;
      }
      if (_link != null) {
        _link.write (xsw) ;
      }
      if (_category != null) {
        _category.write (xsw) ;
      }
      if (_contributor != null) {
        _contributor.write (xsw) ;
      }
      // Output order is fixed whatever the input order, so reading and rewriting a source can
      // reorder its children.
      if (_rights != null) {
        xsw.writeStartElement ("rights");
        _rights.write (xsw);
        xsw.writeEndElement () ;
      }
      if (_generator != null) {
        xsw.writeStartElement ("generator");
        _generator.write (xsw);
        xsw.writeEndElement () ;
      }
      if (_icon != null) {
        xsw.writeStartElement ("icon");
        _icon.write (xsw);
        xsw.writeEndElement () ;
      }
      if (_logo != null) {
        xsw.writeStartElement ("logo");
        _logo.write (xsw);
        xsw.writeEndElement () ;
      }

    // Foreign children go last, after every Atom child.
    if (_value13 != null) {
      _value13.write (xsw) ;
    }
  }

}
