package com.norbevia.portal.fragment.server.document;

import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.meta.Info;
import com.norbevia.portal.fragment.meta.ScriptLibrary;
import com.norbevia.portal.fragment.meta.StyleLink;
import com.norbevia.portal.fragment.server.DashboardContext;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.utils.BidiUtils;
import com.norbevia.portal.utils.StringUtils;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import static javax.xml.stream.XMLStreamConstants.CDATA;
import static javax.xml.stream.XMLStreamConstants.CHARACTERS;
import static javax.xml.stream.XMLStreamConstants.END_DOCUMENT;
import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * PageHelpers contains static helper methods that read bits and pieces
 * of content from files located on the server and write them to the output
 */
public class PageHelpers {

	/**
	 * Macro tokens replaced by expandMacros in hrefs read from application.xml and from the
	 * document.
	 */
	private static final String MACRO_SKIN = "$SKIN$";
	private static final String MACRO_CGI = "$CGI$";
	private static final String MACRO_WEB = "$WEB$";
	private static final String MACRO_PRODUCT_LOCALE = "$PRODUCT_LOCALE$";
	
	/**
	 * Write global settings that are needed by the server side fragments and
	 * the client-side code
	 */	
	static void writeGlobalSettings(XMLStreamWriter xsw, Environment env, boolean fixedPage) throws XMLStreamException {
		
		xsw.writeStartElement("settings");
		
		// Write all the global settings we use:
		// context path
		StaxUtils.writeTextElement(xsw, "contextPath", env.getWebContent());

		// application gateway
		StaxUtils.writeTextElement(xsw, "applicationGateway", env.getApplicationGatewayURI());		
				
		// gateway
		StaxUtils.writeTextElement(xsw, "gateway", env.getGatewayURI());
		
		// help path: where to find help topics
		StaxUtils.writeTextElement(xsw, "helpPath", (String) env.getProperty("portal.help.path"));
		// help supported languages
		StaxUtils.writeTextElement(xsw, "helpSupportedLangs", (String) env.getProperty("portal.help.supportedLangs"));		
		// help default book: default book
		StaxUtils.writeTextElement(xsw, "helpDefaultBook", (String) env.getProperty("portal.help.defaultBook"));
		
		// doctype
		String doctype = env.getParameter("frag-doctype");
		// Anything other than exactly "standards", including a missing parameter, is reported as
		// "quirks".
		StaxUtils.writeTextElement(xsw, "doctype", "standards".equals(doctype)? "standards" : "quirks");
		
		// Product locale
		StaxUtils.writeTextElement(xsw, "productLocale", env.getProductLocale());
		
		// response pattern
		StaxUtils.writeTextElement(xsw, "responsePattern", (String) env.getProperty("portal.fragment.response.pattern"));
		
		// for session cookies: cookie secure setting
		StaxUtils.writeTextElement(xsw, "cookieSecure", (String) env.getProperty("cookieSecure"));
		
		// indicate whether we're in RTL mode.
		// enabled by default if the locale supports it
		// but can be disabled by the user through preferences
		boolean isRTL = !"false".equals(env.getUserPreference("http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#biDirectionalFeaturesEnabled"))
			&& BidiUtils.isRTLLocale(env.getProductLocale());
		// A missing preference counts as enabled; only the exact value "false" turns RTL off, and
		// even then RTL also needs an RTL product locale.
		StaxUtils.writeTextElement(xsw, "isRTL", String.valueOf(isRTL));
		
		// skin
		StaxUtils.writeTextElement(xsw, "skin", env.getSkin());
		
		// agent string
		StaxUtils.writeTextElement(xsw, "browserAgent", env.getParameter("frag-agent"));
		
		// fixed page?
		StaxUtils.writeTextElement(xsw, "pageFixed", String.valueOf(fixedPage) );

		// below here, dealing with fragment controller debugging: stuff to skip unless we're running the debug controller
		if ("controller".equals(env.getParameter("frag-debug")) || "true".equals(env.getProperty("controller.debug"))) {
			// Either the request parameter frag-debug=controller or the property
			// controller.debug=true turns on this whole block.
			StaxUtils.writeTextElement(xsw, "debug", "true"); 
			
			// controller file
			StaxUtils.writeTextElement(xsw, "debugFile", (String) env.getProperty("controller.debug.file"));
			
			// controller debug file for IE Lite
			StaxUtils.writeTextElement(xsw, "debugIELiteFile", (String) env.getProperty("controller.debug.IELite.file"));
			
			// level for IE Lite split
			StaxUtils.writeTextElement(xsw, "debugIELiteLevel", (String) env.getProperty("controller.debug.IELite.level"));

			// fragment tree paths that get turned on/off
			xsw.writeStartElement("debugObjects");
			// In debug mode this property must hold a non-null Map whose keys and values are
			// non-null, or this throws NullPointerException.
			Map map = (Map) env.getProperty("controller.debug.objects");
			for (Iterator it = map.entrySet().iterator();it.hasNext();){
				Map.Entry entry = (Map.Entry) it.next();
				xsw.writeStartElement("debugObject");
				xsw.writeAttribute("name", entry.getKey().toString());
				xsw.writeAttribute("setting", entry.getValue().toString());
				xsw.writeEndElement();
			}
			// The debugObjects element is written even when the map is empty.
			xsw.writeEndElement(); // /debugObjects
		}
		
		// end <settings> element
		xsw.writeEndElement();
	}
	
	/**
	 * Write user information for current user
	 * 
	 * Attributes whose value is null are omitted.
	 */	
	static void writeUserInfo(XMLStreamWriter xsw, Environment env) throws XMLStreamException {
		// The userInfo element is always written, with no attributes when neither the ID nor the
		// name is known.
		xsw.writeStartElement("userInfo");
		
		String userID = env.getUserID();
		if (userID != null) {
			xsw.writeAttribute("userid", userID);
		}

		String userName = env.getUserName();	
		if (userName != null) {
			xsw.writeAttribute("username", userName);		
		}
		
		// end userInfo
		xsw.writeEndElement();
	}
	
	
	/**
	 * Write application element from application.xml
	 * 
	 * Reads application.xml and copies the data we need from it to the output,
	 * merging in the document's title, libraries and styles.
	 */	
	static void writeApplication(XMLStreamWriter xsw, DashboardContext context, Environment env, final DashboardDocument dashboardDocument)
	throws XMLStreamException {
		// Only DashboardException is swallowed. XMLStreamException reaches the caller, and
		// anything written before a failure stays in the output.
		InputStream in = null;
		XMLStreamReader reader = null;
		try {			
			// open application.xml
			in = env.getTargetStream("/application.xml", null);
			reader = XMLStreamFactory.createXMLStreamReader(in);
			
			// keep info element that we use to set application info and the title
			Info outInfo = null;
			// The document's info may be null. Its title replaces or supplies the application
			// title only when non-null.
			Info info = dashboardDocument.getInfo();
			
			// seek to start of application element and build XML output from something near it on out:
			if (StaxUtils.moveToElement("application", reader)) {
				// start on back of start element
				for (int event = reader.next();event != END_DOCUMENT;event = reader.next()) {
					// The loop starts after the application start tag, so only its children are
					// copied. Comments, processing instructions and other event types are dropped.
					switch (event) {
						case START_ELEMENT: {
							String name = reader.getLocalName();
							if ("info".equals(name)) {
								// look! sneaky read of info, so that we can jam the title in there
								outInfo = new Info();
								// The document title, when set, overrides the title from
								// application.xml. The other info data is kept.
								outInfo.read(reader);
								if (info != null && info.getTitle() != null) {
									outInfo.setTitle(info.getTitle());
								}
								outInfo.write(xsw);
							} else {
								// otherwise pass on many element and attributes to the caller								
								xsw.writeStartElement(name);
								// Element and attribute names are copied by local name only, so
								// namespaces are not carried over.
								int count = reader.getAttributeCount();
								for (int i = 0; i < count;i++) {
									String aname = reader.getAttributeLocalName(i);
									String value = reader.getAttributeValue(i);
									xsw.writeAttribute(aname, value);
								}
								
								// readLibraries consumes the </libraries> end event, so that end
								// tag never reaches the END_ELEMENT case. The element must be
								// closed here instead.
								if ("libraries".equals(name)) {
									// read libraries from the document:
									readLibraries(reader, dashboardDocument, env);
									// The libraries listed in application.xml now sit at the front
									// of the document's list, in file order, ahead of the
									// document's own libraries.
									for (Iterator it = dashboardDocument.getLibraries();it.hasNext();) {
										((ScriptLibrary) it.next()).write(xsw);
									}
									// end libraries element: we faked the start
									xsw.writeEndElement();									
								} else if ("styles".equals(name)) {
									// read document styles:
									readStyles(reader, dashboardDocument, env);
									// The styles from application.xml were appended after any
									// style links the document already held. readStyles consumed
									// </styles>, so the element is closed below.
									for (Iterator it = dashboardDocument.getStyleLinks();it.hasNext();) {
										((StyleLink) it.next()).write(xsw);
									}
									// end styles element: we faked the start
									xsw.writeEndElement();		
								}
								
							}
							break;
						}
						case END_ELEMENT:
							// The application end tag is not written, so the caller owns the
							// enclosing element. If application.xml had no info element, an info
							// holding only the document title is added as the last child.
							if ("application".equals(reader.getLocalName())) {
								if (outInfo == null && info != null && info.getTitle() != null) {							
									// we need to set up info so that we can graft the title into the application info element								
									outInfo = new Info();
									outInfo.setTitle(info.getTitle());
									outInfo.write(xsw);
								}
								// out of here
								return;
							}
							// Closes the element opened for the matching START_ELEMENT above.
							xsw.writeEndElement();
							break;
						case CHARACTERS:	
							// Writes straight from the reader's character buffer. The slice is
							// only valid until the next reader.next().
							xsw.writeCharacters(reader.getTextCharacters(), reader.getTextStart(), reader.getTextLength());	
							break;
						case CDATA:
							xsw.writeCData(reader.getText());
							break;					
					}
				}
			}	
		} catch (DashboardException d) {
			// something went wrong: bail out
			// we want to make the browser side degrade gracefully if we can't open
			// application.xml or some other stream we tried to read
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (XMLStreamException e) {
					// ignore: closing only
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore: closing only
				}
			}
		}		
	}
	
	private static void readLibraries(XMLStreamReader reader, DashboardDocument doc, Environment env) throws XMLStreamException {
		// Incremented for each library, so the application libraries keep their order: first at 0,
		// second at 1, and so on.
		int index = 0;
		// Starts at the current event, the libraries start tag, which matches no case branch.
		for (int event = reader.getEventType();event != END_DOCUMENT;event = reader.next()) {
			switch (event) {
				case START_ELEMENT:
					if ("library".equals(reader.getLocalName())) {
						insertLibrary(reader, doc, env, index++);
					}
					break;
				case END_ELEMENT:
					// Any end tag other than library ends the scan, including one nested inside a
					// library element. Library elements are therefore expected to have no child
					// elements.
					if (!"library".equals(reader.getLocalName())) {
						// leave library parsing to caller
						return;
					}
					break;
			}
		}		
	}
	
	private static void insertLibrary(XMLStreamReader reader, DashboardDocument doc, Environment env, int index) {
		String href = reader.getAttributeValue("", "href");
		doc.insertLibrary(new ScriptLibrary(reader.getAttributeValue("", "type"), expandMacros(env, href)), index);
	}
	
	/**
	 * Unlike insertLibrary, this appends. The reader must be positioned on a library start
	 * element.
	 */
	static void readLibrary(XMLStreamReader reader, DashboardDocument doc, Environment env) throws XMLStreamException {
		// presume start element:
		String href = reader.getAttributeValue("", "href");
		doc.addLibrary(new ScriptLibrary(reader.getAttributeValue("", "type"), expandMacros(env, href)));
	}
	
	private static void readStyles(XMLStreamReader reader, DashboardDocument doc, Environment env) throws XMLStreamException {
		for (int event = reader.getEventType();event != END_DOCUMENT;event = reader.next()) {
			switch (event) {
				case START_ELEMENT:
					if ("css".equals(reader.getLocalName())) {
						readCSS(reader, doc, env);
					}
					break;
				case END_ELEMENT:
					if (!"css".equals(reader.getLocalName())) {
						// leave styles parsing to caller
						return;
					}
					break;
			}
		}		
	}
	
	/**
	 * The reader must be positioned on a css start element. Attributes are looked up with the
	 * empty namespace URI, and the link is appended to the document's styles.
	 */
	static void readCSS(XMLStreamReader reader, DashboardDocument doc, Environment env) throws XMLStreamException {
		// presume start element:
		String href = reader.getAttributeValue("", "href");
		doc.addStyleLink(new StyleLink(reader.getAttributeValue("", "type"), reader.getAttributeValue("", "media"), expandMacros(env, href)));		
	}
	
	/**
	 * Replacements run in order WEB, CGI, SKIN, PRODUCT_LOCALE, so a token inside an earlier
	 * substituted value is also expanded. Example: "$WEB$/skins/$SKIN$/a.css" with web "/p" and
	 * skin "corp" becomes "/p/skins/corp/a.css".
	 */
	static String expandMacros(Environment env, String s) {
		s = StringUtils.replaceMacro(s, MACRO_WEB, env.getWebContent());
		s = StringUtils.replaceMacro(s, MACRO_CGI, env.getApplicationGatewayURI());
		s = StringUtils.replaceMacro(s, MACRO_SKIN, env.getSkin());		
		s = StringUtils.replaceMacro(s, MACRO_PRODUCT_LOCALE, env.getProductLocale());
		return s;
	}
}
