/*
 * Handles one fragment request per call to process. Request parameters choose between proxying a
 * resource, writing the routing table, writing CSS or messages, or building a DashboardDocument
 * and rendering it as XML or as HTML/JavaScript. init must run first: it fills a DashboardContext
 * from the init properties, and process passes that context to the environment and the document
 * factory, while terminate clears it. Before a document is built, the target producer is verified,
 * an optional CSRF token check runs, and customisation parameters are gathered from a reset,
 * frag-customProperties and frag-custom. A failure along the way swaps in an error document, which
 * goes through the same rendering path.
 */
package com.norbevia.portal.fragment.server;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.XSLTFactory;
import com.norbevia.portal.fragment.meta.ScriptLibrary;
import com.norbevia.portal.fragment.meta.StyleLink;
import com.norbevia.portal.fragment.server.document.DashboardDocument;
import com.norbevia.portal.fragment.server.document.IDocumentFactory;
import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.utils.IContext;
import com.norbevia.portal.utils.JavascriptOutputStream;
import com.norbevia.portal.utils.MessagesManager;
import com.norbevia.portal.utils.MultiBufferByteArrayOutputStream;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.utils.TrustedSessionHelper;
import com.norbevia.portal.xml.i18n.LocalizationManager;
import com.norbevia.portal.xml.pipeline.Pipeline;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.pipeline.PipelineFactory;
import com.norbevia.portal.xml.stream.XMLStreamFactory;
import com.norbevia.portal.xml.stream.XMLTransactionalStreamWriterImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class DashboardProcessor
{

    /**
     * Set by init and set to null by terminate, so process needs init to have run since the last
     * terminate.
     */
    private DashboardContext context;

    /**
     * Class-specific clone of the logger given to the constructor, or null; every log call below
     * checks for null first.
     */
    private ServiceLogger logger;

    static {
        // Runs once when the class loads, registering the pfmsgs bundle with the MessagesManager
        // singleton before any instance is created.
        List msgFileList = new ArrayList();
        msgFileList.add("pfmsgs");
        //Initialize the resource bundles here
        MessagesManager.getInstance().initialize(msgFileList);
    }

    public DashboardProcessor(ServiceLogger logger) {
        this.logger = (logger != null) ? logger.cloneForClass(DashboardProcessor.class) : null;
    }

    public void init(IContext initContext) throws DashboardException
    {
        context = new DashboardContext();
        // Each key is read with toString(), so if getProperty returns null for a key, init stops
        // with a NullPointerException rather than a DashboardException.
        context.setStylesheetSource(DashboardContext.XML_AS_HTML_XSLT, initContext.getProperty("xslt.xmlashtml").toString());
        context.setStylesheetSource(DashboardContext.PAGE_XSLT, initContext.getProperty("xslt.page").toString());
        context.setStylesheetSource(DashboardContext.PAGELET_XSLT, initContext.getProperty("xslt.pagelet").toString());
        context.setStylesheetSource(DashboardContext.SCRIPT_XSLT, initContext.getProperty("xslt.script").toString());
        context.setStylesheetSource(DashboardContext.CSS_XSLT, initContext.getProperty("xslt.css").toString());
        context.setStylesheetSource(DashboardContext.MESSAGE_AS_JS_XSLT, initContext.getProperty("xslt.messageasjs").toString());
        context.setDefaultSkinCSS(initContext.getProperty("css.skin").toString());
        context.setMessageFile(initContext.getProperty("xslt.message").toString());
    }

    public void terminate() throws DashboardException
    {
        context = null;
    }

    public void process(Environment env)
    {
        // frag-debug selects debug behaviour. routing writes the routing table, restart
        // reinitialises the factories, src and xml change the rendered output, and controller adds
        // debug scripts in header embed mode.
        String fragDebug = env.getParameter("frag-debug");

        String fragResource = env.getParameter("frag-resource");
        // A frag-resource parameter takes priority over every other branch. It is URL-decoded as
        // UTF-8 and proxied, and proxy errors are only logged.
        if( fragResource != null )
        {
            fragResource = EncodingUtils.urldecode(fragResource,"UTF-8");
            try
            {
                env.proxyResource(fragResource);
            }
            catch( DashboardException ex )
            {
                if( logger != null && logger.isErrorEnabled() ) {
                    logger.error("error proxying resource", ex);
                }
            }
        }
        else if( "routing".equals(fragDebug) )
        {
            try
            {
                env.writeRoutingTable();
            }
            catch ( DashboardException ex )
            {
                if(logger != null && logger.isErrorEnabled() ) {
                    logger.error("an exception has occurred when trying to write the routing table document", ex);
                }
            }
        }
        else
        {
            // to make sure we are using the latest, let's restart the
            // localization manager
            if("restart".equals(fragDebug))
            {
                // Reinitialises the localization manager, the stylesheet factory and the pipeline
                // factory before the document is built, so this request already uses reloaded
                // data.
                LocalizationManager.getInstance().initialize();
                XSLTFactory.reinitialize();
                PipelineFactory.reinitialize();
            }
            // Targets are resolved in order: the frag-producer parameter, then env.getTarget(),
            // then the default target when the result is the empty string. For example, with no
            // frag-producer and getTarget() returning "", the default comes from
            // getDefaultTarget(context).
            String target = env.getParameter("frag-producer");
            if (target == null)
            {
                target = env.getTarget();
            }

            if ("".equals(target))
            {
                target = env.getDefaultTarget(context);
            }

            // Targets under /css/ and /messages/ are written directly by the environment and never
            // build a document.
            if(target.startsWith("/css/")) {
                env.writeCSS(context, target);
            } else if(target.startsWith("/messages/")) {
                env.writeMessage(context, target);
            } else {

                DashboardDocument doc = null;
                String fragID = null;

                IDocumentFactory documentFactory = (IDocumentFactory) env.getProperty("FragmentDocumentFactory");

                String customPropertiesParam =env.getParameter("frag-customProperties");

                    fragID = env.getParameter("frag-id");
                    // A request that carries frag-custom or frag-customProperties but no frag-id
                    // gets an error document with an empty producer name.
                    if (fragID == null && 
                        (env.getParameter("frag-custom") != null ||
                        customPropertiesParam != null))
                    {
                        doc = documentFactory.createErrorDocument(context, env, "", fragID, null, null, logger);
                    }
                    else if ("+++PRODUCER_IS_INVALID+++".equals(target))
                    {
                        // frag-id is read again after discardParameters, so the error document
                        // gets whatever id the environment still holds after discarding the
                        // target's parameters.
                        env.discardParameters(target);
                        fragID = env.getParameter("frag-id");
                        doc = documentFactory.createErrorDocument(context, env, "", fragID, null, null, logger);
                    }
                    //Check to see if producer is allowed
                    else
                    {
                        try
                        {
                            // When verification fails, doc becomes the error document and the
                            // later doc == null checks keep it; the reset below is then skipped.
                            env.verify(target,false);
                        } catch(Throwable e) {
                            /* The try/catch validates that the producer is allowable, if it isn't then we return a standard
                             * error page. */
                            env.discardParameters(target);
                            fragID = env.getParameter("frag-id");
                            doc =  documentFactory.createErrorDocument(context, env, target, fragID, null, e, logger);
                        }
                        
                        // params carries only frag-id, when present, and is handed to the
                        // cmProvider pipeline on reset and to createDocument.
                        Parameters params = env.createParameters();
                        if (fragID != null)
                        {
                            params.add("frag-id", fragID);
                        }

                        // The CSRF check runs only when no error document exists yet, the check is
                        // not disabled by property, and the target matches the checklist.
                        if ((doc == null) && isFagmentTokenCheckEnabled(env)) {
                            if (isTargetInCheckList(env, target)) {
                                //Verify authentication token to prevent CSRF
                                String authtoken = env.getParameter("frag-authToken");
                                // The frag-authToken value is checked against the user session id
                                // cookie. A mismatch is logged and yields an error document for
                                // the target.
                                String userSessionId = env.getUserSessionIdCookie();
                                if (!TrustedSessionHelper.getInstance().verifyAuthenticityToken(authtoken, userSessionId)) {
                                    if(logger != null && logger.isErrorEnabled()) {
                                        logger.error("Verification of frag-authToken has failed.");
                                    }
                                    doc = documentFactory.createErrorDocument(context, env, target, fragID, null, null, logger);
                                }
                            }
                        }

                        Parameters customs = null;
                        String fragAction = env.getParameter("frag-action");
                        // A reset starts from an empty customs set and, when no error document
                        // exists yet, passes it to the cmProvider pipeline as "customUpdate".
                        // A pipeline failure replaces doc with an error document.
                        if(fragAction != null && "reset".equals(fragAction)) {
                            customs = new Parameters();
                            Pipeline pipeline;
                            if (doc == null) try {
                                pipeline = PipelineFactory.getInstance().createPipeline("pipeline://cmProvider", env);
                                pipeline.setParam("params", params);
                                pipeline.setParam("href", target);
                                pipeline.setParam("customUpdate", customs);
                                pipeline.execute();
                            } catch(PipelineException e) {
                                doc =  documentFactory.createErrorDocument(context, env, target, fragID, null, e, logger);
                            }
                        } else {
                            // frag-customProperties is parsed only for controller agent
                            // fragment/1.1.0 or when frag-action is attach; otherwise customs
                            // stays null at this point.
                            if ( customPropertiesParam != null)
                            {
                                String controllerAgent = env.getControllerAgent();
                                if("fragment/1.1.0".equals(controllerAgent) || 
                                    "attach".equals(env.getParameter("frag-action")))
                                    customs = Parameters.parse(customPropertiesParam);
                            }
                            
                            /** Encoded customs from frag-custom are merged over the custom properties
                             */
                            Parameters encodedCustoms = DashboardDocument.decodeCustoms(env.getParameter("frag-custom"));

                            // When only frag-custom is present, its decoded set becomes customs as
                            // is. When both are present, each encoded pair is written by name into
                            // the set parsed from frag-customProperties.
                            if(encodedCustoms != null) {
                                if(customs == null) {
                                    customs = encodedCustoms;
                                } else {
                                    Iterator it = encodedCustoms.iterator();
                                    while(it.hasNext()) {
                                            Parameters.NameValuePair nvp = (Parameters.NameValuePair)it.next();
                                            customs.setValues(nvp.getName(), nvp.getValues());
                                    }
                                }
                            }
                        }

                        String wsrpParam = null;

                        wsrpParam = env.getParameter("wsrp_portlet_state_extension");
                        // The parameter is only scanned and not used afterwards. A DOCTYPE event
                        // ends process at once with nothing rendered, while a parse error is
                        // logged and processing continues.
                        if(wsrpParam != null)
                        {
                            try
                            {
                                XMLStreamReader reader = XMLStreamFactory.createXMLStreamReader( new StringReader(wsrpParam));
                                for (int event; reader.hasNext(); )
                                {
                                    event = reader.next();
                                    if(event == XMLStreamConstants.DTD)
                                    {
                                        if(logger != null && logger.isErrorEnabled() ) {
                                            logger.error("DOCTYPE node not supported");
                                        }
                                        return;
                                    }
                                }
                            }
                            catch ( javax.xml.stream.XMLStreamException e )
                            {
                                if(logger != null && logger.isErrorEnabled() ) {
                                    logger.error("XML error parsing wsrp_portlet_state_extension");
                                }
                            }
                        }

                        // Reached without an error document only when verification, the token
                        // check and any reset pipeline all succeeded. In that case the target
                        // producer's document is built from the collected customs and params.
                        if (doc == null)
                        {
                            //Create doc for target producer
                            doc = documentFactory.createDocument(context, env, target, fragID, null, null, customs, params, logger);
                        }
                    }
                
                // XML output is chosen when frag-embed is absent and either a frag-id exists or
                // frag-debug is src. Every other case, including any frag-embed value, goes to
                // HTML output.
                String fragEmbed = env.getParameter("frag-embed");
                boolean srcOnly = "src".equals(fragDebug);
                if (fragEmbed == null && (fragID != null || srcOnly ))
                {
                    // Dispatch to document renderer - XML version
                    env.setResponseContentType("text/xml;charset=UTF-8");

                    try
                    {
                        // writeXML buffers the whole document, so a failure while building it
                        // leaves the response stream untouched. The fallback error document is
                        // then written without source mode, and a second failure is only logged.
                        writeXML(env, doc, srcOnly);
                    }
                    catch (Throwable e)
                    {
                        try
                        {
                            doc = documentFactory.createErrorDocument(context, env, target, fragID, null, e, logger);
                            writeXML(env, doc, false);
                        }
                        catch (Throwable ex)
                        {
                            if(logger != null && logger.isErrorEnabled() ) {
                                logger.error("an exception has occurred when trying to write the XML error document", ex);
                            }
                        }
                    }
                }
                else
                {
                    // Dispatch to document renderer - HTML version
                    boolean xmlOnly = "xml".equals(fragDebug);
                    try
                    {
                        // On failure, an error document carrying the exception is rendered with
                        // the same xmlOnly and embed settings; a second failure is only logged.
                        writeHTML(env, doc, xmlOnly, fragEmbed);
                    }
                    catch (Throwable e)
                    {
                        try
                        {
                            doc = documentFactory.createErrorDocument(context, env, target, fragID, null, e, logger);
                            writeHTML(env, doc, xmlOnly, fragEmbed);
                        }
                        catch (Throwable ex)
                        {
                            if (logger != null && logger.isErrorEnabled()) {
                                logger.error("an exception occurred when trying to output the error HTML page", ex);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Determines if the CrossSiteRequestForgery check is enabled.
     * Default is that the check is enabled.
     *
     * @param env
     */
    private boolean isFagmentTokenCheckEnabled(Environment env) {
        String fragmentTokenCheckDisabledProperty = (String) env.getProperty("fragment.token.check.disabled");

        // Only a value that Boolean.valueOf reads as true (case-insensitive "true") disables the
        // check. A missing property or any other value leaves it enabled.
        if (fragmentTokenCheckDisabledProperty != null && Boolean.valueOf(fragmentTokenCheckDisabledProperty))
        {
            return false;
        }
        return true;
    }
    /**
     * Determines if the target starts with one of the entries of the token check list.
     *
     * @param env
     * @param target
     */
    private boolean isTargetInCheckList(Environment env, String target) {

        String fragmentTokenCheckListProperty = (String) env.getProperty("fragment.token.checklist");

        if (fragmentTokenCheckListProperty != null)
        {
            // The property is a comma-separated list of prefixes matched case-insensitively
            // against the target. Items are not trimmed, so a space after a comma becomes part of
            // that prefix.
            List<String> targetCheckList = Arrays.asList(fragmentTokenCheckListProperty.split(","));
            for (String item : targetCheckList) {
                if (target.toLowerCase().startsWith(item.toLowerCase())) {
                    String mode = env.getParameter("frag-mode");
                    // A /cmprovider entry is skipped in help mode. For example, target
                    // /cmProvider/x with frag-mode help moves on to later entries and returns
                    // false if none of them matches.
                    if (item.toLowerCase().equals("/cmprovider")
                    		&& mode != null && mode.equalsIgnoreCase("help")) {
                    	continue;
                    } else {
                    	return true;
                    }
                }
            }
        }

        return false;
    }

    private void writeXML(Environment env, DashboardDocument doc, boolean srcOnly) throws XMLStreamException, DashboardException, IOException
    {
        // The document is built into this buffer and copied to the response only after
        // writeEndDocument and flush succeed.
        MultiBufferByteArrayOutputStream mbbaos = new MultiBufferByteArrayOutputStream(4096);

        XMLTransactionalStreamWriterImpl xsw = new XMLTransactionalStreamWriterImpl(mbbaos);
        xsw.writeStartDocument();
        // srcOnly, set by frag-debug=src, writes through writeDocument; every other call uses
        // writeXML.
        if (srcOnly == true)
        {
            doc.writeDocument(xsw);
        }
        else
        {
            doc.writeXML(xsw);
        }
        xsw.writeEndDocument();
        xsw.flush();

        mbbaos.writeTo(env.getOutputStream());
    }

    private void writeHTML(Environment env, DashboardDocument doc, boolean xmlOnly, String embedingType)
            throws DashboardException, XMLStreamException, IOException
    {
        MultiBufferByteArrayOutputStream mbbaos = new MultiBufferByteArrayOutputStream(4096);
        // The document's HTML is rendered into the buffer first. An embed type of body is rendered
        // in script mode, and any other value, including null, is passed as is.
        doc.writeHTML(mbbaos, xmlOnly, "body".equals(embedingType) ? "script" : embedingType);

        // We should write inline JS for any embed values besides null
        if (embedingType != null)
        {
            env.setResponseContentType("application/x-javascript");
            OutputStream out = env.getOutputStream();

            // header mode emits one document.write whose string holds script and link tags for the
            // messages, each style link, each library and optional debug scripts. The buffered
            // document HTML is not written in this mode.
            if ("header".equals(embedingType))
            {
                // If script is to be included in the <HEAD>, write tags for the
                // messages, the CSS and the JS libraries the document requires

                StringBuffer sb = new StringBuffer();

                // 1) include the MESSAGES as script include
                sb.append("<script type=\"text/javascript\" src=\"").append(env.getApplicationGatewayURI()).
					append("/messages/messages/pfmessages?section=JS"). 
					append("\"></script>");
                
                //2) include the CSS needed
                Iterator it = doc.getStyleLinks();
                while (it.hasNext())
                {
                    StyleLink css = (StyleLink) it.next();
                    sb.append("<link rel=\"stylesheet\" ").
                            append("type=\"").append(css.getType()).append("\" ").
                            append("media=\"").append(css.getMedia()).append("\" ").
                            append("href=\"").append(css.getHref()).append("\">");
                }

                // 3) include the JS libraries refrenced in the document
                it = doc.getLibraries();
                while (it.hasNext())
                {
                    ScriptLibrary scriptLib = (ScriptLibrary) it.next();
                    sb.append("<script type=\"").append(scriptLib.getType()).append("\" ").
                            append("src=\"").append(scriptLib.getHref()).append("\">").
                            append("</script>");
                }

                //4) optionally include the js for the controller debug
                if ("controller".equals(env.getParameter("frag-debug")) || 
                                "true".equals(env.getProperty("controller.debug")))
                {
                    //If this is not Firefox then inline the script in the fragment
                    sb.append("<script type=\"text/javascript\">");
                    // The IELite debug file is added only when the browser is not Firefox and
                    // window.console is undefined.
                    sb.append("if (navigator.userAgent.indexOf(\"Firefox\")== -1 && window.console == undefined) { ");
                    sb.append("var head = document.getElementsByTagName('HEAD').item(0);");                        
                    sb.append("var node = document.createElement(\"SCRIPT\"); node.type = 'text/javascript';");
                    sb.append(" node.src = '").append(env.getWebContent()).append(env.getProperty("controller.debug.IELite.file"));
                    sb.append("'; head.appendChild(node);");
                    sb.append("}</script>");
                    
                    sb.append("<script type=\"text/javascript\" src=\"");
                    sb.append(env.getWebContent()).append(env.getProperty("controller.debug.file"));
                    sb.append("\"></script>");
                }

                //5) write the JS in a javascript string encoded fashion
                out.write("document.write(\"".getBytes("UTF-8"));
                // The tag markup is encoded with javascriptencode before it is placed inside the
                // double-quoted document.write literal.
                out.write(EncodingUtils.javascriptencode(sb.toString()).getBytes("UTF-8"));
                out.write("\");".getBytes("UTF-8"));
            }
            else
            {
                // Only an embed value of script gets the loader prelude. body, though rendered in
                // script mode by doc.writeHTML, gets only the document.write wrapper below.
                if ("script".equals(embedingType))
                {
                    // Put a simple JS call at the start of the script
                    // to load the required CSS and Libraries

                    StringBuffer sb = new StringBuffer();
                    // Each style link becomes a ["LINK", href, media] entry and each library a
                    // ["SCRIPT", href] entry. The whole list goes to _F_loadFragmentResources in
                    // iterator order.
                    sb.append("var __list = new Array();\n");

                    // 1) queue all the CSS that is required
                    Iterator it = doc.getStyleLinks();
                    while (it.hasNext())
                    {
                        StyleLink css = (StyleLink) it.next();
                        sb.append("__list.push([\"LINK\", \"").append(css.getHref()).
								append("\", \"").append(css.getMedia()).
								append("\"]);\n");
                    }

                    // 2) include the JS libraries refrenced in the document
                    it = doc.getLibraries();
                    while (it.hasNext())
                    {
                        ScriptLibrary scriptLib = (ScriptLibrary) it.next();
                        sb.append("__list.push([\"SCRIPT\", \"").append(scriptLib.getHref()).	
								append("\"]);\n");
                    }

                    sb.append("_F_loadFragmentResources(__list);\n");

                    out.write(sb.toString().getBytes("UTF-8"));
                }

                // now process outcome of XSLT as written out Javascript markup
                out.write("document.write(\"".getBytes("UTF-8"));
                // The buffered HTML passes through JavascriptOutputStream so it lands between the
                // opening and closing document.write quotes.
                JavascriptOutputStream jsout = new JavascriptOutputStream(out);
                mbbaos.writeTo(jsout);
                out.write("\");".getBytes("UTF-8"));
            }
        }
        else
        {
            // With no embed type, the buffer is sent unchanged. frag-debug=xml sets an XML content
            // type instead of HTML.
            if (xmlOnly)
            {
                env.setResponseContentType("text/xml;charset=UTF-8");
            }
            else
            {
                env.setResponseContentType("text/html;charset=UTF-8");
            }
            mbbaos.writeTo(env.getOutputStream());
        }
    }
}
