/*
 * Serializes a fixed set of display settings as a preferences element of named param children:
 * content locale, product locale, skin and two bidirectional-text user preferences. Each value is
 * fetched from the Environment at write time through the getters, which delegate to it directly,
 * so output reflects the Environment's state when write is called.
 */
package com.norbevia.portal.fragment.producer.helpers;

import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.xml.stream.IXMLSerializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Preferences implements IXMLSerializable {

  /**
   * Source of every value written; no value is cached, so each write calls the Environment again.
   */
  Environment env;

  public Preferences(XMLStreamReader xsr) throws XMLStreamException {
    read(xsr);
  }

  public Preferences(Environment env) {
    this.env = env;
  }

  public void read(XMLStreamReader xsr) throws XMLStreamException {
  }

  /**
   * Emits five param elements in a fixed order; a null value yields an empty param rather than
   * omitting it, so every output carries all five names.
   */
  public void write(XMLStreamWriter xsw) throws XMLStreamException {
    xsw.writeStartElement("preferences");
    xsw.writeStartElement("param");
    xsw.writeAttribute("name", "contentLocale");
    String value = getContentLocale();
    if (value != null) {
      xsw.writeCharacters(value);
    }
    xsw.writeEndElement();
    xsw.writeStartElement("param");
    xsw.writeAttribute("name", "productLocale");
    value = getProductLocale();
    if (value != null) {
      xsw.writeCharacters(value);
    }
    xsw.writeEndElement();
    xsw.writeStartElement("param");
    xsw.writeAttribute("name", "skin");
    value = getSkin();
    if (value != null) {
      xsw.writeCharacters(value);
    }
    xsw.writeEndElement();
    xsw.writeStartElement("param");
    // Bidirectional preferences use a full URI-style key, and the same string serves as both the
    // name attribute and the lookup key.
    xsw.writeAttribute("name", "http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#biDirectionalFeaturesEnabled");
    value = getUserPreference("http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#biDirectionalFeaturesEnabled");
    if (value != null) {
      xsw.writeCharacters(value);
    }
    xsw.writeEndElement();
    xsw.writeStartElement("param");
    xsw.writeAttribute("name", "http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#baseTextDirection");
    value = getUserPreference("http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#baseTextDirection");
    if (value != null) {
      xsw.writeCharacters(value);
    }
    xsw.writeEndElement();
    xsw.writeEndElement();
  }

  public String getSkin() {
    return env.getSkin();
  }

  public String getProductLocale() {
    return env.getProductLocale();
  }

  public String getContentLocale() {
    return env.getContentLocale();
  }

  public String getUserPreference(String name) {
    return env.getUserPreference(name);
  }

}
