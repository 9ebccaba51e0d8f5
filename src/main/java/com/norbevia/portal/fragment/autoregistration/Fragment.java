/*
 * Builds the description of one producer fragment from its registration XML element and writes it
 * out as WSRP markup. The constructor does all parsing through parse, which reads the title and
 * description and then takes one of two paths. If there is an implementation element, it loads
 * that implementation.xml through the engine context. If not, it reads the handle, href, modes and
 * window states straight from the fragment element. Problems are collected in an error buffer
 * rather than thrown, so callers check isError before using getHandle, getHref or the write
 * methods, whose values may be null after a failed parse.
 */
package com.norbevia.portal.fragment.autoregistration;

import com.norbevia.pogo.pdk.PogoEngineContext;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.server.document.DashboardDocument;
import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.utils.WSRPParamUtils;
import com.norbevia.portal.utils.localization.DispatcherMessageFileHelper;
import com.norbevia.portal.utils.localization.ResourceValue;
import com.norbevia.portal.xml.stream.StaxUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * This is a class that is used to hold the information about a fragment in a producer.
 *
 */
public class Fragment {

  /**
   * Holds a per-class clone of the caller's logger, or null; every logging call below checks for
   * null before using it.
   */
  private ServiceLogger logger = null;

  /**
   * Opens the implementation file and resolves the localized title and description resource lists.
   */
  private final PogoEngineContext context;

  /**
   * Parsing finishes inside the constructor, so a new instance is either fully populated or
   * carries errors reported by isError and getError.
   */
  public Fragment(PogoEngineContext context, Element fragment, String messageFile, boolean includeEndPoint, ServiceLogger logger) {

	   this.logger = logger != null ? logger.cloneForClass(Fragment.class) : null;

    this.context = context;
    this.messageFile = messageFile;

    useGenericEditor = false;

    // The lists must exist before parse runs, because parse and its helpers append to them;
    // seeding "view" means every fragment offers view mode first.
    modes = new ArrayList();
    windowStates = new ArrayList();
    addMode("view"); //$NON-NLS-1$
    // Runs after messageFile is set, because the title and description lookups in parse resolve
    // resource lists against it.
    parse(fragment, includeEndPoint);

  }

  /**
   * Returns true if an error has occurred while parsing the fragment.
   */
  public boolean isError() {
    // Any addError call makes this true, including a failed implementation parse that lets parsing
    // continue.
    return (errorBuffer != null);
  }

  /**
   * If an error has occurred while parsing the fragment the error message is retrieved.
   * If no error has occurred <code>null</code> is returned.
   */
  public String getError() {
    return ((errorBuffer != null) ? errorBuffer.toString() : null);
  }

  /**
   * Add a new error message to the fragment.
   */
  private void addError(String errorMessage) {
    // The buffer is created lazily, so its nullness doubles as the error flag; two errors "a" and
    // "b" give "a\nb\n".
    if (errorBuffer == null) {
      errorBuffer = new StringBuffer();
    }
    errorBuffer.append(errorMessage);
    errorBuffer.append("\n"); //$NON-NLS-1$
  }

  /**
   * Fragment-level title and description are read first so that parseImplementation only fills
   * them in when they are missing; then href and handle are validated, edit mode is ensured, and
   * custom params are collected.
   */
  private void parse(Element fragment, boolean includeEndPoint) {

	  Element fragmentTitleElement = (Element) (fragment.selectSingleNode("*[local-name()='title']")); //$NON-NLS-1$
	  if (fragmentTitleElement != null) {
		  title = fragmentTitleElement.getText();
		  titleResourceID = fragmentTitleElement.attributeValue("resourceName"); //$NON-NLS-1$
		  // Uses the constructor's messageFile, since parseImplementation has not run yet and may
		  // later replace it with the implementation's own message file.
		  titleResourceValueList = DispatcherMessageFileHelper.getResourceValueListContentLocale(titleResourceID, messageFile, context, logger);
	  }

	  Element fragmentDescriptionElement = (Element) (fragment.selectSingleNode("*[local-name()='description']")); //$NON-NLS-1$
	  if (fragmentDescriptionElement != null) {
		  description = fragmentDescriptionElement.getText();
		  descriptionResourceID = fragmentDescriptionElement.attributeValue("resourceName"); //$NON-NLS-1$
		  descriptionResourceValueList = DispatcherMessageFileHelper.getResourceValueListContentLocale(descriptionResourceID, messageFile, context, logger);
	  }

	  // The presence of an implementation element chooses the implementation-file path; otherwise
	  // parseFragmentElement reads everything from the fragment itself.
	  Element implementation = (Element) (fragment.selectSingleNode("*[local-name()='implementation']")); //$NON-NLS-1$
	  if (implementation != null) {
		  String implementationPath = implementation.getText();
		  if (implementation != null) {
			  InputStream inStream = context.getResourceAsStream("/WEB-INF/fragments/producers" + implementationPath + "/implementation.xml"); //$NON-NLS-1$ //$NON-NLS-2$
			  // Returning here leaves href and handle unset, so the missing-href and
			  // missing-handle checks below are never reached and only this message is recorded.
			  if (inStream == null) {
				  String error = "Couldn't open the implementation file: /WEB-INF/fragments/producers"+implementationPath + "/implementation.xml"; //$NON-NLS-1$ //$NON-NLS-2$
				  if (logger != null && logger.isErrorEnabled()) {
					  logger.error(error);
				  }
				  addError(error);
				  return;
			  }
			  // The finally block closes the stream even if parsing throws an unchecked exception;
			  // a DocumentException is caught inside parseImplementation, so control still reaches
			  // the href code after a malformed file.
			  try {
				  parseImplementation(inStream);
			  } finally {
				  try {
					  inStream.close();
				  } catch (IOException e) {
					  // nothing more can be done here
				  }
			  }
			  Element extraInfo = (Element) (fragment.selectSingleNode("*[local-name()='extraInfo']")); //$NON-NLS-1$

			  // The path is appended as is, with no separator added: "/news" with includeEndPoint
			  // gives "/fragmentproducer/news", and an extraInfo of "?id=1" then makes it
			  // "/fragmentproducer/news?id=1".
			  if (includeEndPoint) {
				  href = "/fragmentproducer" + implementationPath; //$NON-NLS-1$
			  } else {
				  href = implementationPath;
			  }
			  if (extraInfo != null) {
				  href = href + extraInfo.getTextTrim();
			  }

			  // dom4j's valueOf returns an empty string when no handle element matches, which the
			  // handle check below treats as missing.
			  handle = fragment.valueOf("*[local-name()='handle']"); //$NON-NLS-1$
		  }
	  } else {
		  parseFragmentElement(fragment);
	  }

	  // Checks stop at the first failure, so a fragment lacking both href and handle reports only
	  // the href error.
	  if ((href == null) || (href.length() == 0)) {
		  String error = "Missing href for fragment: "+title; //$NON-NLS-1$
		  if (logger != null && logger.isErrorEnabled()) {
			  logger.error(error);
		  }
		  addError(error);
		  return;
	  }
	  if ((handle == null) || (handle.length() == 0)) {
		  String error = "Missing handle for fragment: "+title; //$NON-NLS-1$
		  if (logger != null && logger.isErrorEnabled()) {
			  logger.error(error);
		  }
		  addError(error);
		  return;
	  }

	  // When the modes gathered so far lack "edit", it is added and the generic-editor flag set,
	  // which makes getHandle add the "#noedit" suffix.
	  if (!hasMode("edit")) { //$NON-NLS-1$
		  addMode("edit"); //$NON-NLS-1$
		  useGenericEditor = true;
	  }

	  Node custom = fragment.selectSingleNode("*[local-name()='custom']"); //$NON-NLS-1$
	  if (custom != null) {
		  // Parameters is created whenever a custom element exists, even one with no param
		  // children, so getCustomizationString then returns an encoding of an empty set instead
		  // of null.
		  parameters = new Parameters();
		  List params = custom.selectNodes("*[local-name()='param']"); //$NON-NLS-1$
		  if (params != null && params.size() > 0) {
			  for (Iterator it = params.iterator();it.hasNext();) {
				  Element param = (Element)it.next();
				  String name  = param.attributeValue("name"); //$NON-NLS-1$
				  // Params without a name attribute are skipped silently.
				  if (name != null) {
					  String value;
					  List elements = param.elements();
					  if (elements != null && elements.size() >0) {
						  // Only child elements are serialized, one after another with no wrapper;
						  // text lying between them is dropped.
						  StringBuffer xmlValue = new StringBuffer();
						  for (Iterator itElements=elements.iterator();itElements.hasNext();) {
							  Element element = (Element)itElements.next();
							  xmlValue.append(element.asXML());
						  }
						  name = name + ".xml"; //$NON-NLS-1$
						  // The name gets ".xml" appended to mark the value as base64-encoded XML.
						  // The bytes are UTF-8, as XMLParameter decodes them.
						  value = EncodingUtils.base64encode(xmlValue.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8), true);
					  } else {
						  // A param with no child elements keeps its plain text under its original
						  // name.
						  value = param.getText();
					  }
					  parameters.add(name, value);
				  }
			  }
		  }
	  }
  }

  /**
   * Returns the list held by this object, not a copy made here.
   */
  public List getTitleResourceValueList() {
    return titleResourceValueList;
  }

  /**
   * Only used when the fragment has no implementation element; if the handle is empty nothing else
   * is read, href stays null, and parse reports a missing href.
   */
  private void parseFragmentElement(Element fragment) {
    handle = fragment.valueOf("*[local-name()='handle']"); //$NON-NLS-1$
    if (!((handle == null) || (handle.length() == 0))) {
      Element hrefElem = (Element) fragment.selectSingleNode("*[local-name()='href']"); //$NON-NLS-1$
      if (hrefElem != null) {
        href = hrefElem.getTextTrim();
      } else {
        // With no href element the handle becomes the href: "news" gives "/news", while "/news" is
        // kept unchanged.
        href = (handle.charAt(0) != '/') ? ("/" + handle) : handle; //$NON-NLS-1$
      }

      // The local list shadows the modes field; addMode still writes to the field, adding one mode
      // per modes element and ignoring repeats.
      List modes = fragment.selectNodes("*[local-name()='modes']"); //$NON-NLS-1$
      if (modes != null && modes.size()>0) {
        for (Iterator it = modes.iterator();it.hasNext();) {
          Element mode = (Element)it.next();
          addMode(mode.getText());
        }
      }

      List windowStates = fragment.selectNodes("*[local-name()='windowStates']"); //$NON-NLS-1$
      if (windowStates != null && windowStates.size() >0) {
        for (Iterator it = windowStates.iterator();it.hasNext();) {
          Element windowState = (Element)it.next();
          addWindowState(windowState.getText());
        }
      }

      Element requiredCapabilities = (Element) fragment.selectSingleNode("*[local-name()='requiredCapabilities']"); //$NON-NLS-1$
      if (requiredCapabilities != null) {
        setRequiredCapabilities(requiredCapabilities.getText());
      }
    }
  }

  /**
   * Returns null when the fragment had no custom element; getHandle hashes the result to tell
   * apart fragments that differ only in custom params.
   */
  public String getCustomizationString() {
	  if (parameters != null) {
		  return DashboardDocument.encodeCustoms(parameters);
	  }
	  return null;
  }

  /**
   * Turning off external entities and external DTD loading keeps the parser from reading other
   * files or URLs while processing implementation.xml; a parser that rejects these features keeps
   * its defaults and parsing goes on.
   */
  private void parseImplementation(InputStream inputStream) {

    SAXReader reader = new SAXReader();
    try {
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
    } catch (SAXException e) {
      // the parser does not support these features; it keeps its defaults
    }
    try {
      Document doc = reader.read(inputStream);
      Element implementationElement = doc.getRootElement();
      if (implementationElement != null) {
      // These XPaths are absolute, so nothing matches unless the root's local name is
      // implementation.
      Element messageElement = (Element) (implementationElement.selectSingleNode("/*[local-name()='implementation']/*[local-name()='message']")); //$NON-NLS-1$
      if (messageElement != null) {
        // The source attribute is appended directly to the producers directory, and the title and
        // description lookups below then resolve against this new message file.
        messageFile = "/WEB-INF/fragments/producers" + messageElement.attributeValue("source"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      // Only fills the title when the fragment element supplied none, so registration values take
      // precedence over the implementation file.
      if (title == null) {
        Element titleElement = (Element) (implementationElement.selectSingleNode("/*[local-name()='implementation']/*[local-name()='info']/*[local-name()='title']")); //$NON-NLS-1$

        if (titleElement != null) {
          title = titleElement.getText();
          titleResourceID = titleElement.attributeValue("resourceName"); //$NON-NLS-1$
          titleResourceValueList = DispatcherMessageFileHelper.getResourceValueListContentLocale(titleResourceID, messageFile, context, logger);
        }
      }
      if (description == null) {
        Element descriptionElement = (Element) implementationElement.selectSingleNode("/*[local-name()='implementation']/*[local-name()='info']/*[local-name()='description']"); //$NON-NLS-1$

        if (descriptionElement != null) {
          description = descriptionElement.getText();
          descriptionResourceID = descriptionElement.attributeValue("resourceName"); //$NON-NLS-1$
          descriptionResourceValueList = DispatcherMessageFileHelper.getResourceValueListContentLocale(descriptionResourceID, messageFile, context, logger);
        }
      }

      // Modes and window states from meta are added to the same lists the constructor seeded, so
      // "view" stays first.
      Element meta = (Element) implementationElement.selectSingleNode("/*[local-name()='implementation']/*[local-name()='meta']"); //$NON-NLS-1$
      if (meta != null) {
        List modes = meta.selectNodes("*[local-name()='modes']");     //$NON-NLS-1$
        if (modes != null && modes.size()>0) {
          for (Iterator it = modes.iterator();it.hasNext();) {
            Element mode = (Element)it.next();
            addMode(mode.getText());
          }
        }

        List windowStates = meta.selectNodes("*[local-name()='windowStates']");     //$NON-NLS-1$
        if (windowStates != null && windowStates.size()>0) {
          for (Iterator it = windowStates.iterator();it.hasNext();) {
            Element windowState = (Element)it.next();
            addWindowState(windowState.getText());
          }
        }

        Element requiredCapabilities = (Element) meta.selectSingleNode("*[local-name()='requiredCapabilities']"); //$NON-NLS-1$
        if (requiredCapabilities != null) {
          setRequiredCapabilities(requiredCapabilities.getText());
        }
      }
      }
    } catch (DocumentException e) {
      // The failure is logged and recorded, but parse still sets href and handle afterwards, so a
      // fragment can have an error together with a usable href.
      if (logger != null && logger.isErrorEnabled()) {
        logger.error("An error occurred while parsing the implementaion file of the producer: Fragments", e); //$NON-NLS-1$
      }
      addError("An error occurred while parsing the implementaion file of the producer: Fragments"); //$NON-NLS-1$
    }
  }

  /**
   * Ignores null and repeats and keeps insertion order, which becomes the order of the modes
   * elements in the offered portlet.
   */
  private void addMode(String mode) {
    if (mode != null && !modes.contains(mode)) {
      modes.add(mode);
    }
  }

  private void setRequiredCapabilities(String requiredCapabilities) {
    this.requiredCapabilities = requiredCapabilities;
  }

  /**
   * Same rules as addMode: null and repeated states are dropped, order is kept.
   */
  private void addWindowState(String windowState) {
    if (windowState != null && !windowStates.contains(windowState)) {
      windowStates.add(windowState);
    }
  }

  private boolean hasMode(String mode) {
    return ((modes != null) && modes.contains("edit")); //$NON-NLS-1$
  }

  public boolean usesGenericEditor() {
    return useGenericEditor;
  }

  /**
   * Clears only the flag; the "edit" mode that parse added stays in the modes list.
   */
  public void removeGenericEditorFlag() {
    useGenericEditor = false;
  }

  public String getHandle() {
    String calculatedHandle = handle;
    // With the flag set, handle "news" becomes "news#noedit" before any customization hash is
    // appended.
    if (useGenericEditor) {
      calculatedHandle = handle + "#noedit";
    }

    String customizationString = getCustomizationString();
    if (customizationString != null && customizationString.length()>0) {
      // The hash of the customization string goes into the handle rather than the string itself,
      // so fragments that differ only in their custom params get different handles. The hash may
      // be negative. For example, handle "news" with hash 123 gives "news#123", and handle "a#b"
      // or "news#noedit" gives "a#b:123" or "news#noedit:123".
      calculatedHandle =  calculatedHandle + (calculatedHandle.indexOf('#')==-1? "#":":")  + customizationString.hashCode();
    }
    return calculatedHandle;
  }

  public String getHref() {
    return href;
  }

  public String getDefaultTitle() {
    return title;
  }

  /**
   * Writes the resources for this fragment.
   *
   * @param xsw -
   *            XMLStreamWriter to use for writing
   * @throws XMLStreamException
   */
  public void writeResourceList(XMLStreamWriter xsw) throws XMLStreamException {
    // Title resources are written before description resources; either is skipped when its
    // resource id or value list is missing.
    writeResourceList(xsw, titleResourceID, titleResourceValueList);
    writeResourceList(xsw, descriptionResourceID, descriptionResourceValueList);
  }

  private void writeResourceList(XMLStreamWriter xsw, String resourceId, List resourceList) throws XMLStreamException {
	  if (resourceId == null || resourceList == null) {
		  //no resources
		  return;
	  }
	  // Writes one resources element holding one values element per locale, each with an xml:lang
	  // attribute and a value child.
	  xsw.writeStartElement(WSRP_NAMESPACE_URI, "resources"); //$NON-NLS-1$
	  xsw.writeAttribute("resourceName", resourceId); //$NON-NLS-1$
	  for (Iterator resourceValueIterator = resourceList.iterator(); resourceValueIterator.hasNext();) {
		  ResourceValue resourceValue = (ResourceValue) resourceValueIterator.next();
		  xsw.writeStartElement(WSRP_NAMESPACE_URI, "values"); //$NON-NLS-1$
		  xsw.writeAttribute("xml:lang", resourceValue.getLocaleName()); //$NON-NLS-1$
		  StaxUtils.writeTextElement(xsw, WSRP_NAMESPACE_URI, "value", resourceValue.getValue()); //$NON-NLS-1$
		  xsw.writeEndElement();
	  }
	  xsw.writeEndElement();
  }

  /**
   * Writes the offered portlet
   *
   * @param wsrpResponseXMLWriter -
   *            XMLStreamWriter used for writing
   * @throws XMLStreamException
   */
  public void writeOfferedPortlet(XMLStreamWriter wsrpResponseXMLWriter) throws XMLStreamException {
    // Writes one offeredPortlets element: the computed handle, the markup types with modes and
    // window states, English description and title, fixed capability flags, and optional
    // extensions.
    wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "offeredPortlets"); //$NON-NLS-1$

    // WSRP element: portletHandle

    StaxUtils.writeTextElement(wsrpResponseXMLWriter, WSRP_NAMESPACE_URI, "portletHandle", getHandle()); //$NON-NLS-1$

    wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "markupTypes"); //$NON-NLS-1$
    wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "mimeType"); //$NON-NLS-1$
    // mimeType is assigned only in its declaration, so every fragment offers "text/html".
    wsrpResponseXMLWriter.writeCharacters(mimeType);
    wsrpResponseXMLWriter.writeEndElement();
    // Modes are translated by WSRPParamUtils in insertion order; a fragment declaring only "help"
    // writes view, help, then the added edit.
    Iterator modeIt = modes.iterator();
    while (modeIt.hasNext()) {
      wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "modes"); //$NON-NLS-1$
      String mode = WSRPParamUtils.WSRPModeFromFragment((String) modeIt.next());
      wsrpResponseXMLWriter.writeCharacters(mode);
      wsrpResponseXMLWriter.writeEndElement();
    }

    Iterator windowStateIt = windowStates.iterator();
    while (windowStateIt.hasNext()) {
      wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "windowStates"); //$NON-NLS-1$
      String windowState = WSRPParamUtils.WSRPWindowStateFromFragment((String) windowStateIt.next());
      wsrpResponseXMLWriter.writeCharacters(windowState);
      wsrpResponseXMLWriter.writeEndElement();
    }

    wsrpResponseXMLWriter.writeEndElement();

    wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "description"); //$NON-NLS-1$
    wsrpResponseXMLWriter.writeAttribute("xml:lang", "en"); //$NON-NLS-1$ //$NON-NLS-2$
    if (descriptionResourceID != null) {
      wsrpResponseXMLWriter.writeAttribute("resourceName", descriptionResourceID); //$NON-NLS-1$
    }
    wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "value"); //$NON-NLS-1$

    // Looks for a resource value whose locale is exactly "en" and falls back to the default
    // description; if both are null an empty value element is written.
    String description = getDescription("en"); //$NON-NLS-1$

    if (description != null) {
	    wsrpResponseXMLWriter.writeCharacters(description);
	}
    wsrpResponseXMLWriter.writeEndElement();
    wsrpResponseXMLWriter.writeEndElement();

    wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "title"); //$NON-NLS-1$
    wsrpResponseXMLWriter.writeAttribute("xml:lang", "en"); //$NON-NLS-1$ //$NON-NLS-2$
    if (titleResourceID != null) {
      wsrpResponseXMLWriter.writeAttribute("resourceName", titleResourceID); //$NON-NLS-1$
    }
    wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "value"); //$NON-NLS-1$

    String title = getTitle("en"); //$NON-NLS-1$

    if (title != null) {
	    wsrpResponseXMLWriter.writeCharacters(title);
	}
    wsrpResponseXMLWriter.writeEndElement();
    wsrpResponseXMLWriter.writeEndElement();

    // These flags are the same for every fragment and do not depend on any parsed data.
    StaxUtils.writeTextElement(wsrpResponseXMLWriter, WSRP_NAMESPACE_URI, "usesMethodGet", "false"); //$NON-NLS-1$ //$NON-NLS-2$
    StaxUtils.writeTextElement(wsrpResponseXMLWriter, WSRP_NAMESPACE_URI, "defaultMarkupSecure", "false"); //$NON-NLS-1$ //$NON-NLS-2$
    StaxUtils.writeTextElement(wsrpResponseXMLWriter, WSRP_NAMESPACE_URI, "onlySecure", "false"); //$NON-NLS-1$ //$NON-NLS-2$
    StaxUtils.writeTextElement(wsrpResponseXMLWriter, WSRP_NAMESPACE_URI, "userContextStoredInSession", "false"); //$NON-NLS-1$ //$NON-NLS-2$
    StaxUtils.writeTextElement(wsrpResponseXMLWriter, WSRP_NAMESPACE_URI, "templatesStoredInSession", "false"); //$NON-NLS-1$ //$NON-NLS-2$
    StaxUtils.writeTextElement(wsrpResponseXMLWriter, WSRP_NAMESPACE_URI, "hasUserSpecificState", "true"); //$NON-NLS-1$ //$NON-NLS-2$
    StaxUtils.writeTextElement(wsrpResponseXMLWriter, WSRP_NAMESPACE_URI, "doesUrlTemplateProcessing", "false"); //$NON-NLS-1$ //$NON-NLS-2$

    // Extensions are written only when required capabilities were parsed, with the extension
    // namespace declared on the meta element.
    if (requiredCapabilities != null) {
      wsrpResponseXMLWriter.writeStartElement(WSRP_NAMESPACE_URI, "extensions"); //$NON-NLS-1$
      wsrpResponseXMLWriter.writeStartElement(CPS_EXT_NAMESPACE_PREFIX, "meta", CPS_EXT_NAMESPACE_URI); //$NON-NLS-1$
      wsrpResponseXMLWriter.writeNamespace(CPS_EXT_NAMESPACE_PREFIX, CPS_EXT_NAMESPACE_URI);
      // Binding the prefix lets the requiredCapabilities element below, written by namespace URI
      // only, use the same prefix.
      wsrpResponseXMLWriter.setPrefix(CPS_EXT_NAMESPACE_PREFIX, CPS_EXT_NAMESPACE_URI);

      wsrpResponseXMLWriter.writeStartElement(CPS_EXT_NAMESPACE_URI, "requiredCapabilities"); //$NON-NLS-1$
      wsrpResponseXMLWriter.writeCharacters(requiredCapabilities);
      wsrpResponseXMLWriter.writeEndElement();
      wsrpResponseXMLWriter.writeEndElement();
      wsrpResponseXMLWriter.writeEndElement();
    }

    wsrpResponseXMLWriter.writeEndElement();
  }

  /**
   * A localized value for the exact locale wins; otherwise the plain title text from the XML is
   * used, which may itself be null.
   */
  private String getTitle(String locale) {
    String title = getResourceValue(titleResourceValueList, locale);
    if (title != null) {
    	return title;
    }
    return this.title;
  }

  /**
   * Returns the first entry whose locale name equals the argument exactly, so "en_US" does not
   * match "en"; returns null for a null list or no match.
   */
  private String getResourceValue(List resourceList, String locale) {
    if (resourceList != null) {
      for (Iterator it = resourceList.iterator();it.hasNext();) {
        ResourceValue resourceValue = (ResourceValue)it.next();
        if (resourceValue.getLocaleName().equals(locale)) {
          return resourceValue.getValue();
        }
      }
    }
    return null;
  }

  private String getDescription(String locale) {
    String description = getResourceValue(descriptionResourceValueList, locale);
    if (description != null) {
      return description;
    }

    return this.description;
  }

  public List getDescriptionResourceValueList() {
    return descriptionResourceValueList;
  }

  public String getDefaultDescription() {
    return description;
  }

  /**
   * Namespace for every WSRP element this class writes.
   */
  private static final String WSRP_NAMESPACE_URI = "urn:oasis:names:tc:wsrp:v1:types";//$NON-NLS-1$

  private final static String CPS_EXT_NAMESPACE_PREFIX = "cpsext"; //$NON-NLS-1$
  /**
   * Namespace for the meta and requiredCapabilities extension elements.
   */
  private final static String CPS_EXT_NAMESPACE_URI = "http://developer.norbevia.com/schemas/cps/wsrp/extensions/1/"; //$NON-NLS-1$

  private String handle;
  private String href;
  private String messageFile = null;
  private String titleResourceID = null;
  private String descriptionResourceID = null;
  private String title = null;
  /**
   * Localized values from DispatcherMessageFileHelper; writeResourceList and getResourceValue both
   * read it as a list of ResourceValue.
   */
  private List titleResourceValueList;
  private List descriptionResourceValueList;
  private List modes;
  private List windowStates;
  private String description = null;
  /**
   * Never reassigned, so every offered portlet reports this one markup type.
   */
  private String mimeType = "text/html"; //$NON-NLS-1$
  private Parameters parameters = null;

  private String requiredCapabilities = null;
  private boolean useGenericEditor;
  /**
   * Null until the first addError call; its nullness is what isError reports.
   */
  private StringBuffer errorBuffer;
}
