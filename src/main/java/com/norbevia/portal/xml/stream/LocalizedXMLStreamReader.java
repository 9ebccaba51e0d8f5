/*
 * Wraps a StAX reader so that each element with a resourceName attribute reports the matching
 * message from a message file as its text, plus an xml:lang attribute holding the given locale.
 * Messages are looked up through LocalizationManager, using resource and user contexts backed by
 * the Environment. Start and end element events set and clear the per-element state. The text
 * accessors read that state and mark the message as delivered. An element whose text was never
 * read gets a synthetic CHARACTERS event before its END_ELEMENT.
 */
package com.norbevia.portal.xml.stream;

import com.norbevia.portal.IResourceContext;
import com.norbevia.portal.IUserContext;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.xml.i18n.LocalizationManager;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

/**
 * Stream reader that replaces the text of elements carrying a "resourceName" attribute with the
 * localized message and adds an xml:lang attribute to them.
 */
public class LocalizedXMLStreamReader extends StreamReaderDelegate {

    /**
     * Bit set of the event types that getElementText accepts as text, indexed by event constant;
     * any event outside it, such as a nested START_ELEMENT, makes getElementText return null.
     */
    private final static int MASK_GET_ELEMENT_TEXT = (1 << XMLStreamReader.CHARACTERS) | (1 << XMLStreamReader.CDATA)
        | (1 << XMLStreamReader.SPACE) | (1 << XMLStreamReader.ENTITY_REFERENCE);
    
    /**
     * True once getText, getTextLength or getTextStart has delivered the current element's
     * message; it is reset at each start and end element, so a message is emitted only once per
     * element.
     */
    private boolean isTextCommited;

    /**
     * Character copy of the message, cached so that getTextCharacters, getTextStart and
     * getTextLength all work on the same array.
     */
    private char[] tempChars;

    /**
     * currentResourceId is the resourceName value of the last started element, or null when it has
     * none; locale is only reported through xml:lang and is not used for the lookup.
     */
    private String messageFile, locale, currentResourceId;
    
    /**
     * Set when an END_ELEMENT was reported as CHARACTERS; the next call to next or nextTag then
     * returns the held-back END_ELEMENT.
     */
    boolean isFakeTextEvent;

	private Environment env;

    private IResourceContext resourceContext;

    private IUserContext userContext;

    private static QName XML_LANG = new QName("http://www.w3.org/XML/1998/namespace", "lang", "xml");    
    
    /**
     * Instantiates a new localized xML stream reader.
     * 
     * @param reader
     *      the xml stream to flush the events
     * @param env
     *      the environment used to load resources and obtain the locales
     * @param messageFile
     *      the message file of the text and attribute values.
     * @param locale
     *      the locale reported in the xml:lang attribute
     */
    public LocalizedXMLStreamReader(XMLStreamReader reader, Environment env, String messageFile, String locale) {
        super(reader);
        this.locale = locale;
        this.messageFile = messageFile;
        this.env = env;

        // Resources are found through the class loader and streams through the environment; a
        // stream that fails to open yields null, and URI resolution and properties always return
        // null.
        resourceContext = new IResourceContext(){

            @Override
            public URL getResource(String path) throws MalformedURLException {
                return LocalizedXMLStreamReader.class.getClassLoader().getResource(path);
            }

            @Override
            public InputStream getResourceAsStream(String path) {
                try {
                    return env.getTargetStream(path, null);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public String resolve(String uri) {
                return null;
            }

            @Override
            public Object getProperty(String name) {
                return null;
            }
        };

        // Only the product and content locales come from the environment, and the message lookup
        // uses the product locale.
        userContext = new IUserContext(){

            @Override
            public String getUserName() {
                return null;
            }

            @Override
            public String getProductLocale() {
                return env.getProductLocale();
            }

            @Override
            public String getContentLocale() {
                return env.getContentLocale();
            }

            @Override
            public String getPassport() {
                return null;
            }

            @Override
            public String getSkin() {
                return null;
            }
        };
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.util.StreamReaderDelegate#next()
     */
    @Override
    public int next() throws XMLStreamException {
        // The deferred END_ELEMENT is returned without calling super, because the underlying
        // reader is already positioned on that end tag.
        if(isFakeTextEvent) {
            isFakeTextEvent = false;
            return END_ELEMENT;
        }
        return handleEvent(super.next());
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.util.StreamReaderDelegate#nextTag()
     */
    @Override
    public int nextTag() throws XMLStreamException {
        if(isFakeTextEvent) {
            isFakeTextEvent = false;
            return END_ELEMENT;
        }
        return handleEvent(super.nextTag());
    }
    
    /* (non-Javadoc)
     * @see javax.xml.stream.util.StreamReaderDelegate#getElementText()
     */
    @Override
    public String getElementText() throws XMLStreamException {
        // Reimplemented over this class's own next and getText instead of being delegated, so
        // synthetic text events and localized text are included; a position other than a start
        // element yields null rather than an exception.
        if (!isStartElement()) {
            return null;
        } else {
            StringBuffer characters = null;
            String text = null;
            while (true) {
                int type = next();
                if (type == END_ELEMENT) {
                    break;
                } else if (type == COMMENT || type == PROCESSING_INSTRUCTION) {
                    continue;
                }
                if ((MASK_GET_ELEMENT_TEXT & (1 << type)) != 0) {
                    // A single text chunk stays a String and is only copied into a buffer when a
                    // second chunk arrives. For a localized element whose text comes in two
                    // chunks, the first yields the message and the second yields an empty string,
                    // since the text is then committed.
                    if (text != null) {
                        characters = new StringBuffer(text.length());
                        characters.append(text);
                        text = null;
                    }
                    if (characters != null) {
                        characters.append(getText());
                    } else {
                        text = getText();
                    }
                } else {
                    return null;
                }
            }
            if (text != null) {// text is only used when there was one event
                return text;
            }
            return characters != null ? characters.toString() : "";
        }
    }

    private int handleEvent(int event) {
        switch (event) {
        case START_ELEMENT:
            isTextCommited = false;
            // The attribute is looked up in no namespace; when it is absent the field becomes null
            // and the element passes through unchanged.
            currentResourceId = getAttributeValue("", "resourceName");
            break;
        case END_ELEMENT:
            // Example: for an empty element with resourceName set, the end tag arrives with
            // nothing committed, so CHARACTERS is returned and getText serves the message; the
            // following next returns END_ELEMENT. When the lookup yields nothing, no text event is
            // added.
            if(!isTextCommited && currentResourceId != null && getLocalizedString() != null){
                // report a text event first; the end element follows on the next call
                isFakeTextEvent = true;
                return CHARACTERS;
            }
            isTextCommited = false;
            tempChars = null;
            currentResourceId = null;
            break;
        default:
            break;
        }
        return event;
    }
    
    /* (non-Javadoc)
     * @see javax.xml.stream.util.StreamReaderDelegate#getAttributeCount()
     */
    @Override
    public int getAttributeCount() {
        // The raw attribute is checked through super, so an xml:lang already present is not
        // counted twice; for example, two attributes, a resource id and no xml:lang give a count
        // of three.
        String lang = super.getAttributeValue(XML_LANG.getNamespaceURI(), XML_LANG.getLocalPart());
        if(lang == null && currentResourceId !=null ){
            return super.getAttributeCount() +1;
        }
        return super.getAttributeCount();
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.util.StreamReaderDelegate#getAttributeValue(int)
     */
    @Override
    public String getAttributeValue(int index) {
        // The index equal to the underlying count addresses the added xml:lang slot. Other indexes
        // go through the name lookup, so an xml:lang already on the element also reads as the
        // locale.
        if(index == super.getAttributeCount()){
            return getAttributeValue(XML_LANG.getNamespaceURI(),XML_LANG.getLocalPart());
        }
        return getAttributeValue(super.getAttributeNamespace(index), super.getAttributeLocalName(index));
    }
    
    /* (non-Javadoc)
     * @see javax.xml.stream.util.StreamReaderDelegate#getAttributeValue(java.lang.String, java.lang.String)
     */
    @Override
    public String getAttributeValue(String namespaceURI, String localPart) {
        // While a resource id is active, every request for xml:lang answers with the locale,
        // whether or not the source element carries that attribute.
        if ( XML_LANG.getLocalPart().equals(localPart) && XML_LANG.getNamespaceURI().equals(namespaceURI)
            && currentResourceId !=null){
            return locale;
        }
        return super.getAttributeValue(namespaceURI, localPart);
    }
    
    /* (non-Javadoc)
     * @see javax.xml.stream.util.StreamReaderDelegate#getText()
     */
    @Override
    public String getText() {
        // getText, getTextLength or getTextStart commits the message. After that, text reads as
        // empty and the length as 0.
        if(isTextCommited){
            return "";
        }
        String value = getLocalizedString();
        if(value!= null){
            isTextCommited = true;
            return value;
        }
        // Without a resource id, or when no message is found, the underlying text is returned
        // unchanged.
        return super.getText();
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.util.StreamReaderDelegate#getTextCharacters()
     */
    @Override
    public char[] getTextCharacters() {
        if(isTextCommited){
            return tempChars;
        }
        String value = getLocalizedString();
        if(value!= null){
            // Caching here does not commit; the usual sequence of getTextCharacters, getTextStart
            // and getTextLength returns this array, offset 0 and its length, and only the length
            // call commits.
            tempChars = value.toCharArray();
            return tempChars;
        }
        return super.getTextCharacters();
    }
    
    /* (non-Javadoc)
     * @see javax.xml.stream.util.StreamReaderDelegate#getTextCharacters(int, char[], int, int)
     */
    @Override
    public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length) throws XMLStreamException {
        // Copying into a caller's buffer is not supported; callers must use the array or String
        // accessors.
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.util.StreamReaderDelegate#getTextLength()
     */
    @Override
    public int getTextLength() {
        if(isTextCommited){
            return 0;
        }
        // An array already cached by getTextCharacters is reused, so the length matches that array
        // and the message counts as delivered.
        if(tempChars != null){
            isTextCommited = true;
            return tempChars.length;
        }
        String value = getLocalizedString();
        if(value!= null){
            isTextCommited = true;
            tempChars = value.toCharArray();
            return tempChars.length;
        }
        return super.getTextLength();
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.util.StreamReaderDelegate#getTextStart()
     */
    @Override
    public int getTextStart() {
        if(isTextCommited){
            return 0;
        }
        if(tempChars != null){
            return 0;
        }
        String value = getLocalizedString();
        if(value!= null){
            isTextCommited = true;
            tempChars = value.toCharArray();
            return 0;
        }
        return super.getTextStart();
    }

    private String getLocalizedString() {
        // Both a message file and a resource id are required; any exception during the lookup
        // returns null, so callers fall back to the source text.
        if(messageFile != null && currentResourceId != null){
            try {
                return LocalizationManager.getInstance().getMessages(resourceContext, messageFile, userContext.getProductLocale())
                        .getMessage(currentResourceId);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.util.StreamReaderDelegate#getAttributeLocalName(int)
     */
    @Override
    public String getAttributeLocalName(int index) {
        // Each attribute-by-index accessor treats the index just past the underlying attributes as
        // xml:lang, reporting its local name, QName, namespace, prefix and an empty type.
        if(index == super.getAttributeCount()){
            return XML_LANG.getLocalPart();
        }
        return super.getAttributeLocalName(index);
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.util.StreamReaderDelegate#getAttributeName(int)
     */
    @Override
    public QName getAttributeName(int index) {
        if(index == super.getAttributeCount()){
            return XML_LANG;
        }
        return super.getAttributeName(index);
    }
    
    /* (non-Javadoc)
     * @see javax.xml.stream.util.StreamReaderDelegate#getAttributeNamespace(int)
     */
    @Override
    public String getAttributeNamespace(int index) {
        if(index == super.getAttributeCount()){
            return XML_LANG.getNamespaceURI();
        }
        return super.getAttributeNamespace(index);
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.util.StreamReaderDelegate#getAttributePrefix(int)
     */
    @Override
    public String getAttributePrefix(int index) {
        if(index == super.getAttributeCount()){
            return XML_LANG.getPrefix();
        }
        return super.getAttributePrefix(index);
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.util.StreamReaderDelegate#getAttributeType(int)
     */
    @Override
    public String getAttributeType(int index) {
        if(index == super.getAttributeCount()){
            return "";
        }
        return super.getAttributeType(index);
    }

    
}
