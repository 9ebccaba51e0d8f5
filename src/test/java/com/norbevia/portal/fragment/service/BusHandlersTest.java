package com.norbevia.portal.fragment.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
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
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static Server server;
	private static String base;

	private static final String ENVELOPE = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\"><SOAP-ENV:Header><bus:biBusHeader>%s</bus:biBusHeader>"
			+ "</SOAP-ENV:Header><SOAP-ENV:Body/></SOAP-ENV:Envelope>";

	@BeforeClass
	public static void start() throws Exception {
		File site = folder.newFolder("site");
		write(site, "WEB-INF/fragments/applications/default/hello.xml", "<fragment><info><title>Hello</title></info>"
				+ "<markup><markupString><![CDATA[<p>Hello from the bus</p>]]></markupString></markup></fragment>");
		write(site, "WEB-INF/fragments/applications/default/page.xml", "<page version=\"1.0\"><info><title>Two</title></info>"
				+ "<layout><layoutProperties><param name=\"noedit\">false</param></layoutProperties>"
				+ "<row><column><fragment refid=\"a\"/></column></row></layout><fragmentInstance id=\"a\" href=\"/hello.xml\"/></page>");
		write(site, "WEB-INF/fragments/applications/default/routing.xml", "<routingTable><segment name=\"greeting\" set=\"/hello.xml\"/>"
				+ "<segment name=\"elsewhere\" set=\"bus://remote/default$path\"/></routingTable>");
		write(site, "WEB-INF/fragments/styles/portal.xml", "<styles><rule selector=\"body\"><property name=\"margin\">0</property></rule></styles>");
		File store = write(folder.getRoot(), "store.xml", "<store><content name=\"Public Folders\" storeID=\"c1\"/>"
				+ "<directory storeID=\"d1\"><namespace name=\"Local\" storeID=\"n1\" active=\"true\"><property name=\"permissions\"><item>read</item></property>"
				+ "<account name=\"Alice\" storeID=\"a1\" passport=\"alice-pp\" portalPages=\"pg1\">"
				+ "<property name=\"permissions\"><item>read</item><item>write</item></property>"
				+ "<property name=\"userCapabilities\"><item>canUseQueryStudio</item><item>canUseReportStudio</item></property>"
				+ "<folder name=\"My Folders\" storeID=\"f1\"/></account></namespace></directory>"
				+ "<portal storeID=\"p0\"><pagelet name=\"Home\" storeID=\"pg1\"/></portal></store>");
		System.setProperty("contentStore", store.getPath());
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext();
		webapp.setContextPath("/");
		webapp.setBaseResource(new ResourceCollection(new String[] { site.getPath(), new File("src/main/webapp").getPath() }));
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/bus";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		System.clearProperty("contentStore");
	}

	@Test
	public void j15DashboardService() throws IOException {
		contains(ok(get("/dashboard/hello.xml"), "text/html"), "<title>Hello</title>", "<p>Hello from the bus</p>");
		contains(ok(get("/dashboard/hello.xml?frag-id=f1"), "text/xml"), "<id>f1</id>", "Hello from the bus");
		// routed by the application's routing.xml
		contains(ok(get("/dashboard/greeting?frag-id=f1"), "text/xml"), "Hello from the bus");
		String routing = ok(soap("/dashboard", null, "<bus:hdrSession><bus:formFieldVars><item><name>frag-debug</name><value>routing</value></item>"
				+ "</bus:formFieldVars><bus:environmentVars><item><name>SERVER_NAME</name><value>localhost</value></item></bus:environmentVars></bus:hdrSession>"),
				"multipart/related");
		contains(routing, "<segment name=\"greeting\" set=\"/hello.xml\"", "<segment name=\"*\" set=\"$uri\"");
		// a bus:// target: the remote fragment service, through the dispatcher; its session cookie comes back
		HttpURLConnection c = get("/dashboard/elsewhere/hello.xml?frag-id=f2", "Cookie", "cam_passport=alice-pp");
		contains(ok(c, "text/xml"), "<id>f2</id>", "Hello from the bus");
		contains(String.valueOf(c.getHeaderFields().get("Set-Cookie")), "cc_session=", "e_user:Alice");
		// CSS with its ETag, then 304
		c = get("/dashboard/css/portal");
		contains(ok(c, "text/css"), "margin");
		String etag = c.getHeaderField("Etag");
		assertEquals(304, get("/dashboard/css/portal", "If-None-Match", "\"" + etag + "\"").getResponseCode());
		// the harmless mistake: a missing target gives the error fragment
		contains(ok(get("/dashboard/missing.xml?frag-id=f3"), "text/xml"), "<error>");
	}

	@Test
	public void j19RemoteFragment() throws IOException {
		contains(ok(get("/remote/default/hello.xml"), "text/xml"), "<fragment", "edit", "Hello from the bus");
		contains(ok(get("/remote/default/page.xml"), "text/xml"), "<page", "<param name=\"noedit\">true</param>");
		contains(ok(soap("/remote/default/hello.xml", "remote", ""), "multipart/related"), "<SOAP-ENV:Envelope", "Content-Type: text/xml", "Hello from the bus");
		// the harmless mistakes: an application name with "..", a missing document
		assertEquals(404, get("/remote?pathinfo=/../hello.xml").getResponseCode());
		assertEquals(404, get("/remote/default/nothere.xml").getResponseCode());
	}

	@Test
	public void j20SessionHandler() throws IOException {
		HttpURLConnection c = get("/session", "Cookie", "cam_passport=alice-pp");
		assertEquals(200, c.getResponseCode());
		String cookie = c.getHeaderField("Set-Cookie");
		contains(cookie, "cc_session=", "e_user:Alice", "prootid:c1", "mrootid:f1", "dcid:pg1", "ucap:rq", "show_logon:true", "write:true", "eom:0");
		contains(ok(soap("/session", null, "<CAM><CAMPassport><id>alice-pp</id></CAMPassport></CAM>"), "text/xml"),
				"<bus:setCookieVars>", "<name>cc_session</name>", "e_user:Alice");
		// a passport the content manager doesn't know: the authentication fault
		c = get("/session", "Cookie", "cam_passport=nobody");
		assertEquals(500, c.getResponseCode());
		contains(body(c), "PROBABLE_AUTHENTICATION_FAULT");
		// the harmless mistake: no passport, no session cookie
		c = get("/session");
		assertEquals(200, c.getResponseCode());
		assertNull(c.getHeaderField("Set-Cookie"));
	}

	private static File write(File dir, String path, String text) throws IOException {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static HttpURLConnection get(String path, String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		for (int i = 0; i < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		return c;
	}

	private static HttpURLConnection soap(String path, String soapAction, String header) throws IOException {
		HttpURLConnection c = get(path, "Content-Type", "text/xml; charset=utf-8");
		if (soapAction != null) {
			c.setRequestProperty("SOAPAction", soapAction);
		}
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(String.format(ENVELOPE, header).getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}

	private static String body(HttpURLConnection c) throws IOException {
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String ok(HttpURLConnection c, String contentType) throws IOException {
		String body = body(c);
		assertEquals(body, 200, c.getResponseCode());
		assertTrue(c.getContentType(), c.getContentType().startsWith(contentType));
		return body;
	}

	private static void contains(String text, String... parts) {
		for (String part : parts) {
			assertTrue("no '" + part + "' in: " + text, text.contains(part));
		}
	}
}
