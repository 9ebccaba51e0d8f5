/*
 * Rebuilds a portlet's old customization values from request parameters and passes them to a
 * subclass, which turns them into current custom parameters. executeImpl base64-decodes the
 * wsrp_portlet_context interaction parameter and parses its param elements into a map from name to
 * text. Entries in wsrp_portlet_state_extension can then overwrite values for names already in
 * that map. After upgrade fills the context's custom parameters, they are merged into the
 * interaction parameters and the custom set is marked unmodified. Nothing runs unless the context
 * parameter is non-empty and a custom parameter set exists.
 */
package com.norbevia.portal.fragment.producer.process;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.producer.helpers.XMLParameters;
import com.norbevia.portal.fragment.producer.stage.Stage;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public abstract class ContextUpgradeProcess
    extends Stage {
  protected static String XML_LANG_NAMESPACEURI =
      "http://www.w3.org/XML/1998/namespace";
  protected static String XML_LANG_NAMESPACEPRFIX = "xml";
  protected static String XML_LANG = "lang";

  /**
   * Class-scoped copy of the constructor's logger, or null when none was given; every log call in
   * this class checks for null first.
   */
  private ServiceLogger logger;

  public ContextUpgradeProcess(ServiceLogger logger) {
    super(logger);
    this.logger = logger != null
        ? logger.cloneForClass(ContextUpgradeProcess.class)
        : null;
  }

  @Override
  public void executeImpl(StageContext context)
      throws PipelineException {
    Map old_properties;
    String wsrp_context;
    XMLParameters customParamsWriter;
    wsrp_context = context.getInteractionParams().getValue(
        "wsrp_portlet_context");
    customParamsWriter = context.getCustomsParams();
    old_properties = new HashMap();

    // Requiring customParamsWriter here means upgrade is never handed a null target.
    if (wsrp_context != null && wsrp_context.length() > 0 && customParamsWriter != null) {
      byte[] wsrp_context_decoded = EncodingUtils.base64decode(wsrp_context,
          true);
      try {
        // The decoded text may hold several sibling param elements, so it is wrapped in one
        // context element to give the parser a single document root.
        StringReader reader =
            new StringReader("<context>" +
                             new String(wsrp_context_decoded,
                "UTF-8") +
                             "</context>");
        XMLStreamReader xsr =
            XMLStreamFactory.createXMLStreamReader(reader);
        // level counts open elements; if it drops below zero, the reader has passed more end tags
        // than start tags, and the scan stops.
        int level = 0;
        int event = xsr.getEventType();
        while (xsr.hasNext()) {
          if (event == XMLStreamConstants.START_ELEMENT) {
            String localName = xsr.getLocalName();
            if ("param".equals(localName)) {
              String name = xsr.getAttributeValue("", "name");
              // getElementText reads the param's text and leaves the reader on its end tag, which
              // the following next() steps past; a param with no name attribute is stored under a
              // null key.
              String value = xsr.getElementText();
              old_properties.put(name, value);
            }
            level++;
          }
          else if (event == XMLStreamConstants.END_ELEMENT) {
            level--;
            if (level < 0) {
              break;
            }
          }
          event = xsr.next();
        }
      }
      catch (UnsupportedEncodingException e) {
        if (logger != null && logger.isErrorEnabled()) {
          logger.error("could not decode the state", e);
        }
      }
      catch (XMLStreamException e) {
        if (logger != null && logger.isErrorEnabled()) {
          logger.error("could not create the xml stream reader", e);
        }
      }

      String wsrp_state_extension = context.getInteractionParams().
                                    getValue(
          "wsrp_portlet_state_extension");
      if (wsrp_state_extension != null) {
        byte[] wsrp_state_extension_decoded =
            EncodingUtils.base64decode(wsrp_state_extension, true);
        try {
          StringReader reader =
              new StringReader("<extension>" +
                               new String(wsrp_state_extension_decoded,
                  "UTF-8") +
                               "</extension>");
          XMLStreamReader xsr =
              XMLStreamFactory.createXMLStreamReader(reader);
          int level = 0;
          int event = xsr.getEventType();
          while (xsr.hasNext()) {
            if (event == XMLStreamConstants.START_ELEMENT) {
              String localName = xsr.getLocalName();
              if ("externalRef".equals(localName)) {
                String name = xsr.getAttributeValue("", "name");
                // Only names already read from the context are overwritten; an externalRef with an
                // unknown name is ignored, so the extension can change values but never add them.
                if (old_properties.containsKey(name)) {
                  String value = xsr.getElementText();
                  old_properties.put(name, value);
                }
              }
              level++;
            }
            else if (event == XMLStreamConstants.END_ELEMENT) {
              level--;
              if (level < 0) {
                break;
              }
            }
            event = xsr.next();
          }
        }
        catch (UnsupportedEncodingException e) {
          if (logger != null && logger.isErrorEnabled()) {
            logger.error("could not decode the state", e);
          }
        }
        catch (XMLStreamException e) {
          if (logger != null && logger.isErrorEnabled()) {
            logger.error("could not create the xml stream reader", e);
          }
        }
      }
      // upgrade runs even when the map is empty, for example after a failed parse.
      upgrade(old_properties, customParamsWriter);
      context.getInteractionParams().addAll(customParamsWriter);
      // Clearing the flag after the merge means a later stage that checks isModified on the custom
      // parameters, as FragmentXMLProcess does, treats these upgraded values as unchanged.
      customParamsWriter.setNotModified();

    }
  }

  protected
      abstract void upgrade(Map oldProperties,
                            XMLParameters customParamsWriter) throws
      PipelineException;

  /**
   * This method's contract indicates whether the stage can be shared between pipelines
   */
  @Override
  public boolean canShare() {
    // Sharing is allowed because per-request data lives only in locals and the StageContext; the
    // only field is the logger.
    return true;
  }
}
