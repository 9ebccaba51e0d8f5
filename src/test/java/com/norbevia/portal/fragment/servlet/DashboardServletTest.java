/*
 * Runs the dashboard servlet end to end inside an embedded Jetty server built from the test
 * documents. Each test fetches a path under /portal/dashboard and checks the body and content type
 * it gets back. A second context at /remote stands in for outside servers: it answers a plain text
 * resource, a fragment XML document whose markup echoes the HTTP method, and a 404 for anything
 * else. The proxy and remote producer tests reach it through URL-encoded query values. The server
 * is started once before all tests and stopped after them, so every test shares it and its remote
 * base URL.
 */
package com.norbevia.portal.fragment.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.norbevia.portal.WebAppServer.body;
import static com.norbevia.portal.WebAppServer.contains;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.norbevia.portal.WebAppServer;

/**
 * Jobs J5-J14: the web app (src/main/webapp with its shipped home.xml and styles, and the test documents of
 * src/test/resources/dashboard laid over it)
 * in Jetty on a loopback port; a second handler at /remote plays a remote producer and a proxied resource.
 */
public class DashboardServletTest {
	private static WebAppServer server;
	/**
	 * Absolute base URL of the /remote context, built from server.root so tests can URL-encode it
	 * into frag-resource and frag-producer values.
	 */
	private static String remote;

	@BeforeClass
	public static void start() throws Exception {
		ContextHandler remoteContext = new ContextHandler("/remote");
		remoteContext.setHandler(new AbstractHandler() {
			public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
				// Marks the request as handled for every branch, including the 404, so Jetty
				// passes it to no further handler.
				baseRequest.setHandled(true);
				// The target is the path below /remote, so a request for the URL remote +
				// "/res.txt" arrives here as "/res.txt".
				if ("/res.txt".equals(target)) {
					response.setContentType("text/plain");
					response.getWriter().write("resource bytes");
				} else if ("/frag.xml".equals(target)) {
					response.setContentType("text/xml");
					// The markup ends with the request method, which lets j13RemoteProducer see
					// which HTTP method the servlet used to call the producer.
					response.getWriter().write("<fragment><info><title>Remote</title></info><markup><markupString>remote markup for "
							+ request.getMethod() + "</markupString></markup></fragment>");
				} else {
					// Any other path, such as /none in j12ResourceProxy, gets a 404 so the proxy's
					// handling of a failed fetch can be checked.
					response.sendError(404);
				}
			}
		});
		// The /dashboard resource on the test classpath is turned into a File through toURI, so it
		// must be a directory on disk rather than inside a jar.
		server = new WebAppServer(new File(DashboardServletTest.class.getResource("/dashboard").toURI()), remoteContext);
		remote = server.root + "/remote";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static HttpURLConnection get(String path, String... headers) throws IOException {
		// Every request goes through the dashboard servlet's mount point; headers are passed on as
		// name/value strings, as j10Css does with "etag".
		return server.get("/portal/dashboard" + path, headers);
	}

	/**
	 * Hands the status and content type check to WebAppServer.ok and returns the body for the
	 * test's own checks.
	 */
	private static String ok(String path, String contentType) throws IOException {
		return WebAppServer.ok(get(path), contentType);
	}

	@Test
	public void j05FragmentAsHtml() throws IOException {
		String html = ok("/home.xml", "text/html");
		contains(html, "<title>Hello</title>", "href=\"/portal/hello.css\"", "href=\"/portal/dashboard/css/portal\"",
				"src=\"/portal/hello.js\"", "<p id=\"Page0000Frag0000p\">Hello");
		// no target: the default of application.xml
		contains(ok("", "text/html"), "<title>Hello</title>");
	}

	@Test
	public void j06FragmentAsXml() throws IOException {
		// frag-id switches the answer from an HTML page to fragment XML, and its value prefixes
		// element ids and script names: "f1" gives f1p, f1fetch0 and f1.attach.
		String xml = ok("/home.xml?frag-id=f1", "text/xml");
		contains(xml, "<id>f1</id>", "&lt;p id=\"f1p\">Hello", "javascript:f1fetch0()", "f1.attach(",
				"<library type=\"text/javascript\" href=\"/portal/hello.js\"", "<css type=\"text/css\" media=\"all\"", "<state>s1</state>");
	}

	@Test
	public void j07Page() throws IOException {
		String html = ok("/page.xml", "text/html");
		contains(html, "<title>Two</title>", "width=\"50%\"", "<h2>Hello</h2>", "<h2>Bold</h2>", "<b>Bold text</b>");
		String xml = ok("/page.xml?frag-id=p1", "text/xml");
		// In XML the page's markup is wrapped in CDATA, while the nested fragment's element id is
		// prefixed p1a, derived from the page id p1.
		contains(xml, "<id>p1</id>", "<![CDATA[", "<b>Bold text</b>", "<p id=\"p1ap\">Hello");
	}

	@Test
	public void j08FragmentReference() throws IOException {
		// Unlike the page, the referenced fragment's markup comes back escaped, as &lt;b>, instead
		// of in CDATA.
		contains(ok("/ref.xml?frag-id=r1", "text/xml"), "<id>r1</id>", "&lt;b>Bold text&lt;/b>");
		contains(ok("/ref.xml", "text/html"), "<title>Bold</title>", "<b>Bold text</b>");
	}

	@Test
	public void j09EmbeddedForms() throws IOException {
		// Each frag-embed value gives a JavaScript answer: script first pushes the resource list
		// and loads it, then writes the markup; body is only the document.write call; header names
		// the message script and the resources.
		String script = ok("/home.xml?frag-embed=script", "application/x-javascript");
		assertTrue(script, script.startsWith("var __list = new Array();"));
		contains(script, "__list.push([\"LINK\", \"/portal/hello.css\", \"all\"]);", "_F_loadFragmentResources(__list);",
				"document.write(\"", "Hello");
		String body = ok("/home.xml?frag-embed=body", "application/x-javascript");
		assertTrue(body, body.startsWith("document.write(\"") && body.endsWith("\");"));
		contains(ok("/home.xml?frag-embed=header", "application/x-javascript"), "/portal/dashboard/messages/messages/pfmessages?section=JS",
				"/portal/hello.css", "/portal/hello.js");
	}

	@Test
	public void j10Css() throws IOException {
		HttpURLConnection c = get("/css/portal");
		contains(body(c), "body{\nmargin:0;\ncolor:black;\n}");
		assertEquals("text/css;charset=utf-8", c.getContentType().toLowerCase());
		String etag = c.getHeaderField("Etag");
		assertNotNull(etag);
		// Sending the ETag back in a header named "etag" must give 304 Not Modified.
		assertEquals(304, get("/css/portal", "etag", etag).getResponseCode());
		contains(ok("/css/portal?skin=corporate&compact=true&comments=true", "text/css"), "/* page */body{margin:0;color:#336;}");
		// The same stylesheet is also reachable as a local producer path through frag-producer.
		contains(ok("?frag-producer=/css/portal", "text/css"), "color:black;");
	}

	@Test
	public void j11MessagesAsJavascript() throws IOException {
		// The JS section of the message table comes back as PFM assignments, with the {message}
		// placeholder left for the script to fill.
		contains(ok("/messages/messages/pfmessages?section=JS", "application/x-javascript"), "PFM[\"pf_JS_loading\"] = \"Loading...\";",
				"PFM[\"pf_JS_error\"] = \"The fragment could not be shown: {message}\";");
	}

	@Test
	public void j12ResourceProxy() throws IOException {
		// The remote URL is a query value, hence the encoding; the proxied body must come back
		// byte for byte with its text/plain type.
		assertEquals("resource bytes", ok("?frag-resource=" + URLEncoder.encode(remote + "/res.txt", "UTF-8"), "text/plain"));
		// The remote 404 is passed on as the proxy's own status.
		assertEquals(404, get("?frag-resource=" + URLEncoder.encode(remote + "/none", "UTF-8")).getResponseCode());
	}

	@Test
	public void j13RemoteProducer() throws IOException {
		String producer = "?frag-producer=" + URLEncoder.encode(remote + "/frag.xml", "UTF-8");
		// The markup must end in POST, so the servlet is expected to call the producer with POST.
		contains(ok(producer + "&frag-id=r", "text/xml"), "<id>r</id>", "remote markup for POST");
		contains(ok(producer, "text/html"), "<title>Remote</title>", "remote markup");
	}

	@Test
	public void j14ErrorDocument() throws IOException {
		// A missing document still gives a text/xml answer; the failure is carried in the
		// fragment's error element rather than in the HTTP status.
		contains(ok("/missing.xml?frag-id=m", "text/xml"), "<id>m</id>", "<error><code>DashboardException</code>",
				"<message>The requested document was not found.</message>");
		// In HTML the same error becomes a processError script call with the code and message.
		contains(ok("/missing.xml", "text/html"), "processError(\"DashboardException\", \"The requested document was not found.\"");
	}
}
