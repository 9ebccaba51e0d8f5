/*
 * Turns a fragment's markup into the HTML and script block sent back for a WSRP request. getMarkup
 * picks one of two paths based on whether the caller is a fragment server. For a fragment-server
 * caller it emits plain library script tags followed by the markup in a content div. Otherwise it
 * emits controller bootstrap scripts, library loaders, a parent hookup with event distribution,
 * sub-fragment state, and the markup with per-fragment init scripts spliced in. Every helper
 * appends to the one StringBuffer created in getMarkup, so the order of calls is the order of the
 * output. Resource URLs are wrapped as wsrp_rewrite resource URLs only for third-party portals,
 * and only when they start with the gateway URI.
 */
package com.norbevia.portal.fragment.wsrp;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.fragment.service.WSRPEnvironment;
import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.utils.JSONObject;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.utils.WSRPParamUtils;

import java.util.Iterator;
import java.util.Map;

/**
 * Builds the markup returned for a fragment.
 * The required javascript and css libraries of the Fragment are added to the
 * markup first, and the markup is wrapped in a div.
 * When the caller is not a fragment server, the controller scripts, the
 * parent hookup and the fragment init scripts are injected as well.
 */

public class MarkupRewriter
{
    private ServiceLogger logger;

    public MarkupRewriter(ServiceLogger logger)
    {
        // Keeps a logger cloned for this class, or null when no logger is given.
        this.logger = logger != null ? logger.cloneForClass(MarkupRewriter.class) : null;
    }

    /**
     * Returns null when the fragment has no markup, and otherwise a newly built string.
     * DashboardException can come only from the controller-script step on the non-fragment-server
     * path.
     */
    public String getMarkup(Fragment fragment, WSRPRequestHelper wsrpRequest,
            WSRPEnvironment env) throws DashboardException
    {
        String markup = fragment.getMarkup();
        // With null markup no wrapper or scripts are produced at all.
        if (markup == null)
            return markup;
        StringBuffer buffer = new StringBuffer();
        String fragmentId = fragment.getFragmentId();
        
        // A fragment-server caller gets no client-side controller setup: only the libraries and
        // the wrapped markup.
        boolean isThirdPartyCallback = wsrpRequest.isCallerFragmentServer();
        if (isThirdPartyCallback)
        {
            // No WSRP modelling, just put the markup in a div
            addJavaScriptAndCSS(fragment, wsrpRequest, env, buffer);
            // The div id is the fragment id with "content" appended, so fragment "f1" gets the div
            // "f1content".
            buffer.append("<div id=\"").append(fragmentId).append("content\" class=\"portlet-font\">");
            buffer.append(markup);
            buffer.append("</div>");
        }
        else
        {
            // Below is added for WSRP support
            addPrototypeOverrideScripts(fragment, wsrpRequest, env, buffer);
            addJavaScriptAndCSS(fragment, wsrpRequest, env, buffer);
            String parentId = fragment.getParentId();
            // Hook up with parent
            buffer.append("<script type=\"text/javascript\">\n");
            buffer.append("if (!window.").append(parentId).append("){\n");
            // Creates the parent as a page-level object with an empty title and registers ui_init
            // as its onload handler.
            buffer.append("window.").append(parentId).append("=_F_attach({ title: \"\", id: \"").append(parentId).append("\" , page: true});\n");
            buffer.append("window.").append(parentId).append(".setOnloadHandler(ui_init);");
            // The following only runs for the first fragment that creates the parent
            
            // initialize application scope transient
            Parameters applicationScopeTransients = fragment.getFragmentState().getApplicationScopeTransients();
            // When there are no application-scope transients, no transientGlobal assignment is
            // written. Otherwise each name/value pair becomes one member of a JSON object.
            if (applicationScopeTransients != null) {
                JSONObject globalTransients = new JSONObject();
                for (Iterator it = applicationScopeTransients.iterator(); it.hasNext(); )
                {
                    Parameters.NameValuePair prop = (Parameters.NameValuePair)it.next();
                    globalTransients.addMember(prop.getName(), prop.getValue());
                }
                buffer.append("fragment.prototype.transientGlobal=");
                globalTransients.write(buffer);
                buffer.append(";\n");
            }
            
            // Inject a global event distributor for the parent
            buffer.append("var ").append(fragment.getParentId()).append("distributionList = new Array();");
            buffer.append("function ").append(fragment.getParentId()).append("distributor(evt) {");
            buffer.append("_F_Event.distribute(").append(fragment.getParentId()).append("distributionList, evt); }");
            buffer.append(fragment.getParentId()).append(".addEventListener(\"*\", \"").append(fragment.getParentId()).append("distributor\", true);");
            
            // Set the ui_error template from the localized message strings
            buffer.append("ui_error.prototype.template = \"\\<div role=\\\"alert\\\" id=\\\"_THIS_errormsg\\\"\\>\\<\"+\"/div\\>\\<div\\>\\<a id=\\\"_THIS_error_showdetails\\\"\\>\"+PFM.JS.IDS_JS_DETAILS+\"\\<\"+\"/a\\> | \\<a id=\\\"_THIS_error_retry\\\"\\>\"+PFM.JS.IDS_JS_RETRY+\"\\<\"+\"/a\\> | \\<a id=\\\"_THIS_error_hide\\\"\\>\"+PFM.JS.IDS_JS_HIDE+\"\\<\"+\"/a\\><\"+\"/div\\>\";\n");
            buffer.append("}\n");           
            // This line sits outside the guard, so every fragment adds its own id to the parent's
            // list and receives the events the parent distributes.
            buffer.append(fragment.getParentId()).append("distributionList.push(\"").append(fragment.getFragmentId()).append("\");\n");
            // On this path the caller is never a fragment server, so the hidden form is written
            // only when the portal agent is exactly "norbevia".
            if(!isThirdPartyPortal(wsrpRequest))
            {
            	buffer.append("document.write(\"<form " +
						  "id='cps_backjaxform' " +
						  "name='cps_backjaxform' " +
						  "aria-hidden='true' " +
						  "role='presentation'" +	
						  "><input type='hidden' name='visited' value='false'></form>\")");
            }
            buffer.append("</script>");

            // content
            buffer.append("<div id=\"").append(fragmentId).append("content\" class=\"portlet-font\">");
            // Sub-fragment state, the fragment's markup and its init scripts all go inside the
            // content div.
            addFragmentInitScripts(fragment, wsrpRequest, env, buffer);
            buffer.append("</div>");
        }
        return buffer.toString();
    }

    /**
     * These are the scripts needed for the controller code on the third party 
     * portal page.
     */
    private void addPrototypeOverrideScripts(Fragment fragment, WSRPRequestHelper wsrpRequest, WSRPEnvironment env, StringBuffer buffer)
            throws DashboardException
    {
        env.getWebContent();
        // Debug scripts are added when the request parameter frag-debug is "controller" or the
        // property controller.debug is "true".
        boolean addDebugJS = "controller".equals(env.getParameter("frag-debug")) 
            || "true".equals(env.getProperty("controller.debug")); 

        // Load dojo under a different scope name on third party portals
        if (isThirdPartyPortal(wsrpRequest))
        {
            // Maps dojo to the scope name cpsdojo through djConfig, and only on third-party
            // portals.
            buffer.append("<script type=\"text/javascript\">\n");
            buffer.append("var djConfig={scopeMap:[[\"dojo\",\"cpsdojo\"]]}\n");
            buffer.append("</script>");
        }

        // add the controller js source
        buffer.append("<script type=\"text/javascript\">\n");
        buffer.append("if (window.fragments === undefined) {");

        // include the portal agent
        buffer.append("window.portalAgent=\"");
        // The portal agent is JavaScript-encoded so it fits safely inside the double-quoted string
        // literal.
        EncodingUtils.javascriptencode(wsrpRequest.getPortalAgent(), buffer);
        buffer.append("\";");

        // Template used to translate local urls needed by the controller
        buffer.append("window.resourceTemplate= new Object().href=\"wsrp_rewrite?wsrp-urlType=resource&wsrp-requiresRewrite=true&wsrp-url=_cpsresourceurl%3Acpsendmarker_/wsrp_rewrite\";\n");
        
        // The message library URL is built from the application gateway URI, then wrapped by
        // getResourceURL when it is rewritable.
        String messagelibUrl = env.getApplicationGatewayURI() + "/messages/messages/pfmessages?section=JS";
        String messageLibraryHref = getResourceURL(messagelibUrl, wsrpRequest, env);
        buffer.append("var wsrp_rewrite_obj = ");
        // With the "new Object().href=" prefix the assignment expression still evaluates to the
        // string, so wsrp_rewrite_obj holds the URL in both cases.
        if (isRewritableResource(messagelibUrl, wsrpRequest, env))
            buffer.append("new Object().href=");
        buffer.append("\"");
        EncodingUtils.javascriptencode(messageLibraryHref, buffer);
        buffer.append("\";"); // end of js line
        // The script end tag is split as "<"+"/script>" so the enclosing script element is not
        // closed early.
        buffer.append(" document.write(\"<script language=\\\"javascript\\\" src=\\\"\"+wsrp_rewrite_obj+\"\\\"><\"+\"/script>\" );\n");

        // Add other util scripts needed by the controller
        Iterator it = fragment.getControllerJavascriptIterator();
        // Each controller script URL is handled like the message library. Every loader reuses the
        // variable wsrp_rewrite_obj and reads it immediately after assigning it.
        while (it.hasNext())
        {
           String libraryUrl = (String) it.next();
           String libraryHref = getResourceURL(libraryUrl, wsrpRequest, env);
           buffer.append("var wsrp_rewrite_obj = ");
           if (isRewritableResource(libraryUrl, wsrpRequest, env))
              buffer.append("new Object().href=");
           buffer.append("\"");
           EncodingUtils.javascriptencode(libraryHref, buffer);
           buffer.append("\";"); // end of js line
           buffer.append(" document.write(\"<script language=\\\"javascript\\\" src=\\\"\"+wsrp_rewrite_obj+\"\\\"><\"+\"/script>\" );\n");
        }
        if (addDebugJS)
        {
            // The IELite debug script is written only in browsers other than Firefox that have no
            // window.console.
            buffer.append("if (navigator.userAgent.indexOf(\"Firefox\")== -1 && window.console === undefined) { ");			
            buffer.append("var wsrp_rewrite_obj = new Object(); wsrp_rewrite_obj.href=\"");
            // The debug script paths are the web content root followed by the file name taken from
            // the properties.
            EncodingUtils.javascriptencode(env.getWebContent() + env.getProperty("controller.debug.IELite.file"), buffer);
            buffer.append("\";"); // end of js line
            buffer.append(" document.write(\"<script language=\\\"javascript\\\" src=\\\"\"+wsrp_rewrite_obj.href+\"\\\"><\"+\"/script>\" );}\n");
            buffer.append("var wsrp_rewrite_obj = new Object(); wsrp_rewrite_obj.href=\"");
            EncodingUtils.javascriptencode(env.getWebContent() + env.getProperty("controller.debug.file"), buffer);
            buffer.append("\";"); // end of js line
            buffer.append(" document.write(\"<script language=\\\"javascript\\\" src=\\\"\"+wsrp_rewrite_obj.href+\"\\\"><\"+\"/script>\" );\n");
        }
        buffer.append("}");		
        buffer.append("</script>");

        // initialize the controller, if the markup wants to use it
        buffer.append("<script type=\"text/javascript\">\n");
        // Debug flags are set in a second script element, after the loader script has written its
        // script tags.
        if (addDebugJS)
        {
            buffer.append("window._F_Debug.enabled = true;");
            buffer.append("window._F_Debug.IELiteLevel = ").append(env.getProperty("controller.debug.IELite.level")).append(";");
            // When debug is on, controller.debug.objects must hold a Map. Each value is appended
            // unquoted, so it must already be a valid JavaScript expression.
            Map map = (Map) env.getProperty("controller.debug.objects");
            Iterator entryIterator = map.entrySet().iterator();
            while (entryIterator.hasNext())
            {
                Map.Entry entry = (Map.Entry)entryIterator.next();
                buffer.append("window._F_Debug.settings[\"").append(entry.getKey()).append("\"] = ")
                  .append(entry.getValue()).append(";");
            }
        }
        // The configuration is written only while the gateway is null, so the first fragment on
        // the page supplies these values for all later ones.
        buffer.append("if (window._F_Config.gateway == null) {");
        buffer.append("window._F_Config.gateway=\"");
        EncodingUtils.javascriptencode(env.getGatewayURI(), buffer);
        buffer.append("\";");
        buffer.append("window._F_Config.productLocale=\"");
        EncodingUtils.javascriptencode(env.getProductLocale(), buffer);
        buffer.append("\";");
        buffer.append("window._F_Config.skin=\"");
        EncodingUtils.javascriptencode(env.getSkin(), buffer);
        buffer.append("\";");
        buffer.append("window._F_Config.webContent=\"");
        EncodingUtils.javascriptencode(env.getWebContent(), buffer);
        buffer.append("\";");
        // signed gateway override for WSRP calls
        buffer.append("window._F_Config.WSRPGateway=\"");
        // The gateway override is signed with staticSign before it is exposed to the page.
        EncodingUtils.javascriptencode(env.getValidationManager().staticSign(env.getGatewayOverride()), buffer);
        buffer.append("\";");

        // When there is no web content override, JavaScript null is emitted rather than a string.
        if (env.getWebContentOverride() == null) {
            buffer.append("window._F_Config.WSRPWebContent=null;");
        } else {
            buffer.append("window._F_Config.WSRPWebContent=\"");
            EncodingUtils.javascriptencode(env.getValidationManager().staticSign(env.getWebContentOverride()), buffer);
            
            buffer.append("\";");
        }
        buffer.append("window._F_Config.application=\"");
        EncodingUtils.javascriptencode("/wsrp/fragments/resource", buffer);
        buffer.append("\";");
        buffer.append("window._F_Config.responsePattern=\"");
        EncodingUtils.javascriptencode((String) env.getProperty("portal.fragment.response.pattern"), buffer);
        buffer.append("\";");
        
        buffer.append("window._F_Config.cookieSecure=\"");
        EncodingUtils.javascriptencode((String) env.getProperty("cookieSecure"), buffer);
        buffer.append("\";");
        buffer.append('}');
        
        // Help settings are written only when none exist yet, as a JSON object with path, langs
        // and book taken from the portal.help properties.
        buffer.append("if (window._F_Config.help === undefined || window._F_Config.help == null) {");
        JSONObject configHelp = new JSONObject();
        String helpPath = (String)env.getProperty("portal.help.path");        
        String langs = (String) env.getProperty("portal.help.supportedLangs");
        String book = (String) env.getProperty("portal.help.defaultBook");
        configHelp.addMember("path", helpPath);
        configHelp.addMember("langs", langs);
        configHelp.addMember("book", book);
        buffer.append("window._F_Config.help =");
        configHelp.write(buffer);
        buffer.append('}');
        buffer.append("</script>");
    }

    /**
     *  True when the caller is neither a fragment server nor a norbevia portal.
     */
    private boolean isThirdPartyPortal(WSRPRequestHelper wsrpRequestHelper)
    {
            // A null or different portal agent counts as third party. For example, agent
            // "norbevia" with a non-fragment-server caller gives false.
            return !wsrpRequestHelper.isCallerFragmentServer()
                    && !"norbevia".equals(wsrpRequestHelper.getPortalAgent());
    }

    /**
     *  Returns the url wrapped as a WSRP resource url when it is rewritable,
     *  otherwise the url itself.
     * 
     * @param url
     */
    private String getResourceURL(String url, WSRPRequestHelper wsrpRequestHelper,
                WSRPEnvironment env)
        {
            // When url starts with the gateway URI on a third-party portal, the result is
            // "wsrp_rewrite?wsrp-urlType=resource&wsrp-url=" plus the UTF-8 URL-encoded url plus
            // "/wsrp_rewrite". Otherwise url is returned unchanged.
            if (isRewritableResource(url, wsrpRequestHelper, env))
                return "wsrp_rewrite?wsrp-urlType=resource&wsrp-url=" + EncodingUtils.urlencode(url, "UTF-8", false) + "/wsrp_rewrite";    
            return url;
        }

    private boolean isRewritableResource(String url, WSRPRequestHelper wsrpRequestHelper, WSRPEnvironment env)
    {
        // This is a plain prefix test against the gateway URI; url must be non-null.
        return isThirdPartyPortal(wsrpRequestHelper) && url.startsWith(env.getGatewayURI());                
    }

    private void addJavaScriptAndCSS(Fragment fragment, WSRPRequestHelper wsrpRequest, WSRPEnvironment env, StringBuffer buffer)
    {
        // Fragment-server callers get direct script tags; every other caller gets guarded
        // document.write loaders.
        boolean isThirdPartyFragmentServer = wsrpRequest.isCallerFragmentServer();
        
        if (isThirdPartyFragmentServer)
        {
           // Reference each library directly with a script tag
           for (Iterator it = fragment.getLibrariesIterator(); it.hasNext(); ) 
           {
               String lib = getResourceURL((String) it.next(), wsrpRequest, env);
               buffer.append("<script type=\"text/javascript\" src=\"").append(lib).append("\"></script>");                
            }            
        }
        else
        {
             
            //dynamically add js and css into the markup
            buffer.append("<script type=\"text/javascript\">\n");

            
            // include js and css
            for (Iterator it = fragment.getLibrariesIterator(); it.hasNext(); ) 
            {
                // Add one of these for each js file
                String libraryUrl = (String) it.next();
                String libraryHref = getResourceURL(libraryUrl, wsrpRequest, env);
                // prefix the hash so the key starts with a letter
                String suffix = "s" + String.valueOf(libraryHref.hashCode()).replace('-', '_');
                // The guard writes a given library only once per page, even when several fragments
                // list it.
                buffer.append("if ( window._F_libs['").append(suffix).append("'] === undefined){\n");
                buffer.append("window._F_libs['").append(suffix).append("'] = ");
                // Rewritable URLs get the same href-assignment prefix as the controller loaders.
                if (isRewritableResource(libraryUrl, wsrpRequest, env))
                    buffer.append("new Object().href=");
                buffer.append("\"");
                EncodingUtils.javascriptencode(libraryHref, buffer);
                buffer.append("\";\n");
                buffer.append("document.write(\"<script language=\\\"javascript\\\" src=\\\"\"+window._F_libs['").append(suffix).append("']+\"");
                buffer.append("\\\"><\"+\"/script>\" );\n}\n");
            }
            buffer.append("</script>");
        }
    }

    /**
     * Writes the state of all sub-fragments, then the markup with this fragment's init scripts
     * placed just after the fragment's own declaring script, or at the end of the markup when that
     * script cannot be found.
     */
    private void addFragmentInitScripts(Fragment fragment,
            WSRPRequestHelper wsrpRequest, WSRPEnvironment env,
            StringBuffer buffer)
    {
        // injects sub-fragment activation as well as client-side setup script
        String fragmentId = fragment.getFragmentId();
        //write out the state of any sub-fragments
        buffer.append("<script type=\"text/javascript\">");
        // Each sub-fragment becomes window._F_inactiveFragments[id] = {id, …}, indexed by its
        // JavaScript-encoded id.
        Iterator it = fragment.getFragmentState().getSubFragmentStateIterator();
        for(;it.hasNext();)
        {
            PortletState.StateData stateData = (PortletState.StateData) it.next();
            String id = stateData.getId();
            if(stateData != null)
            {
                JSONObject inactiveFragment = new JSONObject();
                inactiveFragment.addMember("id", id);
                String windowState = stateData.getWindowState();
                // Window state, mode and state are added only when they are non-null.
                if(windowState != null)
                    inactiveFragment.addMember("windowState", windowState);
                String mode = stateData.getMode();
                if(mode != null)
                    inactiveFragment.addMember("mode", mode);
                String state = stateData.getState();
                if(state != null)
                    inactiveFragment.addMember("state", state);
                
                String validator = stateData.getValidator();
                // A non-empty validator becomes a nested object of the form validator: {remote:
                // …}.
                if (validator != null && validator.length() > 0) 
                {                               
                    inactiveFragment.addObjectMember("validator");                                
                    inactiveFragment.addMember("remote", stateData.getValidator());                
                    inactiveFragment.endObject(); // validator object
                }              
                buffer.append("window._F_inactiveFragments[\"");
                EncodingUtils.javascriptencode(id, buffer);                
                buffer.append("\"] = ");
                inactiveFragment.write(buffer);
                buffer.append(';');      
            }               
        }
        buffer.append("</script>");
        
        String markup = fragment.getMarkup();
        // For fragment "f1" with markup "<script>var f1=…;</script><p>x</p>", the init scripts are
        // inserted after that first closing script tag and before the paragraph. This way the
        // object declared by the markup already exists when initializeBaseFragment runs.
        int index = markup.indexOf("var " + fragmentId);
        if (index != -1)
        {
            index = markup.indexOf("</script>", index);
            if (index != -1)
            {
                index += "</script>".length();
                buffer.append(markup.substring(0, index));
                appendFragmentInitScripts(fragment, wsrpRequest, buffer, env);
                buffer.append(markup.substring(index));
                return;
            }
        }
        
        // Either no "var <id>" declaration or no closing script tag after it was found, so the
        // init scripts go after all of the markup.
        buffer.append(markup);        
        appendFragmentInitScripts(fragment, wsrpRequest, buffer, env);
    }

    private void appendFragmentInitScripts(Fragment fragment,
            WSRPRequestHelper wsrpRequest, StringBuffer buffer, WSRPEnvironment env)
    {
        String fragmentId = fragment.getFragmentId();
    
        buffer.append("<script type=\"text/javascript\">");
        //these are the WSRP specific actionUrl and rewrite prefix
        //hooks
        JSONObject baseFragmentProps = new JSONObject();
        // These are the action URL holder and the rewrite prefix the fragment uses for WSRP URLs.
        // The instance key is the portlet session id.
        baseFragmentProps.addScriptMember("WSRPActionUrlImpl", "wsrp_rewrite_actionUrlHolder");
        baseFragmentProps.addMember("WSRPRewritePrefixImpl", "wsrp_rewrite_");
        baseFragmentProps.addMember("instanceKeyImpl", wsrpRequest.getPortletSessionID());
        // The fragment's window state and mode are converted into their WSRP forms before being
        // placed into the URLs.
        String windowState = WSRPParamUtils.WSRPWindowStateFromFragment(fragment.getWindowState());
        String mode = WSRPParamUtils.WSRPModeFromFragment(fragment.getMode());        
        buffer.append("var wsrp_rewrite_actionUrlHolder= new Object();");
        // Three blocking-action URLs are built, all using the current window state: '_current'
        // with the current mode, and 'view' and 'edit' with their fixed modes.
        buffer.append("wsrp_rewrite_actionUrlHolder['_current']= (new Object().href = \"wsrp_rewrite?wsrp-urlType=blockingAction&wsrp-mode=");
        buffer.append(mode);
        buffer.append("&wsrp-windowState=");
        buffer.append(windowState);
        buffer.append("/wsrp_rewrite\");");
        buffer.append("wsrp_rewrite_actionUrlHolder['view']= (new Object().href = \"wsrp_rewrite?wsrp-urlType=blockingAction&wsrp-mode=wsrp:view&wsrp-windowState=");
        buffer.append(windowState);
        buffer.append("/wsrp_rewrite\");");
        buffer.append("wsrp_rewrite_actionUrlHolder['edit']= (new Object().href = \"wsrp_rewrite?wsrp-urlType=blockingAction&wsrp-mode=wsrp:edit&wsrp-windowState=");
        buffer.append(windowState);
        buffer.append("/wsrp_rewrite\");");
        // Calls initializeBaseFragment on the JavaScript object whose name is the fragment id.
        buffer.append(fragmentId).append(".initializeBaseFragment(");
        baseFragmentProps.write(buffer);
        buffer.append(");");
        
        // make sure any styles required for this fragment get loaded
        buffer.append(fragment.getFragmentId() + ".addEventListener(\"page.load\", new function(){");
        Iterator it = fragment.getStylesIterator();

        // Each style href becomes one _F_Resource.loadResource("LINK", …) call, with the rewrite
        // prefix added when the href is rewritable.
        while(it.hasNext())
        {
            String linkHref = (String)it.next();
            String link = getResourceURL(linkHref, wsrpRequest, env);
            buffer.append("_F_Resource.loadResource(\"LINK\",");
            if(isRewritableResource(linkHref, wsrpRequest, env))
                buffer.append("new Object().href =");
            buffer.append("\"").append(link).append("\");\n");
        }
        buffer.append("});");
        // handle transient updates of the fragment (if any)
        JSONObject transientUpdates = fragment.getTransientUpdates();
        // Only when transient updates exist, a function named <id>_transientsUpdate is written. It
        // passes the update object's array to transientUpdateList and is registered on the parent
        // for page.load, so fragment "f1" gets f1_transientsUpdate.
        if (transientUpdates != null)
        {
            buffer.append("function ").append(fragmentId).append("_transientsUpdate(){")
              .append(fragmentId).append(".transientUpdateList(");
            transientUpdates.write(buffer);
            buffer.append(".array, true);}");
            buffer.append(fragment.getParentId()).append(".addEventListener('page.load',")
                .append(fragmentId)
                .append("_transientsUpdate ,false)");
        }
        buffer.append("</script>");
    }

 
}
