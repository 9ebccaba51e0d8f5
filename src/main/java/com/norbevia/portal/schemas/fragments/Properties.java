package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.AnyType;
import com.norbevia.portal.schemas.QName;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

/**
 * Holds the optional children of a properties element plus its name attribute. Any field left null
 * is not written.
 */
public class Properties implements IXMLSerializable {
  /**
   * The properties data members
   */
  private LocalizedString _label;
  private LocalizedString _hint;
  private QName _datatype;
  private Default _default;
  private Control _control;
  private AnyType _validate;
  private LocalizedString _validateErrorMessage;
  private String _name;
  
  /**
   * @return the label property or null
   */
  public LocalizedString getLabel() {
    return _label;
  }
  
  /**
   * @param label the label value to set
   */
  public void setLabel(LocalizedString label) {
    _label = label;
  }
  
  /**
   * @return the value of hint
   */
  public LocalizedString getHint() {
    return _hint;
  }
  
  /**
   * @param hint the hint value to set
   */
  public void setHint(LocalizedString hint) {
    _hint = hint;
  }
  
  /**
   * @return the value of datatype
   */
  public QName getDatatype() {
    return _datatype;
  }
  
  /**
   * @param datatype the datatype value to set
   */
  public void setDatatype(QName datatype) {
    _datatype = datatype;
  }
  
  /**
   * @return the value of default
   */
  public Default getDefault() {
    return _default;
  }
  
  /**
   * @param defaultValue the default value to set
   */
  public void setDefault(Default defaultValue) {
    _default = defaultValue;
  }
  
  /**
   * @return the control property or null
   */
  public Control getControl() {
    return _control;
  }
  
  /**
   * @param control the control value to set
   */
  public void setControl(Control control) {
    _control = control;
  }
  
  /**
   * @return the validate property or null
   */
  public AnyType getValidate() {
    return _validate;
  }
  
  /**
   * @param validate the validate value to set
   */
  public void setValidate(AnyType validate) {
    _validate = validate;
  }
  
  /**
   * @return the value of validateErrorMessage
   */
  public LocalizedString getValidateErrorMessage() {
    return _validateErrorMessage;
  }
  
  /**
   * @param validateErrorMessage the validateErrorMessage value to set
   */
  public void setValidateErrorMessage(LocalizedString validateErrorMessage) {
    _validateErrorMessage = validateErrorMessage;
  }
  
  /**
   * @return the name attribute value
   */
  public String getName() {
    return _name;
  }
  
  /**
   * @param name the name value to set
   */
  public void setName(String name) {
    _name = name;
  }
  
  /**
   * Constructor for an empty Properties value
   */
  public Properties() {
    init();
  }
  
  /**
   * Initialize this element to be empty
   */
  public void init() {
    // Every field goes back to null. read by itself only overwrites the children it meets, so a
    // reused instance needs init first or it keeps values from an earlier document.
    _label = null;
    _hint = null;
    _datatype = null;
    _default = null;
    _control = null;
    _validate = null;
    _validateErrorMessage = null;
    _name = null;
  }
  
  /**
   * @see com.norbevia.portal.xml.stream.IXMLSerializable#read(XMLStreamReader)
   */
  public void read(XMLStreamReader xsr) throws XMLStreamException {
        
    // read the attributes
    _name = xsr.getAttributeValue("", "name");
    
    // read the contents of the element
      while (xsr.hasNext())
      {
        // The reader starts on this element's own START_ELEMENT, which is why the name attribute
        // can be taken before the loop. Text, comments and other events fall through the switch
        // and are ignored.
        int event = xsr.next();
        switch (event){
        case XMLEvent.START_ELEMENT:
          // If a child element appears twice, the later one replaces the earlier.
          if ("label".equals(xsr.getLocalName())) {
            _label = new LocalizedString();
            // Each child's read must leave the cursor on that child's END_ELEMENT. Otherwise the
            // END_ELEMENT case below would see it and stop reading this element too early.
            _label.read(xsr);
          }
          else if ("hint".equals(xsr.getLocalName())) {
            _hint = new LocalizedString();
            _hint.read(xsr);
          }
          else if ("datatype".equals(xsr.getLocalName())) {
            _datatype = new QName();
            _datatype.read(xsr);
          }
          else if ("default".equals(xsr.getLocalName())) {
            _default = new Default();
            _default.read(xsr);
          }
          else if ("control".equals(xsr.getLocalName())) {
            _control = new Control();
            _control.read(xsr);
          }
          else if ("validate".equals(xsr.getLocalName())) {
            _validate = new AnyType();
            _validate.read(xsr);
          }
          else if ("validateErrorMessage".equals(xsr.getLocalName())) {
            _validateErrorMessage = new LocalizedString();
            _validateErrorMessage.read(xsr);
          }
          else {
            // an unexpected element is reported and skipped
            System.out.println("The element '" + xsr.getName() +
                "' is unexpected here.");
            System.out.println("TODO: unknown element: " + xsr.getName());
            // The unknown subtree is passed over as a whole, so its end tag is not taken as this
            // element's end.
            StaxUtils.moveToNextSibling(xsr);
          }
          break;
        case XMLEvent.END_ELEMENT:
          // Every child consumes its own end tag, so the first END_ELEMENT seen here belongs to
          // this element. If the stream runs out first, the loop ends without an error.
          return;
        }
      }

  }
  
  /**
   * @see com.norbevia.portal.xml.stream.IXMLSerializable#write(XMLStreamWriter)
   */
  public void write(XMLStreamWriter x) throws XMLStreamException {

    // write the attributes
      if (_name != null) {
        // The caller has already opened this element. The attribute must go out before any child
        // start tag, because StAX accepts attributes only while a start tag is still open.
        x.writeAttribute("name", _name);
      }

    // write the contents of the element
      if (_label != null) {
        // Children go out in this fixed order. Only the wrapper tag is written here and each child
        // writes just its content, which matches read, where each child starts on its own start
        // tag.
        x.writeStartElement("label");
          _label.write(x);
        x.writeEndElement();
      }
      if (_hint != null) {
        x.writeStartElement("hint");
          _hint.write(x);
        x.writeEndElement();
      }
      if (_datatype != null) {
        x.writeStartElement("datatype");
          _datatype.write(x);
        x.writeEndElement();
      }
      if (_default != null) {
        x.writeStartElement("default");
          _default.write(x);
        x.writeEndElement();
      }
      if (_control != null) {
        x.writeStartElement("control");
          _control.write(x);
        x.writeEndElement();
      }
      if (_validate != null) {
        x.writeStartElement("validate");
          _validate.write(x);
        x.writeEndElement();
      }
      if (_validateErrorMessage != null) {
        x.writeStartElement("validateErrorMessage");
          _validateErrorMessage.write(x);
        x.writeEndElement();
      }

  }
  
}
