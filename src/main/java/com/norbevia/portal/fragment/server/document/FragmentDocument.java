/*
 * Streams a fragment's XML from the StAX reader held by the document into a transactional writer,
 * copying most elements and attributes as they are while handling the special sections itself.
 * Those sections are custom and transient updates, info and meta, libraries and styles, state,
 * delay, error, markup, subfragments and validator data. writeXML and writeHTML both funnel into
 * writeFragment; writeHTML first wraps the fragment in a single-fragment page root and can run the
 * buffered result through a page or script stylesheet. The shared state is the inherited document
 * fields (parameters, env, info, customs, state, includeControllerCode) and the meta field, all
 * filled while the reader is consumed. A validator created from the meta section is compiled and
 * registered by setValidator the first time a markup-related section is reached. Subfragments are
 * built by the environment's document factory and written inside a writer transaction, so a
 * failing child can be replaced by an error document.
 */
package com.norbevia.portal.fragment.server.document;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.meta.Delay;
import com.norbevia.portal.fragment.meta.FragmentError;
import com.norbevia.portal.fragment.meta.Info;
import com.norbevia.portal.fragment.meta.Meta;
import com.norbevia.portal.fragment.meta.MetaLocalizedString;
import com.norbevia.portal.fragment.meta.MetaProperty;
import com.norbevia.portal.fragment.meta.ScriptLibrary;
import com.norbevia.portal.fragment.meta.StyleLink;
import com.norbevia.portal.fragment.server.DashboardContext;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.fragment.server.rewriters.IDashboardURLRewriter;
import com.norbevia.portal.fragment.server.rewriters.URLRewriteException;
import com.norbevia.portal.fragment.server.rewriters.URLRewriter;
import com.norbevia.portal.fragment.validation.Validator;
import com.norbevia.portal.utils.LocalizableException;
import com.norbevia.portal.utils.MultiBufferByteArrayOutputStream;
import com.norbevia.portal.utils.MultiBufferOutputStream;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.utils.exceptions.InvalidCredentialsFault;
import com.norbevia.portal.utils.io.SharedByteArrayOutputStream;
import com.norbevia.portal.xml.pipeline.Pipeline;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.pipeline.PipelineFactory;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;
import com.norbevia.portal.xml.stream.XMLTransactionalStreamWriter;
import com.norbevia.portal.xml.stream.XMLTransactionalStreamWriterImpl;
import com.ibm.cognos.i18n.util.Bidi;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import jd.xml.util.XmlSource;
import jd.xml.xslt.Stylesheet;
import jd.xml.xslt.XsltResult;

import org.xml.sax.SAXException;

public class FragmentDocument extends DashboardDocument
{
    /**
     * Ancestor class lists handed to hasAncestor: the page-only list decides whether libraries and
     * style links are written at the end of the fragment, and the fragment-or-page list is used
     * when rejecting custom properties that arrive as plain URL parameters.
     */
    private static final List<Class> PAGE_ANCESTOR_LIST = new ArrayList<Class>(1);
    private static final List<Class> PAGE_FRAGMENT_ANCESTOR_LIST = new ArrayList<Class>(1);
    static
    {
        PAGE_ANCESTOR_LIST.add(PageDocument.class);
        PAGE_FRAGMENT_ANCESTOR_LIST.add(FragmentDocument.class);
        PAGE_FRAGMENT_ANCESTOR_LIST.add(PageDocument.class);
    }
    
    /**
     * Meta read from the fragment's meta element; it stays null until that element is reached, and
     * is passed to the content pipeline, the markup rewriting and the controller script flush,
     * which may therefore receive null.
     */
    private Meta meta = null;
    
    /**
     * Passes every argument to the DashboardDocument constructor, whose signature takes the reader
     * before the context.
     */
    protected FragmentDocument(DashboardContext context, XMLStreamReader reader, Environment env,
                        String target, String id, IRestrictedDocument parent, Info info, Parameters customs, Parameters parameters, ServiceLogger logger)
            throws DashboardException
    {
        super(reader, context, env, target, id, parent,  info, customs, parameters,logger);
    }
    
    @Override
    public void writeXML(XMLTransactionalStreamWriter xsw)  throws DashboardException, XMLStreamException
    {
        // A frag-action of "attach" turns on controller code for this fragment before writing; any
        // other action leaves the inherited flag as it is.
        if("attach".equals(parameters.getValue("frag-action")))
        {
            includeControllerCode = true;
        }
        writeFragment(xsw);
    }
    
    
    @Override
    public void writeHTML(MultiBufferOutputStream out, boolean xmlOnly, String embedingType) throws DashboardException, XMLStreamException
    {
        MultiBufferByteArrayOutputStream xmlOut;
        XMLTransactionalStreamWriter xswdoc;
        // With xmlOnly the page XML goes straight to out; otherwise it is collected in a growable
        // buffer (4096 bytes to start) so that it can be transformed afterwards.
        if(xmlOnly)
        {
            xmlOut = null;
            xswdoc = new XMLTransactionalStreamWriterImpl(out);
        }
        else
        {
            xmlOut = new MultiBufferByteArrayOutputStream(4096);
            xswdoc = new XMLTransactionalStreamWriterImpl(xmlOut);
        }
        // The page is built around this one fragment, so fixed ids are used: "Page0000" for the
        // page and "Page0000Frag0000" for the fragment, and controller code is included regardless
        // of the request.
        id = "Page0000Frag0000";
        includeControllerCode = true;
        
        // Order matters because the stylesheet reads one root: global settings and user info, then
        // page id and path, the single layout, the fragment itself and finally the application
        // data.
        xswdoc.writeStartDocument();
        xswdoc.writeStartElement("root");
        PageHelpers.writeGlobalSettings(xswdoc, env, true);
        PageHelpers.writeUserInfo(xswdoc, env);
        
        StaxUtils.writeTextElement(xswdoc, "id", "Page0000");
        StaxUtils.writeTextElement(xswdoc, "path", getTarget());
        writeSingleLayout(xswdoc);
        writeFragment(xswdoc);
        PageHelpers.writeApplication(xswdoc, context, env, this);
        xswdoc.writeEndElement();

        xswdoc.writeEndDocument();
        xswdoc.flush();
        // Only the buffered case gets here with data; the buffer is reread as an input stream and
        // transformed into out.
        if(xmlOut != null)
        {
            InputStream input = xmlOut.toStream();
            XmlSource source = new XmlSource("", input, true);
            XsltResult result = new XsltResult("", out, false);
            try
            {
                // The "script" embedding type selects SCRIPT_XSLT; every other value selects PAGE_XSLT.
                Stylesheet stylesheet = context.setupStylesheet("script".equals(embedingType)?DashboardContext.SCRIPT_XSLT:DashboardContext.PAGE_XSLT, env);
                stylesheet.transform(source, result);
            }
            catch (LocalizableException e)
            {
                // Each failure of the stylesheet setup or transformation is logged, when a logger
                // is available, and rethrown as the same execution-failed DashboardException.
                if(logger != null && logger.isErrorEnabled())
                    logger.error("could not parse the stylesheet", e);
                throw new DashboardException("pf.fragment.server.executionfailed", e);
            }
            catch (SAXException e)
            {
                if(logger != null && logger.isErrorEnabled())
                    logger.error("encountered a SAX exception", e);
                throw new DashboardException("pf.fragment.server.executionfailed", e);
            }
            catch(IOException e)
            {
                if(logger != null && logger.isErrorEnabled())
                    logger.error("encountered an IO exception", e);
                throw new DashboardException("pf.fragment.server.executionfailed", e);
            }
        }
    }
    
    
    private void writeFragment(XMLTransactionalStreamWriter xsw) throws XMLStreamException, DashboardException
    {
        // Records that a customUpdate element was written, so that a "reset" action at the end of
        // the fragment does not write a second one.
        boolean wroteCustomUpdate = false;
        String action = null;
        if(parameters != null)
        {
            action = parameters.getValue("frag-action");
        }
        // checkRecursion runs before any output is written, so a rejected document produces no
        // partial fragment.
        checkRecursion();
        // The document factory is taken from the environment property "FragmentDocumentFactory";
        // it supplies both the URL rewriter handler and the documents for subfragments and their
        // errors.
        IDocumentFactory documentFactory = (IDocumentFactory)env.getProperty("FragmentDocumentFactory");
        String uniqueID = getUniqueID();
        IDashboardURLRewriter handler = documentFactory.createDashboardRewriter(getUniqueID(), env);
        URLRewriter rewriter = new URLRewriter(handler);
        Delay delay = null;
        FragmentError error = null;
        boolean foundMarkup = false;
        // When frag-markupid is present, only the markup element whose id attribute equals it is
        // written; otherwise the first markup element is used.
        String fragMarkupID = env.getParameter("frag-markupid");
        // The validator is only created when a meta element is read with validation enabled;
        // validatorSet tracks whether it has already been compiled and registered.
        Validator validator = null;
        boolean validatorSet = false;
        
        try
        {
            // The loop starts from the reader's current event rather than calling next first, so
            // the element the reader is positioned on is handled too; it runs until END_DOCUMENT.
            for(int event = reader.getEventType(); event != XMLStreamConstants.END_DOCUMENT; event = reader.next())
            {
                switch(event)
                {
                case XMLStreamConstants.START_ELEMENT:
                    String localName = reader.getLocalName();
                    if("customUpdate".equals(localName))
                    {
                        // Each call passes the flag back in and stores the result; only the first
                        // call does any work, registering the validator as it is at that moment,
                        // even if it is still null because no meta element has been read yet.
                        validatorSet = setValidator(validatorSet, validator, handler);

                        //for this controller agent the custom update section is copied unchanged
                        String controllerAgent = env.getControllerAgent();
                        if("fragment/1.1.0".equals(controllerAgent))
                        {
                            // The break leaves the switch, so for this agent no channel update,
                            // signed frag-custom value or pipeline call happens and the loop goes
                            // on with the next event.
                            StaxUtils.copyCurrentElement(reader, xsw);
                            break;
                        }

                        // The custom XML replaces the inherited customs, which are then used for
                        // the channel update, the signed value and the pipeline call below.
                        customs = readCustomXML();

                        //update the channel now and write out frag-custom
                        updateChannel(validator);
                        
                        xsw.writeStartElement(localName);
                        // The output holds the customs encoded and signed by the environment for
                        // this target under the name "frag-custom", not the raw XML.
                        xsw.writeCharacters(env.sign(target, "frag-custom", encodeCustoms(customs)));
                        xsw.writeEndElement();
                        wroteCustomUpdate = true;
        
                        try
                        {
                            // The content pipeline receives the request parameters, the target,
                            // the new customs and the current meta; any PipelineException becomes
                            // an execution-failed DashboardException.
                            Pipeline pipeline = PipelineFactory.getInstance().createPipeline("pipeline://cmProvider", env);
                            pipeline.setParam("params", parameters);
                            pipeline.setParam("href", getTarget());
                            pipeline.setParam("customUpdate", customs);
                            pipeline.setParam("meta", meta);
                            pipeline.execute();
                        }
                        catch (PipelineException e)
                        {
                            throw new DashboardException("pf.fragment.server.executionfailed", e);
                        }
                    }
                    else if("transientUpdate".equals(localName))
                    {
                        validatorSet = setValidator(validatorSet, validator, handler);
                        writeTransientXML(xsw);
                    }
                    else if("info".equals(localName))
                    {
                        // An Info already supplied (for example through the constructor) wins; a
                        // later info element in the stream is skipped without being read.
                        if(info == null)
                        {
                            info = new Info();
                            info.read(reader);
                        }
                        else
                        {
                            StaxUtils.moveToNextSibling(reader);
                        }
                    }
                    else if("meta".equals(localName))
                    {
                        //set validation namespace on validator
                        if(env.getValidationManager().isValidationEnabled())
                        {
                            // A bypassValidation attribute equal to "true" selects the bypass
                            // namespace; any other value, or no attribute, passes a null namespace
                            // to the validation manager.
                            String bypassAttr = reader.getAttributeValue("", "bypassValidation");
                            String validationNS = "true".equals(bypassAttr)?"urn:norbevia:fragments:validator:bypass":null;
                            //instantiate validator for meta section
                            validator = env.getValidationManager().createValidatorFromNamespace(env, validationNS, target);
                        }
                        // Meta is built even when validation is disabled, in which case it
                        // receives a null validator.
                        meta = new Meta(validator);
                        meta.read(reader);

                        //make sure that required capabilities are fulfilled
                        String requiredCapabilities = meta.getRequiredCapabilities();
                        // The fragment is refused as soon as the environment lacks the
                        // capabilities the meta section requires.
                        if(!env.hasCapabilities(requiredCapabilities))
                        {
                            throw new DashboardException("pf.fragment.server.notsufficientcapabilities_portlet");
                        }
                        
                        //make sure that if we had custom parameters, we're also using the new frag-custom parameter
                        for(Enumeration customerPropEnum = meta.getCustomProperties(); customerPropEnum.hasMoreElements();)
                        {
                            MetaProperty prop = (MetaProperty)customerPropEnum.nextElement();
                            String name = prop.getName();
                            String xmlname = name + ".xml";
                            if((parameters.getValue(name) != null || parameters.getValue(xmlname) != null)
                               && (parameters.getValue("frag-id") == null || hasAncestor(PAGE_FRAGMENT_ANCESTOR_LIST)))
                            {
                                if(logger != null && logger.isErrorEnabled())
                                    logger.error("A custom parameter was found on the url. Custom properties must be passed using frag-custom parameter: " + name + ". Parameters =" + parameters.toString());
                                throw new DashboardException("pf.fragment.validation.verifyfailed");
                            }
                        }
                    }
                    else if("library".equals(localName))
                    {
                        // Library and css entries are recorded on this document and the rest of
                        // the element is skipped; they are written at the fragment end only when
                        // there is no page ancestor.
                        PageHelpers.readLibrary(reader, this, env);
                        StaxUtils.moveToNextSibling(reader);
                    }
                    else if("css".equals(localName))
                    {
                        PageHelpers.readCSS(reader, this, env);
                        StaxUtils.moveToNextSibling(reader);
                    }
                    else if("state".equals(localName))
                    {
                        // The raw state text is kept and written, signed, at the end of the
                        // fragment; getElementText consumes the element through its end tag.
                        state = reader.getElementText();
                    }
                    else if("delay".equals(localName))
                    {
                        // Delay and error are only stored here; they matter at the fragment end,
                        // where they build the markup if no markup element was written.
                        delay = new Delay();
                        delay.read(reader);
                    }
                    else if("error".equals(localName))
                    {
                        error = new FragmentError();
                        error.read(reader);
                    }
                    else if("markup".equals(localName))
                    {
                        // Example: with frag-markupid "b" and markup elements with ids "a", "b"
                        // and "c", the first two conditions skip "a" and "c" and only "b" is
                        // written.
                        if(foundMarkup)
                        {
                            StaxUtils.moveToNextSibling(reader);
                        }
                        else if(fragMarkupID != null && !fragMarkupID.equals(reader.getAttributeValue("", "id")))
                        {
                            StaxUtils.moveToNextSibling(reader);
                        }
                        else
                        {
                            // Info and meta are emitted just before the chosen markup, so they
                            // precede it in the output; the markup end tag is written later by the
                            // END_ELEMENT case.
                            writeInfoAndMeta(xsw);
                            foundMarkup = true;
                            xsw.writeStartElement(localName);
                            int count = reader.getAttributeCount();
                            for(int i = 0 ; i< count; i++)
                            {
                                xsw.writeAttribute(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
                            }
                        }
                    }
                    else if(foundMarkup && "markupXml".equals(localName))
                    {
                        // The markupXml element is buffered in memory and transformed with
                        // XML_AS_HTML_XSLT into characters. The result is rewritten as a markupString.
                        // Any exception in this step becomes a DashboardException.
                        validatorSet = setValidator(validatorSet, validator, handler);
                        SharedByteArrayOutputStream memoryXML = new SharedByteArrayOutputStream(4096);
                        XMLStreamWriter memxsw = XMLStreamFactory.createXMLStreamWriter(memoryXML);
                        StaxUtils.copyCurrentElement(reader,memxsw);
                        try
                        {
                            InputStream input = memoryXML.toStream();
                            CharArrayWriter out = new CharArrayWriter();
                            XmlSource source = new XmlSource("", input, true);
                            XsltResult result = new XsltResult("", out, false);
                            Stylesheet stylesheet = context.setupStylesheet(DashboardContext.XML_AS_HTML_XSLT, env);
                            stylesheet.transform(source, result);
                            // resetScripts is called on the handler before each rewrite of markup
                            // or action text.
                            handler.resetScripts();
                            
                            //finally write the markup string with replaced
                            //ids
                            xsw.writeStartElement("markupString");
                            rewriteFragmentMarkup(xsw, out.toCharArray(), rewriter, handler, meta);
                            xsw.writeEndElement(); //markupString
                        }
                        catch(Exception e)
                        {
                            throw new DashboardException("pf.fragment.server.executionfailed", e);
                        }
                    }
                    else if("validator".equals(localName))
                    {
                        // Markup validator parameters are read only when validation is enabled and
                        // a validator exists; otherwise the element is skipped.
                        if(env.getValidationManager().isValidationEnabled() && validator != null)
                        {
                            validator.readMarkupValidatorParam(reader);
                        }
                        else
                        {
                            StaxUtils.moveToNextSibling(reader);
                        }
                    }
                    else
                    {
                        // Every other element is copied with its attributes; its end tag is
                        // written by the END_ELEMENT case unless a branch below consumes the
                        // element text.
                        xsw.writeStartElement(localName);
                        int count = reader.getAttributeCount();
                        for(int i = 0 ; i< count; i++)
                        {
                            xsw.writeAttribute(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
                        }
                        
                        if("fragment".equals(localName))
                        {
                            // The fragment element gets an id child carrying this document's
                            // unique id, and a menu element gets the same id as an attribute.
                            StaxUtils.writeTextElement(xsw, "id", uniqueID);
                        }
                        else if("menu".equals(localName))
                        {
                            //add unique id as attribute
                            xsw.writeAttribute("id", uniqueID);
                        }
                        else if(foundMarkup && "markupString".equals(localName))
                        {
                            validatorSet = setValidator(validatorSet, validator, handler);
                            try
                            {
                                // getElementText leaves the reader on the element's END_ELEMENT,
                                // which the loop's next call then steps past, so branches using it
                                // write their own end tag.
                                rewriteFragmentMarkup(xsw, reader.getElementText().toCharArray(), rewriter, handler, meta);
                                xsw.writeEndElement(); //markupString
                            }
                            catch(URLRewriteException e)
                            {
                                throw new DashboardException("pf.fragment.server.executionfailed", e);
                            }
                        }
                        else if("action".equals(localName))
                        {
                            try
                            {
                                char[] markup = reader.getElementText().toCharArray();
                                handler.resetScripts();
                                rewriter.rewrite(markup, 0, markup.length, xsw);
                                xsw.writeEndElement(); //action
                            }
                            catch (URLRewriteException e)
                            {
                                throw new DashboardException("pf.fragment.server.executionfailed", e);
                            }
                        }
                        else if(foundMarkup && "subfragment".equals(localName))
                        {
                            validatorSet = setValidator(validatorSet, validator, handler);
                            // The subfragment's document id is derived from its id attribute, and
                            // its parameter key is this document's unique id followed by that
                            // document id.
                            String subfragmentID = reader.getAttributeValue("", "id");
                            String id = getFragIDForSubfragmentID(subfragmentID);
                            String href = reader.getAttributeValue("", "href");
                            String subFragmentUniqueId = getUniqueID()+id;
                            Parameters subFragmentParams = env.getParametersForSubFragment(subFragmentUniqueId);
                            if(subFragmentParams == null)
                            {
                                subFragmentParams = new Parameters();
                            }
                            Parameters subFragmentCustoms = null;
                            // Walks the subfragment's children: params and custom are consumed by
                            // their readers, any other start element raises level and each end
                            // element lowers it. The subfragment's own end tag takes level below
                            // zero and stops the loop, so its end tag is written below rather than
                            // by the outer switch.
                            int level = 0;
                            while(reader.hasNext())
                            {
                                event = reader.next();
                                if(event == XMLStreamConstants.START_ELEMENT)
                                {
                                    String subfragLocalName = reader.getLocalName();
                                    if("params".equals(subfragLocalName))
                                    {
                                            readSubFragmentParams(reader, subFragmentParams);
                                    }
                                    else if("custom".equals(subfragLocalName))
                                    {
                                        subFragmentCustoms =  readCustomXML();
                                    }
                                    else
                                    {
                                        level++;
                                    }
                                }
                                else if(event == XMLStreamConstants.END_ELEMENT)
                                {
                                    if(--level < 0)
                                    {
                                        break;
                                    }
                                }
                            }
                            
                            // copy parameters for the subfragment target
                            env.copyParametersForTarget(href, subFragmentParams);
                            DashboardDocument subfragment = documentFactory.createDocument(context, 
                                env, 
                                href, 
                                id, 
                                getRestrictedDocument(), 
                                null,subFragmentCustoms, 
                                subFragmentParams, 
                                logger);
                            
                            subfragment.includeControllerCode = true;
                            
                            try
                            {
                                // The child is written inside a writer transaction; on any
                                // Throwable its partial output is rolled back and an error
                                // document for the same href and id is written in its place,
                                // inside the same subfragment element.
                                xsw.begin();
                                subfragment.writeXML(xsw);
                                xsw.commit();
                            }
                            catch(Throwable e)
                            {
                                //builds the error for this subfragment
                                xsw.rollback();
                                DashboardDocument doc = documentFactory.createErrorDocument(context, 
                                    env, 
                                    href, 
                                    subfragment.getID(), 
                                    getRestrictedDocument(), 
                                    e, 
                                    logger);
                                
                                doc.writeXML(xsw);
                            }
                            xsw.writeEndElement();//subfragment
                        }
                        else if("newWindowState".equals(localName))
                        {
                            // New window state and mode are kept on the document and echoed into
                            // the output unchanged.
                            newWindowState = reader.getElementText();
                            xsw.writeCharacters(newWindowState);
                            xsw.writeEndElement();
                        }
                        else if("newMode".equals(localName))
                        {
                            newMode = reader.getElementText();
                            xsw.writeCharacters(newMode);
                            xsw.writeEndElement();
                        }
                        else if("preferredTitle".equals(localName))
                        {
                            preferredTitle = reader.getElementText();
                            // Defaults are bidi off, "auto" direction and locale "en"; user
                            // preferences and the product locale replace them when present.
                            String isBidiEnabled = "false";
                            String textDirection = "auto";
                            String productLocale = "en";

                            if(env != null)
                            {
                                if(env.getUserPreference("http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#biDirectionalFeaturesEnabled")!=null)
                                    isBidiEnabled = env.getUserPreference("http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#biDirectionalFeaturesEnabled");
                                if(env.getUserPreference("http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#baseTextDirection")!=null)
                                {
                                    textDirection = env.getUserPreference("http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#baseTextDirection");
                                    // Keeps the text after the last '#' in lower case, e.g.
                                    // "…#LTR" becomes "ltr"; with no '#' lastIndexOf gives -1 and
                                    // the whole value is lower-cased.
                                    textDirection = textDirection.substring(textDirection.lastIndexOf("#") + 1).toLowerCase();
                                }
                                if(env.getProductLocale()!=null)
                                    productLocale = env.getProductLocale();
                            }

                            // Base text direction is enforced on the title only when the bidi
                            // preference is exactly "true".
                            if("true".equals(isBidiEnabled))
                                preferredTitle = Bidi.enforceBTD(preferredTitle, textDirection, productLocale);
                            xsw.writeCharacters(preferredTitle);
                            xsw.writeEndElement();
                        }
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    String eeLocalName = reader.getLocalName();
                    if("markup".equals(eeLocalName))
                    {
                        // Ending a markup or fragment also registers the validator, so a fragment
                        // without markup-related sections still has it compiled before the
                        // validator output below.
                        validatorSet = setValidator(validatorSet, validator, handler);
                    }
                    else if("fragment".equals(eeLocalName))
                    {
                        validatorSet = setValidator(validatorSet, validator, handler);

                        // Without a chosen markup, a replacement is built. Example: a delay with
                        // period 30 and an empty message gives a script calling
                        // setRefreshDelay(30) followed by "Running..." in a div, plus any error
                        // script.
                        if(!foundMarkup)
                        {
                            StringBuffer sb = new StringBuffer(1024);
                            if(delay != null)
                            {
                                sb.append("<script type=\"text/javascript\">\n_THIS_.setRefreshDelay(").append(delay.getPeriod()).append(");</script><div><p>");
                                String msg = delay.getMessage();
                                if(msg == null || "".equals(msg))
                                {
                                    msg = "Running...";
                                }
                                sb.append(msg).append("<p></div>");
                            }

                            if(error != null)
                            {
                                // With the invalid-credentials flag set on the document, an error
                                // with code "invalidCredentials" is thrown as
                                // InvalidCredentialsFault instead of being rendered as a script.
                                if(isThrowInvalidCredentionFault && "invalidCredentials".equals(error.getCode()))
                                {
                                    throw new InvalidCredentialsFault(error.getMessage());
                                }
                                else
                                {
                                    ErrorDocument.buildControllerErrorScript(sb, error, env);
                                }
                            }

                            try
                            {
                                writeInfoAndMeta(xsw);
                                xsw.writeStartElement("markup");
                                xsw.writeStartElement("markupString");
                                rewriteFragmentMarkup(xsw, sb.toString().toCharArray(), rewriter, handler, meta);
                                xsw.writeEndElement(); //markupstring
                                xsw.writeEndElement(); //markup
                            }
                            catch(URLRewriteException e)
                            {
                                throw new DashboardException("pf.fragment.server.executionfailed", e);
                            }
                        }

                        // Controller scripts are flushed before state, delay and validator; the
                        // finally block calls flushControllerScripts again, so it also runs when
                        // the loop ends with an exception.
                        flushControllerScripts(xsw, handler, meta);
                        if(state != null)
                        {
                            StaxUtils.writeTextElement(xsw, "state", env.sign(target, "frag-state", state));
                        }
                        if(delay != null)
                        {
                            delay.write(xsw);
                        }

                        // The validator output carries its compiled form under remote and its
                        // client validation data under client.
                        if(validator != null)
                        {
                            xsw.writeStartElement("validator");
                            xsw.writeStartElement("remote");
                            xsw.writeCharacters(validator.getCompiledString());
                            xsw.writeEndElement();//remote
                            xsw.writeStartElement("client");
                            xsw.writeCharacters(validator.getClientValidationData());
                            xsw.writeEndElement();//client
                            xsw.writeEndElement();//validator
                        }

                        // Libraries and style links are written by the fragment only when no page
                        // ancestor exists.
                        if(!hasAncestor(PAGE_ANCESTOR_LIST))
                        {
                            for(Iterator it = getLibraries(); it.hasNext();)
                            {
                                ScriptLibrary lib = (ScriptLibrary)it.next();
                                lib.write(xsw);
                            }
                            for(Iterator it = getStyleLinks(); it.hasNext();)
                            {
                                StyleLink css = (StyleLink)it.next();
                                css.write(xsw);
                            }
                        }
                        // A "reset" action writes a customUpdate after updating the channel if
                        // none was written earlier; it has signed content only when customs exist,
                        // otherwise the element is empty.
                        if(!wroteCustomUpdate && "reset".equals(action))
                        {
                            updateChannel(validator);
                            xsw.writeStartElement("customUpdate");
                            if(customs != null)
                            {
                                //write the signed custom parameters
                                xsw.writeCharacters(env.sign(target, "frag-custom", encodeCustoms(customs)));
                            }
                            xsw.writeEndElement();//customUpdate
                            wroteCustomUpdate = true;
                        }
                    }
                    // Closes the element for every END_ELEMENT that reaches the switch, including
                    // markup, fragment and copied elements.
                    xsw.writeEndElement();
                    break;
                case XMLStreamConstants.CHARACTERS:
                    // Text is copied from the reader's character buffer with its offset and
                    // length, and CDATA sections stay CDATA in the output.
                    xsw.writeCharacters(reader.getTextCharacters(), reader.getTextStart(), reader.getTextLength());
                    break;
                case XMLStreamConstants.CDATA:
                    xsw.writeCData(reader.getText());
                    break;
                }
            }
            
        }
        finally
        {
            flushControllerScripts(xsw, handler, meta);
        }
        
    }

    
    /**
     * Returns true once it has run; the caller must store the result, since validatorSet is passed
     * by value. A null validator is not compiled but is still registered with the environment and
     * the handler.
     */
    private boolean setValidator(boolean validatorSet, Validator validator, IDashboardURLRewriter handler) throws DashboardException
    {
        if(!validatorSet)
        {
            if(validator != null)
            {
                validator.compile();
            }
            env.setValidationDocument(target, validator);
            handler.setValidationDocument(validator);
            validatorSet = true;
        }
        return validatorSet;
    }

    /**
     * Reads param children into subFragmentParams and returns on the END_ELEMENT of the params
     * element. Example: params with param name="sel" values "1" then "2" calls setValue(sel, 1)
     * and then add(sel, 2), and an empty params element returns at once as level drops to -1.
     */
    private void readSubFragmentParams(XMLStreamReader xsr, Parameters subFragmentParams) throws XMLStreamException 
    {
        String localName;
        int level = 0;
        List parametersFound = new ArrayList();
        while(xsr.hasNext())
        {
            int event = xsr.next();
            localName = null;
            switch (event)
            {
            case XMLStreamConstants.START_ELEMENT:
                localName = xsr.getLocalName();
                if("param".equals(localName))
                {
                    String attributeName = xsr.getAttributeValue("", "name");
                    String elementText = xsr.getElementText();
                    if(parametersFound.contains(attributeName))
                    {
                        //the first value found is replacing the default, and following ones are appended,
                        //such that the same processing can cope with multi select by iterating.
                        subFragmentParams.add(attributeName,elementText);
                    }
                    else
                    {
                        subFragmentParams.setValue(attributeName, elementText);
                        parametersFound.add(attributeName);
                    }
                    // After the first param, level becomes 1 so that the closing params tag brings
                    // it to 0 and returns; param end tags are consumed by getElementText and never
                    // reach this switch.
                    if(level == 0)
                    {
                        level = 1;
                    }
                }
                else
                {
                    level++;
                }
                break;
            case XMLStreamConstants.END_ELEMENT:
                if(--level > 0)
                {
                    localName = xsr.getLocalName();
                }
                else
                {
                    return;
                }
            }
        }
    }
    
    /**
     * Stores the default Info in the field, so later calls and the rest of the document reuse the
     * "Untitled" title instead of creating another one.
     */
    private void writeInfoAndMeta(XMLTransactionalStreamWriter xsw) throws XMLStreamException
    {
        if(info == null)
        {
            info = new Info();
            MetaLocalizedString value = new MetaLocalizedString();
            value.setString("Untitled");
            info.setTitle(value);
        }

        info.write(xsw);
        // Meta is written only when a meta element has been read.
        if(meta != null)
        {
            meta.write(xsw);
        }
    }
    
}
