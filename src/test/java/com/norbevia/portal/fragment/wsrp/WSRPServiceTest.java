/*
 * Drives the WSRP endpoints of the bus dispatcher with hand-built SOAP envelopes against a
 * temporary site. start writes a producer set "demo" whose producer.xml names a message table, a
 * registration plug-in and two producers. visits counts calls in its fragment state, and colour
 * saves a colour customisation from its edit mode. start also writes a content store with an
 * account and a portlet producer whose binding holds the routing segment, and points contentStore
 * at it before starting the server. Helpers build the envelopes and the getMarkup or
 * performBlockingInteraction bodies, post them with a SOAPAction, and pull values out of the
 * answers by regular expression. All tests share the server, its data store and the static plug-in
 * flag.
 */
package com.norbevia.portal.fragment.wsrp;

import static com.norbevia.portal.WebAppServer.body;
import static com.norbevia.portal.WebAppServer.contains;
import static com.norbevia.portal.WebAppServer.ok;
import static com.norbevia.portal.WebAppServer.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbevia.portal.WebAppServer;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.autoregistration.IAutoRegistrationPlugin;
import com.norbevia.portal.utils.EncodingUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs J22 (WSRPService) and J23 (autoregistration) through the dispatcher at /portal/bus/wsrp: a producer set "demo"
 * whose producer.xml names two producers, registered in the content manager with the routing segment of its WSDL.
 */
public class WSRPServiceTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static WebAppServer server;
    /**
     * Path of the producer set; also sent as the producerxml value and expected as the prefix of
     * the registration identifier.
     */
    private static final String SET = "/WEB-INF/fragments/producers/demo/";
    /**
     * The markup port's path, which the WSDL must announce; getMarkup, performBlockingInteraction
     * and initCookie are all posted here.
     */
    private static final String MARKUP = "/portal/bus/wsrp/fragments/markup/handle/demo";
    private static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">";
    /**
     * Expected verbatim in the WSDL and stored escaped as the producer's binding: the outer
     * segment sets /fragmentproducer, and the nested ones add /visits$path and /colour.
     */
    private static final String SEGMENT = "<r:segment xmlns:r=\"http://developer.norbevia.com/schemas/fragments/routing/1/\" name=\"demo\""
            + " set=\"/fragmentproducer\"><r:segment name=\"visits\" add=\"/visits$path\" /><r:segment name=\"colour\" add=\"/colour\" /></r:segment>";
    /**
     * Set by Plugin and never reset, so it only shows that the plug-in ran at some point during
     * the class.
     */
    static boolean pluginRan;

    /** A registration plug-in named in producer.xml. */
    public static class Plugin implements IAutoRegistrationPlugin {
        public boolean execute(ServiceLogger logger) {
            // The assignment's value is true, so execute both records the call and reports
            // success.
            return pluginRan = true;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        File site = folder.newFolder("site");
        // The plug-in is named by its class name; visits also gets extraInfo $path and a custom
        // step of 2 that overrides its default of 1.
        write(site, SET + "producer.xml", "<producer><message source=\"/demo/messages/demo.xml\"/><name resourceName=\"setName\">Demo</name>"
                + "<plugin>" + Plugin.class.getName() + "</plugin><handle>demo</handle>"
                + "<fragment><title resourceName=\"visitsTitle\">Visits</title><implementation>/visits</implementation>"
                + "<extraInfo>$path</extraInfo><handle>visits</handle><custom><param name=\"step\">2</param></custom></fragment>"
                + "<fragment><implementation>/colour</implementation><handle>colour</handle></fragment></producer>");
        // Although the message source is demo.xml, the table is written as demo_en.xml; the tests
        // expect its strings, such as "Visit counter", for the locale en.
        write(site, SET + "messages/demo_en.xml", "<stringTable><component><section><string id=\"setName\">Demo producers</string>"
                + "<string id=\"visitsTitle\">Visit counter</string></section></component></stringTable>");
        String producers = "/WEB-INF/fragments/producers/";
        // visits: a count kept in the fragment state
        write(site, producers + "visits/implementation.xml", "<implementation><info><title>Visits</title></info>"
                + "<meta><customProperties name=\"step\"><default><value>1</value></default></customProperties></meta><pipeline>"
                + "<process id=\"count\" type=\"XSLTStageProcess\"><param name=\"stylesheet\" select=\"'/visits/count.xslt'\"/><output label=\"counted\"/></process>"
                + render("counted", "<mode name=\"view\"><transforms><transform source=\"/visits/view.xslt\"/></transforms></mode>")
                + "</pipeline></implementation>");
        // As in any first call, sum() over an absent n is 0, so a call without state renders
        // "Visit 1".
        write(site, producers + "visits/count.xslt", XSL + "<xsl:template match=\"/\"><response><state><param name=\"n\">"
                + "<xsl:value-of select=\"sum(/root/state/param[@name='n']) + 1\"/></param></state></response></xsl:template></xsl:stylesheet>");
        write(site, producers + "visits/view.xslt", XSL + "<xsl:output method=\"html\"/><xsl:template match=\"/root\">"
                + "<p>Visit <xsl:value-of select=\"state/param[@name='n']\"/></p></xsl:template></xsl:stylesheet>");
        // colour: a customisation saved from its edit mode
        write(site, producers + "colour/implementation.xml", "<implementation><info><title>Colour</title><description>Your colour</description></info>"
                + "<meta><modes>edit</modes><customProperties name=\"color\"><default><value>blue</value></default></customProperties></meta><pipeline>"
                + "<process id=\"save\" type=\"XSLTStageProcess\"><param name=\"stylesheet\" select=\"'/colour/save.xslt'\"/><output label=\"saved\"/></process>"
                + render("saved", "<mode name=\"view\"><transforms><transform source=\"/colour/view.xslt\"/></transforms></mode>"
                        + "<mode name=\"edit\"><transforms><transform source=\"/colour/edit.xslt\"/></transforms></mode>")
                + "</pipeline></implementation>");
        // Only a newColor interaction produces output: a new color, a switch back to view mode and
        // a transient update shade=dark. Otherwise the response is empty and the customisation
        // stays as it was.
        write(site, producers + "colour/save.xslt", XSL + "<xsl:template match=\"/root\"><response><xsl:if test=\"interactions/param[@name='newColor']\">"
                + "<customs><param name=\"color\"><xsl:value-of select=\"interactions/param[@name='newColor']\"/></param></customs>"
                + "<fragment><newMode>view</newMode><transientUpdate name=\"shade\">dark</transientUpdate></fragment></xsl:if></response></xsl:template></xsl:stylesheet>");
        write(site, producers + "colour/view.xslt", XSL + "<xsl:output method=\"html\"/><xsl:template match=\"/root\">"
                + "<p>Colour <xsl:value-of select=\"customs/param[@name='color']\"/></p></xsl:template></xsl:stylesheet>");
        write(site, producers + "colour/edit.xslt", XSL + "<xsl:output method=\"html\"/><xsl:template match=\"/root\">"
                + "<form><input name=\"newColor\"/></form></xsl:template></xsl:stylesheet>");
        // the producer set registered in the portal: its binding holds the routing segment of the WSDL
        File store = write(folder.getRoot(), "store.xml", "<store><account name=\"Alice\" storeID=\"a1\" passport=\"alice-pp\"/>"
                + "<portal><portletProducer name=\"Demo\" storeID=\"pp1\"><property name=\"binding\">" + escape(SEGMENT) + "</property><property name=\"registration\"/>"
                + "<portlet name=\"Visits\" storeID=\"pt1\" handle=\"visits\"/></portletProducer></portal></store>");
        // Must be set before the server is built.
        System.setProperty("contentStore", store.getPath());
        server = new WebAppServer(site);
    }

    /** The render stage (its modes and transforms) and the fragment XML stage that ends each pipeline. */
    private static String render(String input, String modes) {
        // Both pipelines end the same way: input names the label of the stage before render, and
        // fragmentXML is the final output.
        return "<process id=\"render\" type=\"DefaultRenderProcess\"><input name=\"render.config\"><config>" + modes + "</config></input>"
                + "<input label=\"" + input + "\"/><output label=\"rendered\"/></process>"
                + "<process id=\"out\" type=\"FragmentXMLProcess\"><input label=\"rendered\"/><output label=\"fragmentXML\"/></process>";
    }

    private static String escape(String xml) {
        // Ampersands are replaced first; doing them later would turn the &lt; just produced into
        // &amp;lt;.
        return xml.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        System.clearProperty("contentStore");
    }

    private static String envelope(String header, String body) {
        // The wsrp prefix is declared on the envelope, so both the header and the operation body
        // can use it.
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:wsrp=\"urn:oasis:names:tc:wsrp:v1:types\">"
                + "<soapenv:Header>" + header + "</soapenv:Header><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    /** A getMarkup or performBlockingInteraction request of a consumer; markup goes into markupParams. */
    private static String operation(String op, String portlet, String session, String state, String mode, String markup, String form) {
        // Registration handle 42 and instance key k1 are fixed; k1 comes back in the container id
        // k1content and ends the bridge id in j22HttpPaths. Session, state and form parts are left
        // out when null.
        return envelope("", "<wsrp:" + op + "><wsrp:registrationContext><wsrp:registrationHandle>42</wsrp:registrationHandle></wsrp:registrationContext>"
                + "<wsrp:portletContext><wsrp:portletHandle>" + portlet + "</wsrp:portletHandle>"
                + (state != null ? "<wsrp:portletState>" + state + "</wsrp:portletState>" : "") + "</wsrp:portletContext>"
                + "<wsrp:runtimeContext><wsrp:userAuthentication>wsrp:none</wsrp:userAuthentication><wsrp:portletInstanceKey>k1</wsrp:portletInstanceKey>"
                + (session != null ? "<wsrp:sessionID>" + session + "</wsrp:sessionID>" : "") + "</wsrp:runtimeContext>"
                + "<wsrp:userContext><wsrp:userContextKey>u1</wsrp:userContextKey></wsrp:userContext>"
                + "<wsrp:markupParams><wsrp:secureClientCommunication>false</wsrp:secureClientCommunication><wsrp:locales>en</wsrp:locales>"
                + "<wsrp:mimeTypes>text/html</wsrp:mimeTypes><wsrp:mode>wsrp:" + mode + "</wsrp:mode><wsrp:windowState>wsrp:normal</wsrp:windowState>"
                + "<wsrp:clientData><wsrp:userAgent>Mozilla/5.0</wsrp:userAgent></wsrp:clientData>" + markup + "</wsrp:markupParams>"
                + (form != null ? "<wsrp:interactionParams><wsrp:portletStateChange>readWrite</wsrp:portletStateChange>" + form + "</wsrp:interactionParams>" : "")
                + "</wsrp:" + op + ">");
    }

    private static String getMarkup(String portlet, String session, String state, String mode) throws Exception {
        // A plain getMarkup, with no extra markup parameters and no interaction part.
        return soap(MARKUP, "getMarkup", operation("getMarkup", portlet, session, state, mode, "", null));
    }

    private static String soap(String path, String op, String envelope) throws Exception {
        // The SOAPAction is the WSRP v1 prefix plus the operation, e.g.
        // urn:oasis:names:tc:wsrp:v1:getMarkup.
        return ok(server.soap(path, "urn:oasis:names:tc:wsrp:v1:" + op, envelope), "text/xml");
    }

    private static String value(String xml, String element) {
        Matcher m = Pattern.compile("<" + element + ">(.*?)</" + element + ">", Pattern.DOTALL).matcher(xml);
        // Returns null instead of failing when the element is absent, so callers that decode the
        // value depend on it being there.
        return m.find() ? m.group(1) : null;
    }

    /** The path of the named port's address in the WSDL. */
    private static String port(String wsdl, String name) {
        // Finds the port by its name, then the first location attribute after it; 10 is the length
        // of location=" up to and including the quote.
        String address = wsdl.substring(wsdl.indexOf("name=\"" + name + "\""));
        address = address.substring(address.indexOf("location=\"") + 10);
        // Cuts off server.root so that only the path remains, which soap takes.
        return address.substring(server.root.length(), address.indexOf('"'));
    }

    @Test
    public void j23Autoregistration() throws Exception {
        // producerxml names the set whose producer.xml the WSDL is built from.
        String wsdl = ok(server.get("/portal/bus/wsrp/fragments/wsdl?producerxml=" + SET), "text/xml");
        contains(wsdl, "targetNamespace=\"urn:oasis:names:tc:wsrp:v1:wsdl\"", "<wsdl:service name=\"WSRPService\">", SEGMENT,
                "name=\"WSRPBaseService\"><soap:address location=\"" + server.root + MARKUP + "\"",
                "WSRPServiceDescriptionService", "WSRPRegistrationService", "WSRPPortletManagementService");
        // The description port's path is read from the WSDL rather than written into the test.
        String description = soap(port(wsdl, "WSRPServiceDescriptionService"), "getServiceDescription",
                envelope("", "<wsrp:getServiceDescription/>"));
        // The description must show registration as required, titles resolved from the message
        // table, the edit mode, and a per-user init cookie.
        contains(description, "<wsrp:getServiceDescriptionResponse>", "<wsrp:requiresRegistration>true",
                "<wsrp:portletHandle>visits#noedit:", "<wsrp:modes>wsrp:edit</wsrp:modes>",
                "<wsrp:title xml:lang=\"en\" resourceName=\"visitsTitle\"><wsrp:value>Visit counter</wsrp:value>",
                "<wsrp:portletHandle>colour</wsrp:portletHandle>", "<wsrp:value>Your colour</wsrp:value>",
                "<wsrp:requiresInitCookie>perUser", "<wsrp:values xml:lang=\"en\"><wsrp:value>Visit counter</wsrp:value>");
        // A register call with a consumer agent and one registration property, team=blue.
        String registered = soap(port(wsdl, "WSRPRegistrationService"), "register", envelope("", "<wsrp:register>"
                + "<wsrp:consumerName>portal</wsrp:consumerName><wsrp:consumerAgent>WebSphere Portal.6.0</wsrp:consumerAgent>"
                + "<wsrp:methodGetSupported>false</wsrp:methodGetSupported><wsrp:registrationProperties name=\"team\">"
                + "<wsrp:stringValue>blue</wsrp:stringValue></wsrp:registrationProperties></wsrp:register>"));
        contains(registered, "<wsrp:registerResponse><wsrp:registrationHandle>", "<cpsext:identifier>" + SET + ":");
        // The registration state decodes to parameters: the consumer agent reduced to a short
        // lower-case name, then team.
        assertEquals("<param name=\"consumerAgent\">websphere</param><param name=\"team\">blue</param>",
                new String(EncodingUtils.base64decode(value(registered, "wsrp:registrationState"), true), StandardCharsets.UTF_8));
        // By the time registration has answered, the plug-in named in producer.xml must have run.
        assertTrue(pluginRan);
    }

    @Test
    public void j22GetMarkup() throws Exception {
        // With no session and no state the count starts at 1, and the answer carries a new session
        // id.
        String first = getMarkup("visits#noedit", null, null, "view");
        contains(first, "<wsrp:markupContext><wsrp:useCachedMarkup>false", "<wsrp:requiresUrlRewriting>true", "<wsrp:expires>-1",
                "&lt;p&gt;Visit 1&lt;/p&gt;", "wsrp_rewrite?wsrp-urlType=blockingAction");
        String session = value(first, "wsrp:sessionID");
        // the state the first rendering left in the data store is the next one's
        String second = getMarkup("visits#noedit", session, null, "view");
        // The same session id comes back, and the count has gone on to 2.
        contains(second, "&lt;p&gt;Visit 2&lt;/p&gt;", "<wsrp:sessionID>" + session + "</wsrp:sessionID>");
        // a fragment server as consumer: the markup in its container
        contains(soap(MARKUP, "getMarkup", operation("getMarkup", "visits#noedit", null, null, "view", "<wsrp:extensions>"
                + "<cps:portalContext xmlns:cps=\"http://developer.norbevia.com/schemas/cps/asm/objects/1/\"><cps:portalAgent>norbeviaFragmentServer"
                + "</cps:portalAgent></cps:portalContext></wsrp:extensions>", null)), "&lt;div id=\"k1content\" class=\"portlet-font\"&gt;&lt;script");
        // visits has no edit mode of its own: the generic editor shows its custom properties
        contains(getMarkup("visits#noedit", null, null, "edit"), "&lt;input name=\"step\" value=\"1\"&gt;");
        // the harmless mistake: a session id that isn't one
        contains(getMarkup("visits#noedit", "not-a-session", null, "view"), "<faultcode>wsrp:OperationFailed</faultcode>",
                "<detail><error><message>A request parameter is not valid.</message>");
    }

    @Test
    public void j22PerformBlockingInteraction() throws Exception {
        // Edit mode renders colour's own form with the newColor input.
        contains(getMarkup("colour", null, null, "edit"), "&lt;input name=\"newColor\"");
        // Posting newColor=red runs save.xslt through a blocking interaction.
        String update = soap(MARKUP, "performBlockingInteraction", operation("performBlockingInteraction", "colour", null, null, "edit", "",
                "<wsrp:formParameters name=\"newColor\"><wsrp:value>red</wsrp:value></wsrp:formParameters>"));
        // The answer must switch back to view mode and already render the new colour.
        contains(update, "<wsrp:performBlockingInteractionResponse><wsrp:updateResponse><wsrp:sessionContext>",
                "<wsrp:portletContext><wsrp:portletHandle>colour</wsrp:portletHandle><wsrp:portletState>",
                "<wsrp:newMode>wsrp:view</wsrp:newMode>", "&lt;p&gt;Colour red&lt;/p&gt;");
        // the transient update that save.xslt answers goes to the page's script
        contains(update, "{ name: \"shade\", value: \"dark\" }");
        String state = value(update, "wsrp:portletState");
        // The portlet state is the base64 of "color=red"; the test keeps it to send back as a
        // consumer would.
        assertEquals("color=red", new String(EncodingUtils.base64decode(state, true), StandardCharsets.UTF_8));
        // the consumer keeps the portlet state and sends it with the next request
        contains(getMarkup("colour", null, state, "view"), "&lt;p&gt;Colour red&lt;/p&gt;");
        // Without the state, the same portlet renders the default blue.
        contains(getMarkup("colour", null, null, "view"), "&lt;p&gt;Colour blue&lt;/p&gt;");
    }

    @Test
    public void j22InitCookie() throws Exception {
        // initCookie carries only the registration context.
        String op = "<wsrp:initCookie><wsrp:registrationContext><wsrp:registrationHandle>42</wsrp:registrationHandle></wsrp:registrationContext></wsrp:initCookie>";
        // The header's passport id is the one given to the account in the content store.
        String header = "<bus:biBusHeader xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\"><CAM><CAMPassport><id>alice-pp</id></CAMPassport></CAM></bus:biBusHeader>";
        contains(soap(MARKUP, "initCookie", envelope(header, op)), "<wsrp:initCookieResponse>");
        // no passport the content manager knows
        contains(soap(MARKUP, "initCookie", envelope("", op)), "<faultcode>wsrp:InvalidCookie</faultcode>", "<detail><wsrp:InvalidCookie");
    }

    @Test
    public void j22HttpPaths() throws Exception {
        String resource = "/portal/bus/wsrp/fragments/resource";
        // The url value is the redirect target; team is appended to it and frag-id is not, as the
        // expected Location shows.
        HttpURLConnection c = server.get(resource + "/redirect?url=http%3A%2F%2Flocalhost%3A8080%2Fbus%2Fa&team=blue&frag-id=x");
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        assertEquals("http://localhost:8080/bus/a?team=blue", c.getHeaderField("Location"));
        // a url off the gateway (cclcfg.properties) is not followed
        c = server.get(resource + "/redirect?url=http%3A%2F%2Fexample.com%2Fa&team=blue");
        c.setInstanceFollowRedirects(false);
        // No Location header is given at all for this url.
        assertNull(c.getHeaderField("Location"));
        // the page's Ajax request for the portlet (here through the content manager's producer): its state goes to the data
        // store, where the consumer's next getMarkup of that portlet instance finds it
        String session = "0123456789ABCDEF0123456789ABCDEF", id = "parent_id_4462494718858036181k1";
        contains(ok(server.get(resource + "/cmprovider/pp1/pt1?frag-id=" + id + "&bridge-fid=" + session), "text/xml"),
                "<id>" + id + "</id>", "Visit 1", "<state>");
        contains(getMarkup("visits#noedit", session, null, "view"), "Visit 2");
        // bridge-destroy removes that portlet's stored state and reports a count of 1, so the next
        // getMarkup starts again at 1.
        assertEquals("<count>1</count>", body(server.get(resource + "?bridge-destroy=" + id + "&bridge-fid=" + session)));
        contains(getMarkup("visits#noedit", session, null, "view"), "Visit 1");
        // application transients for every portlet of the user
        assertEquals(200, server.get(resource + "?bridge-appTransients=team%3Dred&bridge-fid=" + session).getResponseCode());
        contains(getMarkup("visits#noedit", session, null, "view"), "fragment.prototype.transientGlobal={ team: \"red\" }");
    }
}
