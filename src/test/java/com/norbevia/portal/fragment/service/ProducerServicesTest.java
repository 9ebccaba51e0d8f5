/*
 * Starts the web app once with producers, their stylesheets and data files, a default routing
 * table and a content store file, all written to a temporary folder. The tests then drive the
 * fragment service, the internal route and the content-manager routes under /portal/bus over HTTP.
 * The hello producer keeps a visit count in state, a color custom and a region transient through
 * an XSLT stage and an HTML render stage. Because of that, the same rendered line shows what each
 * request changed. j18 saves a customisation into the store file, reads the file back and resets
 * it.
 */
package com.norbevia.portal.fragment.service;

import static com.norbevia.portal.WebAppServer.body;
import static com.norbevia.portal.WebAppServer.contains;
import static com.norbevia.portal.WebAppServer.ok;
import static com.norbevia.portal.WebAppServer.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.norbevia.portal.WebAppServer;
import com.norbevia.portal.utils.EncodingUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs J16 (FragmentService), J17 (InternalFragmentService) and J18 (content-manager providers) through the
 * dispatcher at /portal/bus, with producers and a content store made in a temporary folder.
 */
public class ProducerServicesTest {
    /**
     * A class rule, so the folder exists before start and is removed after stop.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static WebAppServer server;
    /**
     * Kept so j18 can read the store file's text after a save and after a reset.
     */
    private static File store;

    /**
     * Read, write, execute and traverse, given to the portlet, the pagelet and the portlet
     * instance in the store.
     */
    private static final String PERMISSIONS = "<property name=\"permissions\"><item>read</item><item>write</item><item>execute</item><item>traverse</item></property>";
    /**
     * The opening of each XSLT 1.0 stylesheet below; each string adds its templates and the
     * closing tag.
     */
    private static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">";

    @BeforeClass
    public static void start() throws Exception {
        File site = folder.newFolder("site");
        // One folder per producer with an implementation.xml. In hello, each stage reads the label
        // the stage before it outputs: upgraded, legacy, counted, rendered, then fragmentXML. The
        // render stage also takes words.xml as its words input.
        String producers = "WEB-INF/fragments/producers/";
        // an XSLT render stage, a custom and a transient property, state kept by a logic stage
        write(site, producers + "hello/implementation.xml", "<implementation><info><title>Hello</title></info>"
                + "<meta><customProperties name=\"color\"><default><value>blue</value></default></customProperties>"
                + "<transientProperties name=\"region\"/></meta><pipeline>"
                + "<process id=\"upgrade\" type=\"DefaultContextUpgrade\"><output label=\"upgraded\"/></process>"
                + "<process id=\"legacy\" type=\"BackwardCompatibiltySupport\"><input label=\"upgraded\"/><output label=\"legacy\"/></process>"
                + "<process id=\"count\" type=\"XSLTStageProcess\"><param name=\"stylesheet\" select=\"'/hello/count.xslt'\"/>"
                + "<input label=\"legacy\"/><output label=\"counted\"/></process>"
                + "<process id=\"render\" type=\"DefaultRenderProcess\"><input name=\"render.config\"><config><mode name=\"view\">"
                + "<transforms><transform source=\"/hello/view.xslt\"/></transforms></mode></config></input><input name=\"words\" label=\"/hello/words.xml\"/>"
                + "<input label=\"counted\"/><output label=\"rendered\"/></process>"
                + "<process id=\"out\" type=\"FragmentXMLProcess\"><input label=\"rendered\"/><output label=\"fragmentXML\"/></process>"
                + "</pipeline></implementation>");
        // sum over a missing visits param is 0, so a first request gives visit 1, and a request
        // sending that state back gives 2. When formaction is save, the stage also sets the color
        // custom from p_color.
        write(site, producers + "hello/count.xslt", XSL + "<xsl:template match=\"/\"><response><state><param name=\"visits\">"
                + "<xsl:value-of select=\"sum(/root/state/param[@name='visits']) + 1\"/></param></state>"
                + "<xsl:if test=\"/root/interactions/param[@name='formaction'] = 'save'\"><customs><param name=\"color\">"
                + "<xsl:value-of select=\"/root/interactions/param[@name='p_color']\"/></param></customs></xsl:if></response></xsl:template></xsl:stylesheet>");
        // Builds one line from the words input, the color custom, the region transient, visits,
        // the msg interaction and viewerFragmentHeight, e.g. "Hello in blue from north, visit 1:
        // hi (300)".
        write(site, producers + "hello/view.xslt", XSL + "<xsl:output method=\"html\"/><xsl:template match=\"/root\">"
                + "<p class=\"hello\"><xsl:value-of select=\"input[@name='words']/words/greeting\"/> in <xsl:value-of select=\"customs/param[@name='color']\"/> from <xsl:value-of select=\"transients/param[@name='region']\"/>,"
                + " visit <xsl:value-of select=\"state/param[@name='visits']\"/>: <xsl:value-of select=\"interactions/param[@name='msg']\"/>"
                + " (<xsl:value-of select=\"customs/param[@name='viewerFragmentHeight']\"/>)</p></xsl:template></xsl:stylesheet>");
        // Read through the render stage's words input, giving the greeting Hello.
        write(site, producers + "hello/words.xml", "<words><greeting>Hello</greeting></words>");
        // an XTS stage fed by a configuration stage, after a passport check and a static fragment file
        write(site, producers + "tiles/implementation.xml", "<implementation><pipeline>"
                + "<process id=\"check\" type=\"ExpiredPassportCheck\"><output label=\"checked\"/></process>"
                + "<process id=\"static\" type=\"StaticFragmentReader\"><input label=\"checked\"/><output label=\"read\"/></process>"
                + "<process id=\"config\" type=\"RequestConfigurationProcess\"><input name=\"included-config\"><config>"
                + "<param name=\"productLocales\"/><param name=\"webContent\"/></config></input><output name=\"configurationResponse\" label=\"config\"/></process>"
                + "<process id=\"wrap\" type=\"SimpleXMLProcess\"><input label=\"config\"/><input label=\"read\"/><output name=\"init\" label=\"wrapped\"/></process>"
                + "<process id=\"tiles\" type=\"XTSProcess\"><param name=\"m\" select=\"'tiles.xts'\"/><input name=\"init\" label=\"wrapped\"/><output name=\"root\" label=\"tiled\"/></process>"
                + "<process id=\"render\" type=\"DefaultRenderProcess\"><input name=\"render.config\"><config><mode name=\"view\">"
                + "<transforms><transform source=\"/tiles/view.xslt\"/></transforms></mode></config></input><input name=\"tiled\" label=\"tiled\"/><output label=\"rendered\"/></process>"
                + "<process id=\"out\" type=\"FragmentXMLProcess\"><input label=\"rendered\"/><output label=\"fragmentXML\"/></process>"
                + "</pipeline><info><title>Tiles</title></info></implementation>");
        // what the XTS stage answered for the request, rendered
        write(site, producers + "tiles/view.xslt", XSL + "<xsl:output method=\"html\"/><xsl:template match=\"/root\">"
                + "<p>Tiles for <xsl:value-of select=\"input[@name='tiled']/root/interactions/param[@name='size']\"/></p></xsl:template></xsl:stylesheet>");
        // A static fragment file at the producers root; the tiles debug dump must show its text,
        // "a static card".
        write(site, producers + "card.xml", "<fragment><markup><markupString>a static card</markupString></markup></fragment>");
        // a stage that fails, and its error output
        write(site, producers + "broken/implementation.xml", "<implementation><pipeline>"
                + "<process id=\"fail\" type=\"XSLTProcess\"><param name=\"stylesheet\" select=\"'/broken/fail.xslt'\"/>"
                + "<error label=\"failed\"/><output label=\"fragmentXML\"/></process>"
                + "<process id=\"report\" type=\"XSLTProcess\"><param name=\"stylesheet\" select=\"'/broken/report.xslt'\"/><output label=\"failed\"/></process>"
                + "</pipeline></implementation>");
        // Ends the transform with the message "no data", so the fail stage errors; its error label
        // failed is what the report stage outputs.
        write(site, producers + "broken/fail.xslt", XSL + "<xsl:template match=\"/\"><xsl:message terminate=\"yes\">no data</xsl:message></xsl:template></xsl:stylesheet>");
        // The test expects code fail, the failing stage's id, and a message starting "Sorry: ".
        write(site, producers + "broken/report.xslt", XSL + "<xsl:template match=\"/\"><fragment><error><code><xsl:value-of select=\"/root/error/origin\"/></code>"
                + "<message>Sorry: <xsl:value-of select=\"/root/error/code\"/></message></error></fragment></xsl:template></xsl:stylesheet>");
        // a title whose message id is not in the message file
        write(site, producers + "titled/implementation.xml", "<implementation><message source=\"/titled/msgs.xml\"/>"
                + "<info><title resourceName=\"nope\">Some title</title></info><pipeline>"
                + "<process id=\"out\" type=\"FragmentXMLProcess\"><output label=\"fragmentXML\"/></process></pipeline></implementation>");
        // The English table has only the id other, so the title's resourceName nope is not found
        // and the test expects the literal title, attribute kept.
        write(site, producers + "titled/msgs_en.xml", "<stringTable><component><section><string id=\"other\">Other</string></section></component></stringTable>");
        // local goes to the internal fragments; pagelet and cm both go to the cmProvider pipeline,
        // pagelet adding target=page.
        write(site, "WEB-INF/fragments/applications/default/routing.xml", "<routingTable><segment name=\"local\" set=\"internal://fragments$path\"/>"
                + "<segment name=\"pagelet\" set=\"pipeline://cmProvider$path?target=page\"/><segment name=\"cm\" set=\"pipeline://cmProvider$path\"/></routingTable>");
        // The binding and the page layout are XML held escaped in attributes. The instance hello1
        // (storeID pi1) is of portlet p1, whose handle is hello; the paths /cmprovider/prod1/p1/p1
        // and /cmprovider/prod1/p1/pi1 checked below are built from these storeIDs.
        store = write(folder.getRoot(), "store.xml", "<store><directory storeID=\"d1\"><namespace name=\"Local\" storeID=\"n1\">"
                + "<account name=\"Alice\" storeID=\"a1\" passport=\"alice-pp\"/></namespace></directory><portal storeID=\"p0\">"
                + "<portletProducer name=\"Local\" storeID=\"prod1\" registration=\"\" binding=\"&lt;segment name='fragmentproducer' set='internal://fragments$path'/&gt;\">"
                + "<portlet name=\"Hello\" storeID=\"p1\" handle=\"hello\">" + PERMISSIONS + "</portlet></portletProducer>"
                + "<pagelet name=\"Home\" storeID=\"pg1\" layout=\"&lt;layout version='2.0'&gt;&lt;row&gt;&lt;column&gt;&lt;fragment refid='hello1'/&gt;"
                + "&lt;/column&gt;&lt;/row&gt;&lt;/layout&gt;\">" + PERMISSIONS + "<portletInstance name=\"hello1\" storeID=\"pi1\" portlet=\"p1\">" + PERMISSIONS
                + "</portletInstance></pagelet></portal></store>");
        System.setProperty("contentStore", store.getPath());
        // The site folder is laid over src/main/webapp, and the contentStore property is already
        // set.
        server = new WebAppServer(site);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        System.clearProperty("contentStore");
    }

    @Test
    public void j16FragmentService() throws Exception {
        // A display_height param of 300, base64 encoded and then URL encoded, sent as the legacy
        // portlet context; it must render as viewerFragmentHeight (300).
        String legacy = URLEncoder.encode(EncodingUtils.base64encode("<param name=\"display_height\">300</param>".getBytes(StandardCharsets.UTF_8), true), "UTF-8");
        // The first visit gets region and msg as request parameters; color falls back to the
        // default blue.
        String first = ok(server.get("/portal/bus/fragments/hello?region=north&msg=hi&wsrp_portlet_context=" + legacy), "text/xml");
        contains(first, "<title>Hello</title>", "Hello in blue from north, visit 1: hi (300)", "<state>");
        // The first answer's state goes back as frag-state, which makes this visit 2.
        String state = URLEncoder.encode(value(first, "state"), "UTF-8");
        // color=red overrides the custom, and sessionTransient with transientValue sets region to
        // south; no msg is sent, so the text after "visit 2: " is empty.
        String second = ok(server.get("/portal/bus/fragments/hello?color=red&frag-state=" + state + "&sessionTransient=region&transientValue=south"), "text/xml");
        contains(second, "Hello in red from south, visit 2: ", "<transientUpdate");
        // meta-only must return meta and info, including the custom property, but no markup.
        String meta = ok(server.get("/portal/bus/fragments/hello?frag-directive=meta-only"), "text/xml");
        contains(meta, "<customProperties name=\"color\"", "<title>Hello</title>");
        assertFalse(meta, meta.contains("<markup>"));
        // the generic editor shows the custom properties of another producer, asked for over the bus
        contains(ok(server.get("/portal/bus/fragments/editor?frag-target=/hello&frag-application=fragments"), "text/xml"),
                "<title>Hello</title>", "&lt;input name=\"color\" value=\"blue\">");
        // frag-debug is taken from requests to localhost only
        String tiles = ok(server.soap("/portal/bus/fragments/tiles/card", null, "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<SOAP-ENV:Header><bus:biBusHeader xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\"><CAM><CAMPassport><id>alice-pp</id></CAMPassport></CAM>"
                + "<bus:hdrSession><bus:formFieldVars><item><name>frag-debug</name><value>pipeline</value></item></bus:formFieldVars><bus:environmentVars>"
                + "<item><name>SERVER_NAME</name><value>localhost</value></item></bus:environmentVars></bus:hdrSession></bus:biBusHeader></SOAP-ENV:Header>"
                + "<SOAP-ENV:Body/></SOAP-ENV:Envelope>"), "multipart/related");
        // frag-debug=pipeline is sent with SERVER_NAME localhost. The dump must list the execution
        // order, the XTS input, the configuration stage's productLocales param and the static
        // card.
        contains(tiles, "<executionOrder>", "xts_input", "<param name=\"productLocales\">", "a static card");
        // With the passport cookie, the size=big interaction reaches the XTS answer and is
        // rendered as "Tiles for big".
        contains(ok(server.get("/portal/bus/fragments/tiles/card?size=big", "Cookie", "cam_passport=alice-pp"), "text/xml"),
                "<title>Tiles</title>", "Tiles for big");
        // The same request without a passport cookie must fail with 500.
        assertEquals(500, server.get("/portal/bus/fragments/tiles/card").getResponseCode()); // no passport
        // The broken pipeline still answers 200 with the report stage's error fragment.
        contains(ok(server.get("/portal/bus/fragments/broken"), "text/xml"), "<code>fail</code>", "<message>Sorry: ");
        contains(ok(server.get("/portal/bus/fragments/titled"), "text/xml"), "resourceName=\"nope\">Some title</title>");
        HttpURLConnection c = server.get("/portal/bus/fragments/nothere");
        assertEquals(500, c.getResponseCode());
        // An unknown producer path answers 500 with the path named in the body.
        contains(body(c), "could not find implementation for path '/nothere'");
    }

    @Test
    public void j17InternalFragmentService() throws Exception {
        // internal://fragments$path in the application's routing.xml
        contains(ok(server.get("/portal/bus/dashboard/local/hello?frag-id=f1&region=east"), "text/xml"), "<id>f1</id>", "Hello in blue from east, visit 1");
        // Without frag-id the same route answers HTML.
        contains(ok(server.get("/portal/bus/dashboard/local/hello"), "text/html"), "<title>Hello</title>", "<p class=\"hello\">Hello in blue");
        // A missing document on the internal route gives a not-found error fragment while the
        // status stays 200.
        contains(ok(server.get("/portal/bus/dashboard/local/nothere?frag-id=f2"), "text/xml"), "<message>The requested document was not found.</message>");
        // a path that holds a '$' is passed on as it is
        contains(ok(server.get("/portal/bus/dashboard/local/hello/price$1?frag-id=f2"), "text/xml"), "<id>f2</id>", "Hello in blue");
    }

    @Test
    public void j18ContentManagerProviders() throws Exception {
        // cm/p1 runs portlet p1 through producer prod1, and the answer must show the provider's
        // path.
        contains(ok(server.get("/portal/bus/dashboard/cm/p1?frag-id=f1"), "text/xml"), "path: \"/cmprovider/prod1/p1/p1\"", "Hello in blue");
        String page = "/portal/bus/dashboard/pagelet/pg1?frag-id=pg";
        // The pagelet renders its one instance, pi1, of portlet p1.
        contains(ok(server.get(page), "text/xml"), "<title>Home</title>", "path: \"/cmprovider/prod1/p1/pi1\"", "Hello in blue");
        // the producer's edit form saves a customisation; it is written to the content store and read back
        String save = "/portal/bus/dashboard/cmprovider/prod1/p1/pi1?frag-id=f2&formaction=save&p_color=green&frag-authToken=";
        // The session s1 was never handed this token, so the save answers an error fragment.
        contains(ok(server.get(save + "forged", "Cookie", "usersessionid=s1"), "text/xml"), "<error>");
        // The refused save left the color blue.
        contains(ok(server.get(page), "text/xml"), "Hello in blue");
        // the token that the dispatcher hands the browser of the user session
        String token = URLEncoder.encode(server.get(page, "Cookie", "usersessionid=s1").getHeaderField("frag-authToken"), "UTF-8");
        // The token is the frag-authToken header of a page answer for session s1, URL encoded;
        // with it, the save goes through.
        String saved = ok(server.get(save + token, "Cookie", "usersessionid=s1"), "text/xml");
        // The saved color shows at once, and the answer carries a customUpdate.
        contains(saved, "Hello in green", "<customUpdate>");
        // The store file now holds a portlet context for the instance, marked hello#pi1.
        contains(new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8), "wsrp:portletContext", "hello#pi1");
        // A fresh page request reads the saved green back from the store.
        contains(ok(server.get(page), "text/xml"), "Hello in green");
        // The customUpdate text, passed as frag-custom on the local route, gives green without the
        // store.
        String custom = URLEncoder.encode(value(saved, "customUpdate"), "UTF-8");
        contains(ok(server.get("/portal/bus/dashboard/local/hello?frag-id=f3&frag-custom=" + custom), "text/xml"), "Hello in green");
        // frag-action=reset with the same token and session drops the customisation.
        ok(server.get("/portal/bus/dashboard/cmprovider/prod1/p1/pi1?frag-id=f2&frag-action=reset&frag-authToken=" + token, "Cookie", "usersessionid=s1"), "text/xml");
        contains(ok(server.get(page), "text/xml"), "Hello in blue");
        // After the reset the instance's context attribute is empty in the store file.
        contains(new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8), "storeID=\"pi1\" portlet=\"p1\" context=\"\"");
    }

    /**
     * Returns the text of the first element of that name, or null. The match is non-greedy and
     * spans lines, so a nested element of the same name would end it early.
     */
    private static String value(String xml, String element) {
        Matcher m = Pattern.compile("<" + element + ">(.*?)</" + element + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }
}
