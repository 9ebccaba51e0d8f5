/*
 * Runs the dashboard service over the bus with parameter validation on, against a temporary site
 * holding one producer, swatch. Its meta declares color with default blue and size as an int, and
 * its pipeline counts visits in the fragment state, renders the colour and count, and ends in
 * fragment XML. start writes the site, points the contentStore system property at an empty store,
 * builds a ResourceLoader over src/main/webapp, switches the shared ValidationManager singleton on
 * and only then starts the server. stop undoes all three. Because the singleton is shared, a test
 * that turns validation off restores it in a finally block.
 */
package com.norbevia.portal.fragment.validation;

import static com.norbevia.portal.WebAppServer.contains;
import static com.norbevia.portal.WebAppServer.ok;
import static com.norbevia.portal.WebAppServer.write;
import static org.junit.Assert.assertTrue;

import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoEngineContext;
import com.norbevia.portal.WebAppServer;
import com.norbevia.portal.fragment.ResourceLoader;
import com.norbevia.portal.fragment.ResourceLoaderImpl;

import java.io.File;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job J24: DashboardService over the bus with validation on, for a producer whose meta declares two custom
 * properties. pf.properties ships with validation off, so this class switches the shared ValidationManager on
 * for its own run (as enable.validation=true would) and off again afterwards.
 */
public class ValidationTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static WebAppServer server;
    /**
     * Kept so stop and the tests can initialise ValidationManager again with the same loader.
     */
    private static ResourceLoader loader;

    private static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">";
    /**
     * The message expected in the fragment XML whenever validation rejects a parameter or a signed
     * value.
     */
    private static final String REFUSED = "<message>A request parameter is not valid.</message>";

    @BeforeClass
    public static void start() throws Exception {
        File site = folder.newFolder("site");
        // color has a default and no datatype, while size has a datatype and no default; the tests
        // use both kinds.
        write(site, "WEB-INF/fragments/producers/swatch/implementation.xml", "<implementation><info><title>Swatch</title></info>"
                + "<meta><customProperties name=\"color\"><default><value>blue</value></default></customProperties>"
                + "<customProperties name=\"size\"><datatype>int</datatype></customProperties></meta><pipeline>"
                + "<process id=\"count\" type=\"XSLTStageProcess\"><param name=\"stylesheet\" select=\"'/swatch/count.xslt'\"/><output label=\"counted\"/></process>"
                + "<process id=\"render\" type=\"DefaultRenderProcess\"><input name=\"render.config\"><config><mode name=\"view\">"
                + "<transforms><transform source=\"/swatch/view.xslt\"/></transforms></mode></config></input>"
                + "<input label=\"counted\"/><output label=\"rendered\"/></process>"
                + "<process id=\"out\" type=\"FragmentXMLProcess\"><input label=\"rendered\"/><output label=\"fragmentXML\"/></process>"
                + "</pipeline></implementation>");
        // sum() over an absent visits parameter is 0, so a request without state shows visit 1,
        // and one that sends that state back shows 2.
        write(site, "WEB-INF/fragments/producers/swatch/count.xslt", XSL + "<xsl:template match=\"/\"><response><state><param name=\"visits\">"
                + "<xsl:value-of select=\"sum(/root/state/param[@name='visits']) + 1\"/></param></state></response></xsl:template></xsl:stylesheet>");
        write(site, "WEB-INF/fragments/producers/swatch/view.xslt", XSL + "<xsl:output method=\"html\"/><xsl:template match=\"/root\">"
                + "<p>In <xsl:value-of select=\"customs/param[@name='color']\"/>, visit <xsl:value-of select=\"state/param[@name='visits']\"/></p>"
                + "</xsl:template></xsl:stylesheet>");
        // The segment maps "local" onto the internal fragments path, so /local/swatch in get
        // reaches this producer.
        write(site, "WEB-INF/fragments/applications/default/routing.xml", "<routingTable><segment name=\"local\" set=\"internal://fragments$path\"/></routingTable>");
        // write returns the file it created; its path goes into contentStore before the server
        // starts.
        System.setProperty("contentStore", write(folder.getRoot(), "store.xml", "<store/>").getPath());
        ContextHandler files = new ContextHandler();
        // A relative resource base, resolved against the working directory, so the class must be
        // run from the project root.
        files.setResourceBase("src/main/webapp");
        loader = new ResourceLoaderImpl(new PogoEngine(new PogoEngineContext(files.getServletContext())), "/WEB-INF/fragments", "default");
        // Validation is switched on before the server exists, so no request is ever served with it
        // off unless a test asks for that.
        ValidationManager.getInstance().initialize(true, null, loader);
        server = new WebAppServer(site);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        // Switches validation back off to the shipped setting, so later test classes in the same
        // JVM don't inherit it.
        ValidationManager.getInstance().initialize(false, null, loader);
        System.clearProperty("contentStore");
    }

    @Test
    public void j24DeclaredValuesPassAndStateComesBackSigned() throws Exception {
        String xml = get("frag-id=f1&color=red&size=3");
        contains(xml, "In red, visit 1", "<validator><remote>");
        // The state must be a value, a tilde and a signature of word characters and hyphens, for
        // instance "x~ab-1".
        assertTrue(xml, value(xml, "state").matches(".+~[\\w-]+"));
    }

    @Test
    public void undeclaredIllTypedAndForgedParametersAreRefused() throws Exception {
        // A genuine signed state, taken from a plain request, to be tampered with below.
        String state = value(get("frag-id=f1"), "state");
        // colour is not a declared property, so it is rejected.
        contains(get("frag-id=f1&colour=red"), REFUSED);
        // size is declared int, so "big" fails its type.
        contains(get("frag-id=f1&size=big"), REFUSED);
        // every producer's target parameter (the output it answers) is a string of 1 to 256 characters
        contains(get("frag-id=f1&target=fragmentXML"), "In blue");
        // 257 characters is one past the 256-character limit.
        contains(get("frag-id=f1&target=" + "t".repeat(257)), REFUSED);
        // Inserting "0" before the tilde changes the signed part, so the signature no longer
        // matches it.
        contains(get("frag-id=f1&frag-state=" + enc(state.replaceFirst("~", "0~"))), REFUSED);
        // Keeps only the part before the tilde, so the state arrives with no signature at all.
        contains(get("frag-id=f1&frag-state=" + enc(state.substring(0, state.indexOf('~')))), REFUSED);
        // with validation off the undeclared parameter is passed on
        ValidationManager.getInstance().initialize(false, null, loader);
        // The finally block turns validation back on even if the check fails, so the other tests
        // still run with it on.
        try {
            // Without validation the undeclared colour is ignored, so the default blue shows; no
            // state is sent, hence visit 1.
            contains(get("frag-id=f1&colour=red"), "In blue, visit 1");
        } finally {
            ValidationManager.getInstance().initialize(true, null, loader);
        }
    }

    @Test
    public void signedCustomisationAndStateAreUnsignedOnTheNextRequest() throws Exception {
        // attach with frag-customProperties sets color to green for this request, and the answer's
        // script carries that customisation signed.
        String first = get("frag-id=f1&frag-action=attach&frag-customProperties=" + enc("color=green"));
        contains(first, "In green, visit 1");
        // Captures the quoted value after "custom: ", which must itself end in a tilde and a
        // signature.
        Matcher custom = Pattern.compile("custom: \"([^\"]+~[\\w-]+)\"").matcher(first);
        assertTrue(first, custom.find());
        // Both signed values are sent back; once they are unsigned, the colour stays green and the
        // count goes on to 2.
        String second = get("frag-id=f1&frag-custom=" + enc(custom.group(1)) + "&frag-state=" + enc(value(first, "state")));
        contains(second, "In green, visit 2");
        assertTrue(second, value(second, "state").matches(".+~[\\w-]+"));
    }

    private static String get(String query) throws Exception {
        // Every request reaches swatch through the bus's local segment and must answer text/xml.
        return ok(server.get("/portal/bus/dashboard/local/swatch?" + query), "text/xml");
    }

    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String value(String xml, String element) {
        // The lazy group with DOTALL returns the first element's content even across lines; the
        // assertion fails the test if there is none.
        Matcher m = Pattern.compile("<" + element + ">(.*?)</" + element + ">", Pattern.DOTALL).matcher(xml);
        assertTrue(xml, m.find());
        return m.group(1);
    }
}
