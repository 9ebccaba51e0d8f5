/*
 * Builds a configuration response from the included-config input. Each named param element found
 * after the input's config element becomes a param of the same name in the output. The output
 * param holds locale, time zone or currency lists, the web content value, the gateway URI, or an
 * environment property. executeImpl streams the input with a StAX reader, writes into a writer
 * taken from a new pipeline output, and then registers that output on the context as
 * configurationResponse. The three write helpers share one shape and are called only from
 * executeImpl, with maps localized for the environment's product locale.
 */
package com.norbevia.portal.fragment.server.pipeline;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.producer.stage.Stage;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.utils.CCLLocaleUtils;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.pipeline.io.IPipelineOutput;
import com.norbevia.portal.xml.pipeline.io.PipelineOutputFactory;
import com.norbevia.portal.xml.stream.StaxUtils;

import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class RequestConfigurationProcess extends Stage {
    /**
     * Copy of the constructor's logger cloned for this class, or null when no logger was passed.
     */
    private ServiceLogger logger;

    private static final String CONST_ID = "id";
    private static final String CONST_INCLUDE_CONFIG = "included-config";
    private static final String CONST_CONFIG = "config";
    private static final String CONST_PARAM = "param";
    private static final String CONST_NAME = "name";

    private static final String CONST_CONTENTLOCALES = "contentLocales";
    private static final String CONST_PRODUCTLOCALES = "productLocales";
    private static final String CONST_LOCALE = "locale";

    private static final String CONST_TIMEZONES = "timezones";
    private static final String CONST_TIMEZONE = "timezone";

    private static final String CONST_CURRENCIES = "currencies";
    private static final String CONST_CURRENCY = "currency";

    private static final String CONST_WEB_CONTENT = "webContent";
    private static final String CONST_GATEWAY = "gateway";
    private static final String CONST_CONFIGURATIONRESPONSE = "configurationResponse";

    public RequestConfigurationProcess(ServiceLogger logger) {
        super(logger);
        this.logger = (logger != null) ? logger.cloneForClass(RequestConfigurationProcess.class) : null;
    }

    /**
     * Output order follows input order. For input <config><param name="timezones"/><param
     * name="foo"/></config> the result is <config> holding a timezones param with one timezone
     * child per entry, then a foo param holding the value of property foo. Only the name attribute
     * of each input param is used; its content is not copied.
     */
    @Override
    public void executeImpl(StageContext context) throws PipelineException {
        try {
            // read
            XMLStreamReader reader = context.getInputAsXMLStreamReader(CONST_INCLUDE_CONFIG);
            IPipelineOutput output = PipelineOutputFactory.getInstance().createOutput();
            XMLStreamWriter xsw = output.getXMLStreamWriter();

            xsw.writeStartDocument();
            xsw.writeStartElement(CONST_CONFIG);

            // Positions the reader on the config start tag so the loop starts with its children;
            // elements before it are never inspected.
            StaxUtils.moveToElement(CONST_CONFIG, reader);
            // 1. build the xml
            boolean isCCLConfig = false;
            // The loop runs to the end of the whole input, not just to the config end tag, and
            // acts only on START_ELEMENT events. Params nested inside other elements are still
            // reached, because every event is visited.
            while (reader.hasNext()) // while not end of includeConfig
            {
                int event = reader.next();
                switch (event) {

                case XMLStreamConstants.START_ELEMENT:
                    String sParamName;
                    sParamName = reader.getLocalName();
                    // A param without a name attribute, or any element other than param, is
                    // skipped by continue, which continues the while loop rather than leaving the
                    // switch.
                    if (sParamName.equals(CONST_PARAM)) {
                        sParamName = reader.getAttributeValue("", CONST_NAME);
                        if (sParamName == null) {
                            continue;
                        }
                    }
                    else
                        continue;

                    // Each recognised list name is written as a wrapper param carrying the same
                    // name, filled with entries localized for the environment's product locale.
                    if (sParamName.equals(CONST_CONTENTLOCALES)) {
                        xsw.writeStartElement(CONST_PARAM);
                        xsw.writeAttribute(CONST_NAME, CONST_CONTENTLOCALES);
                        // write content locales
                        writeLocales(xsw, CCLLocaleUtils.getLocalizedContentLocales(context.getEnv().getProductLocale()));
                        xsw.writeEndElement();
                    }
                    else if (sParamName.equals(CONST_PRODUCTLOCALES)) {
                        xsw.writeStartElement(CONST_PARAM);
                        xsw.writeAttribute(CONST_NAME, CONST_PRODUCTLOCALES);
                        // write product locales
                        writeLocales(xsw, CCLLocaleUtils.getLocalizedProductLocales(context.getEnv().getProductLocale()));
                        xsw.writeEndElement();
                    }
                    else if (sParamName.equals(CONST_TIMEZONES)) {
                        xsw.writeStartElement(CONST_PARAM);
                        xsw.writeAttribute(CONST_NAME, CONST_TIMEZONES);
                        // write time zones
                        writeTimezones(xsw, CCLLocaleUtils.getLocalizedTimeZones(context.getEnv().getProductLocale()));
                        xsw.writeEndElement();
                    }
                    else if (sParamName.equals(CONST_CURRENCIES)) {
                        xsw.writeStartElement(CONST_PARAM);
                        xsw.writeAttribute(CONST_NAME, CONST_CURRENCIES);
                        // write currencies
                        writeCurrencies(xsw, CCLLocaleUtils.getLocalizedCurrencies(context.getEnv().getProductLocale()));
                        xsw.writeEndElement();
                    }
                    else if (sParamName.equals(CONST_WEB_CONTENT)) {
                        xsw.writeStartElement(CONST_PARAM);
                        xsw.writeAttribute(CONST_NAME, CONST_WEB_CONTENT);
                        xsw.writeCharacters(context.getEnv().getWebContent());
                        xsw.writeEndElement();
                    }
                    else if (sParamName.equals(CONST_GATEWAY)) {
                        xsw.writeStartElement(CONST_PARAM);
                        xsw.writeAttribute(CONST_NAME, CONST_GATEWAY);
                        xsw.writeCharacters(context.getEnv().getGatewayURI());
                        xsw.writeEndElement();
                    }
                    else {
                        // get from properties
                        xsw.writeStartElement(CONST_PARAM);
                        xsw.writeAttribute(CONST_NAME, sParamName);

                        // Any other name is looked up as an environment property. A missing
                        // property leaves an empty param element. A non-String property fails the
                        // cast, and the catch below turns that into a PipelineException.
                        String value = (String) context.getEnv().getProperty(sParamName);
                        if (value != null)
                            xsw.writeCharacters(value);
                        xsw.writeEndElement();
                    }                        
                    break;
                }
            }

            // 2. flush
            xsw.writeEndElement(); // config element
            xsw.writeEndDocument();
            // The writer is flushed and closed before the output is registered, so readers of
            // configurationResponse get the finished document.
            xsw.flush();
            xsw.close();

            // 3. get the output stream and set it
            context.addOutput(CONST_CONFIGURATIONRESPONSE, output);
        }
        catch (Exception e) {
            // On any failure the stack trace is printed, no configurationResponse output is
            // added and the exception is passed on to the caller.
            e.printStackTrace();
            // A PipelineException is rethrown unchanged; anything else, including
            // XMLStreamException and cast failures, is wrapped with the
            // pf.fragment.server.executionfailed key.
            if (e instanceof PipelineException)
                throw (PipelineException) e;
            throw new PipelineException("pf.fragment.server.executionfailed", e);
        }
    }

    /**
     * Iterates the map's values, each expected to be a Map.Entry whose key becomes the id
     * attribute and whose value becomes the element text. For example, an entry (EUR, Euro) gives
     * <currency id="EUR">Euro</currency>. An empty map leaves the wrapper param empty.
     */
    private void writeCurrencies(XMLStreamWriter xsw, Map currencies) throws XMLStreamException {
        Map.Entry pair;
        Iterator it = currencies.values().iterator();
        while (it.hasNext()) {
            pair = (Map.Entry) it.next();
            xsw.writeStartElement(CONST_CURRENCY);
            xsw.writeAttribute(CONST_ID, (String) pair.getKey());
            xsw.writeCharacters((String) pair.getValue());
            xsw.writeEndElement();
        }
    }

    /**
     * Same pattern as writeCurrencies, writing timezone elements; a non-String key or value fails
     * the cast and aborts the stage.
     */
    private void writeTimezones(XMLStreamWriter xsw, Map timezones) throws XMLStreamException {
        Map.Entry pair;
        Iterator it = timezones.values().iterator();
        while (it.hasNext()) {
            pair = (Map.Entry) it.next();
            xsw.writeStartElement(CONST_TIMEZONE);
            xsw.writeAttribute(CONST_ID, (String) pair.getKey());
            xsw.writeCharacters((String) pair.getValue());
            xsw.writeEndElement();
        }
    }

    /**
     * Same pattern, writing locale elements; used for both the content locale list and the product
     * locale list.
     */
    private void writeLocales(XMLStreamWriter xsw, Map locales) throws XMLStreamException {
        Map.Entry pair;
        Iterator it = locales.values().iterator();
        while (it.hasNext()) {
            pair = (Map.Entry) it.next();
            xsw.writeStartElement(CONST_LOCALE);
            xsw.writeAttribute(CONST_ID, (String) pair.getKey());
            xsw.writeCharacters((String) pair.getValue());
            xsw.writeEndElement();
        }
    }

    /**
     * Returns true unconditionally: per-call data lives in locals and the context, and the only
     * field is set once in the constructor.
     */
    @Override
    public boolean canShare() {
        return true;
    }
}
