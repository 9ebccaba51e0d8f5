/*
 * Serializes the fragment as the stage's fragmentXML output after folding in pending state,
 * custom-parameter updates and a preferred title. Modified state parameters are written as XML,
 * encoded as UTF-8, compressed and stored as the fragment's state. Modified custom parameters are
 * appended to the fragment's custom update list. A fragment without a preferred title gets one
 * from the title custom parameter, chosen by content locale when that value is XML.
 */
package com.norbevia.portal.fragment.producer.process;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.producer.helpers.XMLParameter;
import com.norbevia.portal.fragment.producer.helpers.XMLParameters;
import com.norbevia.portal.fragment.producer.stage.Stage;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.schemas.fragments.Binary;
import com.norbevia.portal.schemas.fragments.Fragment;
import com.norbevia.portal.schemas.fragments.Param;
import com.norbevia.portal.schemas.fragments.Params;
import com.norbevia.portal.utils.CCLLocaleUtils;
import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.pipeline.io.IPipelineOutput;
import com.norbevia.portal.xml.pipeline.io.PipelineOutputFactory;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class FragmentXMLProcess
    extends Stage {

  private static String XML_LANG_NAMESPACEURI =
      "http://www.w3.org/XML/1998/namespace";
  private static String XML_LANG = "lang";

  /**
   * Passes every event through unchanged while recording whether a preferredTitle start element
   * has gone by.
   */
  class UpdateStreamFilter implements StreamFilter {
    boolean hasPreferredTitle;

    @Override
    public boolean accept(XMLStreamReader reader) {
      if (reader.isStartElement() && "preferredTitle".equals(reader.getLocalName())) {
          hasPreferredTitle = true;
      }
      return true;
    }

    boolean hasPreferredTitle() {
      return hasPreferredTitle;
    }
  }

  private ServiceLogger logger;

  public FragmentXMLProcess(ServiceLogger logger) {
    super(logger);
    this.logger = logger != null ? logger.cloneForClass(FragmentXMLProcess.class) : null;
  }

  @Override
  protected void executeImpl(StageContext context) throws PipelineException {
    try {
      Fragment fragment = context.getFragment();
      XMLParameters state = context.getStateParams();

      // Only modified state is re-encoded; unchanged state leaves whatever the fragment already
      // holds.
      if (state != null && state.isModified()) {
        StringWriter stringWriter = new StringWriter();
        state.write(XMLStreamFactory.createXMLStreamWriter(stringWriter));
        stringWriter.close();
        Binary binary = new Binary();
        binary.setValue(
            EncodingUtils.compress(
                stringWriter.getBuffer().toString().getBytes("UTF-8")));
        fragment.setState(binary);
      }


      XMLParameters customsUpdate = context.getCustomsParams();
      if (customsUpdate != null && customsUpdate.isModified()) {
        // Existing custom updates are kept, and the modified parameters are appended after them;
        // the list is created on first use.
        Params params = fragment.getCustomUpdate();
        if (params == null) {
          params = new Params();
          fragment.setCustomUpdate(params);
        }

        Iterator it = customsUpdate.iterator();
        while (it.hasNext()) {
          params.addParam
              ((Param) it.next());
        }
      }

      // The title may stay null when no usable title parameter exists.
      if (fragment.getPreferredTitle() == null) {
        fragment.setPreferredTitle(
            getPreferredTitle(customsUpdate, context));
      }


      IPipelineOutput output = PipelineOutputFactory.getInstance().
                               createOutput();
      XMLStreamWriter fragmentXML = output.getXMLStreamWriter();
      fragment.write(fragmentXML);

      context.addOutput("fragmentXML", output);

    }
    catch (XMLStreamException e) {
      if (logger != null && logger.isErrorEnabled()) {
        logger.error("could not build markup", e);
      }
      // XML and I/O failures, including the UTF-8 conversion, abort the stage with a
      // PipelineException that keeps the cause.
      throw new PipelineException("error building markup", e);
    }
    catch (IOException e) {
      if (logger != null && logger.isErrorEnabled()) {
        logger.error("could not read html markup", e);
      }
      throw new PipelineException("error reading html markup", e);
    }
  }

  private String getPreferredTitle(XMLParameters customs,
                                   StageContext context) throws
      XMLStreamException {

    XMLParameter titleParam;
    String preferredTitle = null;

    // A missing or empty title parameter yields null.
    titleParam = customs != null ? customs.getXMLParameter("title") : null;
    if (titleParam != null && titleParam.getValue().length() > 0) {
      if (titleParam.isXML()) {

        XMLStreamReader titleReader = titleParam.getValueAsXML();
        Map titles = new HashMap();
        // Collects value elements with both a non-empty xml:lang and non-empty text into a map
        // from language to title; a later entry for the same language replaces an earlier one.
        while (titleReader.hasNext()) {
          titleReader.next();
          if (titleReader.isStartElement() &&
              "value".equals(titleReader.getLocalName())) {

            String xmlLang =
                titleReader.getAttributeValue(XML_LANG_NAMESPACEURI, XML_LANG);
            if (xmlLang != null && xmlLang.length() > 0) {
              String value = titleReader.getElementText();
              if (value != null && value.length() > 0) {
                titles.put(xmlLang, value);
              }
            }
          }
        }
        String contentLocale = context.getEnv().getContentLocale();
        preferredTitle = (String) titles.get(contentLocale);

        if (preferredTitle == null) {
          // Builds a comma-separated locale list from the key set's text. Keys en and fr give
          // "[en, fr]", which is trimmed to "en, fr" in HashMap order; an empty map gives an empty
          // list.
          String sKeys = titles.keySet().toString();
          String localeList = sKeys.substring(1, sKeys.length() - 1);
          String bestFitLocale = CCLLocaleUtils.getBestFitLocale(contentLocale,
              localeList);
          // If the map has no entry for the best-fit locale, the title stays null.
          preferredTitle = (String) titles.get(bestFitLocale);
        }
      }
      else {
        // A plain-text title is used as it is, whatever the content locale.
        preferredTitle = titleParam.getValue();
      }
    }

    return preferredTitle;
  }

  @Override
  public boolean canShare() {
    return true;
  }
}
