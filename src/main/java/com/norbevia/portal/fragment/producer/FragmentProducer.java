/*
 * Turns a fragment implementation XML element into a reusable template and prepares each pipeline
 * run from it. During initialize, the reader is walked once: the info and meta elements are
 * recorded as XML, libraries and css links are parsed into a Fragment, and the pipeline element
 * goes to readPipeline. Meta always ends up recorded, with a validator for the target parameter
 * inserted. Each executePipeline call re-parses the recorded XML into a localized Fragment copy
 * and sorts request parameters into controller, custom, transient and interaction sets. It then
 * fills defaults, decodes saved state and hands over to the superclass. The template fields are
 * written during initialize and only read afterwards, so initialize must run first.
 */
package com.norbevia.portal.fragment.producer;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.meta.NamedParameters;
import com.norbevia.portal.fragment.producer.helpers.Preferences;
import com.norbevia.portal.fragment.producer.helpers.XMLParameter;
import com.norbevia.portal.fragment.producer.helpers.XMLParameters;
import com.norbevia.portal.schemas.fragments.Css;
import com.norbevia.portal.schemas.fragments.Default;
import com.norbevia.portal.schemas.fragments.Fragment;
import com.norbevia.portal.schemas.fragments.Info;
import com.norbevia.portal.schemas.fragments.Library;
import com.norbevia.portal.schemas.fragments.Meta;
import com.norbevia.portal.schemas.fragments.Properties;
import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.utils.LocalizableRuntimeException;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.xml.pipeline.Pipeline;
import com.norbevia.portal.xml.pipeline.PipelineDefinition;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.pipeline.RuntimeTrace;
import com.norbevia.portal.xml.pipeline.io.IPipelineOutput;
import com.norbevia.portal.xml.pipeline.io.PipelineOutputFactory;
import com.norbevia.portal.xml.stream.LocalizedXMLStreamReader;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLInsert;
import com.norbevia.portal.xml.stream.XMLRecorderStreamWriter;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class FragmentProducer extends PipelineDefinition {

    /**
     * Template holding the parsed libraries and css links; it is copied on each run and not handed
     * to pipelines directly.
     */
    private Fragment fragment;
    /**
     * Recorded meta element, including the inserted validators; it is kept as XML so that each run
     * can parse it again with its own locale.
     */
    private XMLRecorderStreamWriter metaXml;
    private XMLRecorderStreamWriter infoXml;
    /**
     * Value of the source attribute of the message element; it is passed to the localizing reader
     * and is null when no such element was read.
     */
    private String messageFile;
    /**
     * May be null, so every logging call below first checks it.
     */
    private ServiceLogger logger;

    private static final String META_XML = "<meta/>";

    private static final String GLOBAL_VALIDATOR_XML = "<globalValidator version=\"1.0\"/>";

    /**
     * Validator that makes the target parameter a string of 1 to 256 characters, with
     * JavaScript-side checking switched off.
     */
    private static final String TARGET_PARAM_VALIDATOR_XML = "<val:parameter xmlns:val=\"http://developer.norbevia.com/schemas/validator/1/\" skipJavaScript=\"true\"><val:name>" +
        Constants.PARAM_TARGET + "</val:name><val:rule><val:type><val:string minLength=\"1\" maxLength=\"256\" /></val:type></val:rule></val:parameter>";

    public FragmentProducer(final ServiceLogger logger) {
        super(logger);
        this.logger = logger != null ? logger.cloneForClass(FragmentProducer.class) : null;
    }

    @Override
    protected RuntimeTrace createRuntimeTrace(final Pipeline pipeline) {
        return new FragmentRuntimeTrace(pipeline, this, this.logger);
    }

    /**
     * The reader is expected to be positioned on the implementation element. Handled children are
     * consumed by their own readers. The walk ends when the depth returns to zero or the stream
     * runs out.
     */
    protected void readImplementation(final XMLStreamReader reader, final Environment env) throws PipelineException {

        int level = 0;
        this.fragment = new Fragment();

        try {

            // level tracks nesting depth; reading stops once the starting element is closed
            for (int event = reader.getEventType();; event = reader.next()) {

                switch (event) {

                    case XMLStreamReader.START_ELEMENT: {
                        final String name = reader.getLocalName();
                        // This branch falls through to the depth increase instead of breaking, so
                        // the message element counts like any ordinary element and its end tag
                        // keeps the depth balanced.
                        if (Constants.IMPLEMENTATION_MESSAGE_TAG.equals(name)) {
                            this.messageFile = reader.getAttributeValue("", "source");
                        }
                        else if ("info".equals(name)) {
                            // The handled branches below break without raising the depth, so the
                            // loop relies on each handler having read up to that element's own end
                            // tag. Example: for <impl><message/><meta>…</meta></impl> the depth
                            // goes 1, 2, 1, stays 1 across meta, then reaches 0 at </impl>.
                            this.infoXml = XMLStreamFactory.createXMLRecorderStreamWriter();
                            StaxUtils.copyCurrentElement(reader, this.infoXml);
                            break;
                        }
                        else if ("meta".equals(name)) {
                            copyMeta(reader);
                            break;
                        }
                        else if ("library".equals(name)) {
                            final Library scriptLibrary = new Library();
                            scriptLibrary.read(reader);
                            this.fragment.addLibrary(scriptLibrary);
                            break;
                        }
                        else if ("css".equals(name)) {
                            final Css styleLink = new Css();
                            styleLink.read(reader);
                            this.fragment.addCss(styleLink);
                            break;
                        }
                        else if ("pipeline".equals(name)) {
                            readPipeline(reader, env);
                            break;
                        }
                        level++;
                        break;
                    }

                    case XMLStreamReader.END_ELEMENT:
                        level--;
                        break;

                    case XMLStreamReader.START_DOCUMENT:
                        level++;
                        break;

                    case XMLStreamReader.END_DOCUMENT:
                        level--;
                        break;
                }

                // If the first event is not a start element or start document, for example
                // whitespace, the depth is still 0 here and the loop ends after that one event.
                if (!reader.hasNext() || level <= 0) {
                    break;
                }
            }
        }
        catch (final XMLStreamException e) {
            if (logger != null && logger.isErrorEnabled()) {
                logger.error("could not process implementation file xml", e);
            }
            throw new PipelineException("pf.fragment.producer.executionfailed", e);
        }
    }

    // Ensures a globalValidator exists under meta and adds the validator for the target parameter
    private void copyMeta(final XMLStreamReader reader) throws XMLStreamException {

        // Fresh readers are built on every call because a StAX reader only moves forward and
        // cannot be replayed.
        final XMLStreamReader targetValidatorReader = XMLStreamFactory.createXMLStreamReader(new StringReader(TARGET_PARAM_VALIDATOR_XML));
        final XMLStreamReader globalValidatorReader = XMLStreamFactory.createXMLStreamReader(new StringReader(GLOBAL_VALIDATOR_XML));

        final XMLInsert insertReader = new XMLInsert(reader);
        // The globalValidator element is requested first, since the target validator is placed
        // under an element of that name.
        insertReader.insertXMLUnderIfNotExists("meta", globalValidatorReader);
        insertReader.insertXMLUnder("globalValidator", targetValidatorReader);

        // A second meta element in the implementation replaces the recording made for the first.
        this.metaXml = XMLStreamFactory.createXMLRecorderStreamWriter();
        StaxUtils.copyCurrentElement(insertReader, this.metaXml);
    }

    @Override
    public void initialize(final XMLStreamReader reader, final Environment env) throws PipelineException {
        readImplementation(reader, env);

        // With no meta element in the implementation, an empty one is run through the same
        // insertion, so after a successful initialize metaXml always holds the target validator.
        if (this.metaXml == null) {
            try {
                copyMeta(XMLStreamFactory.createXMLStreamReader(new StringReader(META_XML)));
            }
            catch (final XMLStreamException e) {
                if (logger != null && logger.isErrorEnabled()) {
                    logger.error("could not add default meta element", e);
                }
                throw new PipelineException("pf.fragment.producer.executionfailed", e);
            }
        }
    }

    @Override
    public String executePipeline(final Pipeline pipeline) throws PipelineException {

        try {
            // A fresh copy per run keeps per-request localization and any changes made by pipeline
            // steps out of the shared template.
            final Fragment runtimeFragment = createFragmentCopy(this.fragment, pipeline);
            pipeline.setParam(Constants.PARAM_FRAGMENT, runtimeFragment);
            final XMLParameters customs = new XMLParameters(Constants.PARAM_CUSTOMS);
            final XMLParameters transients = new XMLParameters(Constants.PARAM_TRANSIENTS, true);
            final XMLParameters interactions = new XMLParameters(Constants.PARAM_INTERACTIONS);
            final Parameters controllerParams = new NamedParameters(Constants.PARAM_CONTROLLER_PARAMS);
            final Parameters params = (Parameters)pipeline.getParam(Constants.PARAM_PARAMS);
            final Meta meta = runtimeFragment.getMeta();
            for (Iterator it = params.iterator(); it.hasNext();) {
                final Parameters.NameValuePair nameValuePair = (Parameters.NameValuePair)it.next();
                final String name = nameValuePair.getName();
                // Parameters prefixed "frag-" go to the controller set with all their values, and
                // none of them reach customs, transients or interactions.
                if (name.startsWith("frag-")) {
                    controllerParams.add(name, nameValuePair.getValues());
                }
                else {
                    // Each value becomes its own entry. Example: name a with values [1, 2],
                    // declared as a custom property, yields two entries in customs. A name with
                    // null values is dropped.
                    final String[] values = nameValuePair.getValues();
                    if (values != null) {
                        for (int i = 0; i < values.length; i++) {
                            final XMLParameter xmlParam = new XMLParameter(name, values[i]);
                            // Custom declarations are checked before transient ones, so a name
                            // declared as both ends up in customs.
                            final boolean isCustom = isCustom(xmlParam.getName(), meta);
                            if (isCustom) {
                                customs.add(xmlParam);
                            }
                            else {
                                final boolean isTransient = isTransient(xmlParam.getName(), meta);
                                if (isTransient) {
                                    transients.add(xmlParam);
                                }
                                else {
                                    interactions.add(xmlParam);
                                }
                            }
                        }
                    }
                }
            }

            Properties prop = null;
            Default defaultObj = null;
            String defaultValue = null;
            int count = 0;

            // A declared default is added only when the request gave no value for that name and
            // the default is non-empty. Example: custom title with default "Hello" and no title
            // parameter gives title=Hello, while a request value of X keeps X.
            if (meta != null) {
                count = meta.getCustomPropertiesCount();
                for (int i = 0; i < count; i++) {
                    prop = meta.getCustomProperties(i);
                    defaultObj = prop.getDefault();
                    if (defaultObj != null) {
                        defaultValue = defaultObj.getValue();
                        if ((customs.getXMLParameter(prop.getName()) == null) && (defaultValue != null) && (defaultValue.length() > 0)) {
                            customs.add(new XMLParameter(prop.getName(), defaultValue));
                        }
                    }
                }

                count = meta.getTransientPropertiesCount();
                for (int i = 0; i < count; i++) {
                    prop = meta.getTransientProperties(i);
                    defaultObj = prop.getDefault();
                    if (defaultObj != null) {
                        defaultValue = defaultObj.getValue();
                        if ((transients.getXMLParameter(prop.getName()) == null) && (defaultValue != null) && (defaultValue.length() > 0)) {
                            transients.add(new XMLParameter(prop.getName(), defaultValue));
                        }
                    }
                }
            }
            // Called after defaults are added, so the defaults belong to the starting state rather
            // than counting as changes.
            customs.setNotModified();
            pipeline.setParam(Constants.PARAM_CUSTOMS, customs);
            pipeline.setParam(Constants.PARAM_TRANSIENTS, transients);
            pipeline.setParam(Constants.PARAM_CONTROLLER_PARAMS, controllerParams);
            pipeline.setParam(Constants.PARAM_INTERACTIONS, interactions);

            // The meta-only directive switches the target only if that output process exists;
            // otherwise the target parameter is left as it was.
            if ("meta-only".equals(controllerParams.getValue("frag-directive"))
                && this.hasOutputProcess("fragmentResponse_metaonly")) {
                pipeline.setParam(Constants.PARAM_TARGET, "fragmentResponse_metaonly");
            }

            if (meta != null) {
                // This check runs after all parameters are set and ends the run with an error when
                // the environment lacks the capabilities the meta lists.
                if (!pipeline.getEnv().hasCapabilities(meta.getRequiredCapabilities())) {
                    throw new PipelineException("pf.fragment.server.notsufficientcapabilities_portlet");
                }
            }

            final XMLParameters state = getStateParameters(params);
            state.setNotModified();
            pipeline.setParam(Constants.PARAM_STATE, state);

            if (pipeline.acceptsParam(Constants.PARAM_PREFERENCES)) {
                pipeline.setParam(Constants.PARAM_PREFERENCES, new Preferences(pipeline.getEnv()));
            }
        }
        catch (final LocalizableRuntimeException e) {
            // A LocalizableRuntimeException raised above is turned into a fragment carrying only
            // an error, written to its own output, instead of running the pipeline.
            final IPipelineOutput output = PipelineOutputFactory.getInstance().createOutput();
            final Fragment frag = new Fragment();

            final com.norbevia.portal.schemas.fragments.Error error = new com.norbevia.portal.schemas.fragments.Error();
            // The error code is the simple class name. Example: a.b.FooException gives
            // FooException, and a class named InvalidCredentialsFault is mapped to
            // invalidCredentials.
            String code = e.getClass().getName();
            int index = code.lastIndexOf('.');
            if (index != -1) {
                code = code.substring(index + 1);
            }
            if ("InvalidCredentialsFault".equals(code))
                code = "invalidCredentials";
            error.setCode(code);
            error.setMessage(e.getLocalizedMessage());
            frag.setError(error);

            try {
                final XMLStreamWriter xsw = output.getXMLStreamWriter();
                frag.write(xsw);
                xsw.flush();
            }
            catch(final XMLStreamException ex) {
                throw new PipelineException("pf.pipeline.process.error", new Object[] {"unknown"}, ex);
            }
            pipeline.addOutput("runtime_error", output);
            // Returning the output name skips super.executePipeline, so none of the pipeline steps
            // run for this request.
            return "runtime_error";

        }

        return super.executePipeline(pipeline);
    }

    /**
     * Linear scan of the declared custom property names; a null meta or null name gives false.
     */
    private boolean isCustom(final String name, final Meta meta) {
        if (meta != null) {
            if (name != null) {
                final int count = meta.getCustomPropertiesCount();
                for (int i = 0; i < count; i++) {
                    final Properties prop = meta.getCustomProperties(i);
                    if (name.equals(prop.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same scan as isCustom, over the transient property declarations.
     */
    private boolean isTransient(final String name, final Meta meta) {
        if (meta != null) {
            if (name != null) {
                final int count = meta.getTransientPropertiesCount();
                for (int i = 0; i < count; i++) {
                    final Properties prop = meta.getTransientProperties(i);
                    if (name.equals(prop.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds state from the frag-state parameter, which holds base64 text of UTF-8 XML. A
     * missing or empty value, or a read failure, leaves the returned set empty or partly filled;
     * the failure is only logged.
     */
    private XMLParameters getStateParameters(final Parameters params) {
        final XMLParameters stateParams = new XMLParameters(Constants.PARAM_STATE);
        if (params != null) {
            final String state = params.getValue("frag-state");
            if (state != null && state.length() > 0) {
                final byte[] decoded = EncodingUtils.base64decode(state, true);
                try {
                    final StringReader reader = new StringReader(new String(decoded, "UTF-8"));
                    final XMLStreamReader xsr = XMLStreamFactory.createXMLStreamReader(reader);
                    stateParams.read(xsr);
                }
                catch (final UnsupportedEncodingException e) {
                    if (logger != null && logger.isErrorEnabled()) {
                        logger.error("could not decode the state", e);
                    }
                }
                catch (final XMLStreamException e) {
                    if (logger != null && logger.isErrorEnabled()) {
                        logger.error("could not create the xml stream reader", e);
                    }
                }
            }
        }
        return stateParams;
    }

    /**
     * Info and meta are re-parsed from their recorded XML through a localizing reader using
     * messageFile and the environment's product locale. Returns null if the template is null.
     */
    private Fragment createFragmentCopy(final Fragment fragment, final Pipeline pipeline) throws PipelineException {
        Fragment copy = null;
        if (fragment != null) {
            copy = new Fragment();

            if (infoXml != null) {
                final Info info = new Info();
                try {
                    final XMLStreamReader xsr = new LocalizedXMLStreamReader(infoXml.toXMLStreamReader(), pipeline.getEnv(), messageFile,
                        pipeline.getEnv().getProductLocale());
                    // nextTag moves past the document start to the recorded root element before
                    // the schema object reads it.
                    if (xsr.nextTag() == XMLStreamReader.START_ELEMENT) {
                        info.read(xsr);
                    }
                }
                catch (final XMLStreamException e) {
                    if (logger != null && logger.isErrorEnabled()) {
                        logger.error("error while reading the info xml", e); //$NON-NLS-1$
                    }
                    throw new PipelineException("pf.fragment.producer.executionfailed"); //$NON-NLS-1$
                }
                copy.setInfo(info);
            }

            if (this.metaXml != null) {
                final Meta meta = new Meta();
                try {
                    final XMLStreamReader xsr = new LocalizedXMLStreamReader(metaXml.toXMLStreamReader(), pipeline.getEnv(), messageFile,
                        pipeline.getEnv().getProductLocale());
                    if (xsr.nextTag() == XMLStreamReader.START_ELEMENT) {
                        meta.read(xsr);
                    }
                }
                catch (final XMLStreamException e) {
                    if (logger != null && logger.isErrorEnabled()) {
                        logger.error("error while reading the meta xml", e); //$NON-NLS-1$
                    }
                    throw new PipelineException("pf.fragment.producer.executionfailed"); //$NON-NLS-1$
                }
                copy.setMeta(meta);
            }

            // No new Css or Library objects are created here; the copy receives the entries the
            // template returns.
            int count = fragment.getCssCount();
            for (int i = 0; i < count; i++) {
                copy.addCss(fragment.getCss(i));
            }
            count = fragment.getLibraryCount();
            for (int i = 0; i < count; i++) {
                copy.addLibrary(fragment.getLibrary(i));
            }
        }
        return copy;
    }
}
