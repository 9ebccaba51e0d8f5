/*
 * Starts the web app once for the class, with a temporary site of fragment documents, routing
 * tables, a producer and a style sheet, plus a content store file named through the contentStore
 * system property. The tests then drive the dashboard, remote and session paths under /portal/bus
 * over HTTP. Every request goes through either bus, a GET with name and value header pairs, or
 * soap, a POST whose envelope wraps the given header text. The tests check status codes, content
 * types, headers and pieces of the body. All tests share the one server and store, which live
 * until the class ends.
 */
package com.norbevia.portal.fragment.service;

import static com.norbevia.portal.WebAppServer.body;
import static com.norbevia.portal.WebAppServer.contains;
import static com.norbevia.portal.WebAppServer.ok;
import static com.norbevia.portal.WebAppServer.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norbevia.portal.WebAppServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs J15 (DashboardService), J19 (RemoteFragment) and J20 (SessionHandler) through the dispatcher stand-in at /bus:
 * the web app in Jetty on a loopback port, with documents and a content store made in a temporary folder.
 */
public class BusHandlersTest {
	/**
	 * A class rule, so the folder exists before start runs and is deleted after stop; the site and
	 * the store file are both made in it.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static WebAppServer server;

	/**
	 * The %s is filled with the header text that soap gets, inside biBusHeader; the SOAP body of
	 * this envelope is empty.
	 */
	private static final String ENVELOPE = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\"><SOAP-ENV:Header><bus:biBusHeader>%s</bus:biBusHeader>"
			+ "</SOAP-ENV:Header><SOAP-ENV:Body/></SOAP-ENV:Envelope>";

	@BeforeClass
	public static void start() throws Exception {
		File site = folder.newFolder("site");
		// A fragment with a title and CDATA markup; the dashboard checks expect the title and the
		// unescaped paragraph in both the HTML and the XML answers.
		write(site, "WEB-INF/fragments/applications/default/hello.xml", "<fragment><info><title>Hello</title></info>"
				+ "<markup><markupString><![CDATA[<p>Hello from the bus</p>]]></markupString></markup></fragment>");
		// A page whose layout sets noedit to false and holds one instance pointing at hello.xml;
		// the remote checks expect noedit to come back as true.
		write(site, "WEB-INF/fragments/applications/default/page.xml", "<page version=\"1.0\"><info><title>Two</title></info>"
				+ "<layout><layoutProperties><param name=\"noedit\">false</param></layoutProperties>"
				+ "<row><column><fragment refid=\"a\"/></column></row></layout><fragmentInstance id=\"a\" href=\"/hello.xml\"/></page>");
		// The default application's routes: greeting goes to hello.xml, elsewhere to the remote
		// service over the bus, local to the in-process producers.
		write(site, "WEB-INF/fragments/applications/default/routing.xml", "<routingTable><segment name=\"greeting\" set=\"/hello.xml\"/>"
				+ "<segment name=\"elsewhere\" set=\"bus://remote/default$path\"/><segment name=\"local\" set=\"internal://fragments$path\"/></routingTable>");
		// A second application with its own routing, so the remote service can be checked on an
		// application other than default.
		write(site, "WEB-INF/fragments/applications/other/routing.xml", "<routingTable><segment name=\"hi\" set=\"/hi.xml\"/></routingTable>");
		write(site, "WEB-INF/fragments/applications/other/hi.xml", "<fragment><info><title>Hi</title></info></fragment>");
		// A producer with one FragmentXMLProcess stage output as fragmentXML; the local route
		// reaches it as card.
		write(site, "WEB-INF/fragments/producers/card/implementation.xml", "<implementation><info><title>Card</title></info><pipeline>"
				+ "<process id=\"out\" type=\"FragmentXMLProcess\"><output label=\"fragmentXML\"/></process></pipeline></implementation>");
		write(site, "WEB-INF/fragments/styles/portal.xml", "<styles><rule selector=\"body\"><property name=\"margin\">0</property></rule></styles>");
		// One account with passport, permissions, two user capabilities, a folder and a
		// portalPages link; the session cookie values prootid:c1, mrootid:f1 and dcid:pg1 are the
		// storeIDs of the content root, that folder and the Home pagelet.
		File store = write(folder.getRoot(), "store.xml", "<store><content name=\"Public Folders\" storeID=\"c1\"/>"
				+ "<directory storeID=\"d1\"><namespace name=\"Local\" storeID=\"n1\" active=\"true\"><property name=\"permissions\"><item>read</item></property>"
				+ "<account name=\"Alice\" storeID=\"a1\" passport=\"alice-pp\" portalPages=\"pg1\">"
				+ "<property name=\"permissions\"><item>read</item><item>write</item></property>"
				+ "<property name=\"userCapabilities\"><item>canUseQueryStudio</item><item>canUseReportStudio</item></property>"
				+ "<folder name=\"My Folders\" storeID=\"f1\"/></account></namespace></directory>"
				+ "<portal storeID=\"p0\"><pagelet name=\"Home\" storeID=\"pg1\"/><portalPackage name=\"Connection\" storeID=\"k1\">"
				+ "<portletFolder name=\"Portlets\" storeID=\"k2\" modificationTime=\"2026-12-01T00:00:00.000Z\"/></portalPackage></portal></store>");
		// Must be set before the server starts for the web app to read this store.
		System.setProperty("contentStore", store.getPath());
		// The site folder is laid over src/main/webapp, so the WEB-INF files written above sit
		// beside the app's own.
		server = new WebAppServer(site);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		// Cleared only after the server has stopped.
		System.clearProperty("contentStore");
	}

	@Test
	public void j15DashboardService() throws IOException {
		// Without frag-id the dashboard answers HTML with title and markup; with frag-id=f1 it
		// answers fragment XML carrying <id>f1</id>.
		contains(ok(bus("/dashboard/hello.xml"), "text/html"), "<title>Hello</title>", "<p>Hello from the bus</p>");
		contains(ok(bus("/dashboard/hello.xml?frag-id=f1"), "text/xml"), "<id>f1</id>", "Hello from the bus");
		// routed by the application's routing.xml
		contains(ok(bus("/dashboard/greeting?frag-id=f1"), "text/xml"), "Hello from the bus");
		// frag-debug=routing is sent with SERVER_NAME localhost; the multipart answer must list
		// the application's greeting segment and a catch-all * segment set to $uri.
		String routing = ok(soap("/dashboard", null, "<bus:hdrSession><bus:formFieldVars><item><name>frag-debug</name><value>routing</value></item>"
				+ "</bus:formFieldVars><bus:environmentVars><item><name>SERVER_NAME</name><value>localhost</value></item></bus:environmentVars></bus:hdrSession>"),
				"multipart/related");
		contains(routing, "<segment name=\"greeting\" set=\"/hello.xml\"", "<segment name=\"*\" set=\"$uri\"");
		// a bus:// target: the remote fragment service, through the dispatcher; its session cookie comes back
		HttpURLConnection c = bus("/dashboard/elsewhere/hello.xml?frag-id=f2", "Cookie", "cam_passport=alice-pp");
		// elsewhere/hello.xml is passed to the remote service and must still come back as fragment
		// f2 with the hello markup.
		contains(ok(c, "text/xml"), "<id>f2</id>", "Hello from the bus");
		// The Set-Cookie list is turned into one string, so the check passes when any cookie holds
		// both cc_session= and the user entry.
		contains(String.valueOf(c.getHeaderFields().get("Set-Cookie")), "cc_session=", "e_user:Alice");
		// CSS with its ETag, then 304
		c = bus("/dashboard/css/portal");
		contains(ok(c, "text/css"), "margin");
		// The ETag of the first answer is sent back quoted in If-None-Match, and the same CSS path
		// must then answer 304.
		String etag = c.getHeaderField("Etag");
		assertEquals(304, bus("/dashboard/css/portal", "If-None-Match", "\"" + etag + "\"").getResponseCode());
		// the harmless mistake: a missing target gives the error fragment
		contains(ok(bus("/dashboard/missing.xml?frag-id=f3"), "text/xml"), "<error>");
	}

	@Test
	public void j19RemoteFragment() throws IOException {
		// Through the remote service the fragment must come back with an edit entry, and the
		// page's noedit false must come back as true.
		contains(ok(bus("/remote/default/hello.xml"), "text/xml"), "<fragment", "edit", "Hello from the bus");
		contains(ok(bus("/remote/default/page.xml"), "text/xml"), "<page", "<param name=\"noedit\">true</param>");
		// routed to a producer run in-process
		contains(ok(bus("/remote/default/local/card"), "text/xml"), "<fragment", "<title>Card</title>");
		// another application, while the portal modification time stays: routed by its own routing.xml
		contains(ok(bus("/remote/other/hi"), "text/xml"), "<title>Hi</title>");
		// A POST with SOAPAction remote and an empty header gets a multipart answer with a SOAP
		// envelope part of type text/xml holding the fragment.
		contains(ok(soap("/remote/default/hello.xml", "remote", ""), "multipart/related"), "<SOAP-ENV:Envelope", "Content-Type: text/xml", "Hello from the bus");
		// the harmless mistakes: an application name with "..", a missing document
		assertEquals(404, bus("/remote?pathinfo=/../hello.xml").getResponseCode());
		assertEquals(404, bus("/remote/default/nothere.xml").getResponseCode());
	}

	@Test
	public void j20SessionHandler() throws IOException {
		// The passport cookie matches the account in the store file.
		HttpURLConnection c = bus("/session", "Cookie", "cam_passport=alice-pp");
		assertEquals(200, c.getResponseCode());
		String cookie = c.getHeaderField("Set-Cookie");
		// Each entry traces to the store: the account name, content root c1, folder f1,
		// portalPages pg1, and write:true from the account's write permission.
		contains(cookie, "cc_session=", "e_user:Alice", "prootid:c1", "mrootid:f1", "dcid:pg1", "ucap:rq", "show_logon:true", "write:true", "eom:0");
		// The SOAP form takes the passport from the CAM header and returns the cookie as
		// setCookieVars inside the XML answer.
		contains(ok(soap("/session", null, "<CAM><CAMPassport><id>alice-pp</id></CAMPassport></CAM>"), "text/xml"),
				"<bus:setCookieVars>", "<name>cc_session</name>", "e_user:Alice");
		// a passport the content manager doesn't know: the authentication fault
		c = bus("/session", "Cookie", "cam_passport=nobody");
		assertEquals(500, c.getResponseCode());
		// body reads the error stream for codes of 400 and above, which is where the fault text is
		// found.
		contains(body(c), "PROBABLE_AUTHENTICATION_FAULT");
		// the harmless mistake: no passport, no session cookie
		c = bus("/session");
		assertEquals(200, c.getResponseCode());
		// With no passport the request still answers 200 but sets no cookie.
		assertNull(c.getHeaderField("Set-Cookie"));
	}

	private static HttpURLConnection bus(String path, String... headers) throws IOException {
		// Every path is taken relative to /portal/bus.
		return server.get("/portal/bus" + path, headers);
	}

	private static HttpURLConnection soap(String path, String soapAction, String header) throws IOException {
		// The header goes through String.format, so a literal % in it has to be written as %%.
		return server.soap("/portal/bus" + path, soapAction, String.format(ENVELOPE, header));
	}
}
