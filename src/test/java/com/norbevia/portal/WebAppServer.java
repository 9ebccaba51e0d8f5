package com.norbevia.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: the web app (src/main/webapp with a folder of the test's own files laid over it) in embedded Jetty
 * on a loopback port, and small HTTP helpers to speak to it.
 */
public class WebAppServer {
    private final Server server = new Server();
    public final String root;

    /** Starts the web app at /portal; extra handlers (e.g. a remote producer) are served beside it. */
    public WebAppServer(File overlay, Handler... extra) throws Exception {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        WebAppContext webapp = new WebAppContext();
        webapp.setContextPath("/portal");
        webapp.setBaseResource(new ResourceCollection(new String[] {overlay.getPath(), "src/main/webapp"}));
        webapp.setParentLoaderPriority(true);
        Handler[] handlers = new Handler[extra.length + 1];
        handlers[0] = webapp;
        System.arraycopy(extra, 0, handlers, 1, extra.length);
        server.setHandler(new HandlerList(handlers));
        server.start();
        root = "http://127.0.0.1:" + connector.getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    public static File write(File dir, String path, String text) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A request to root + path; headers are name, value pairs. */
    public HttpURLConnection get(String path, String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(root + path).openConnection();
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        return c;
    }

    /** POSTs a SOAP envelope (with a SOAPAction header when soapAction isn't null). */
    public HttpURLConnection soap(String path, String soapAction, String envelope) throws IOException {
        HttpURLConnection c = get(path, "Content-Type", "text/xml; charset=utf-8");
        if (soapAction != null) {
            c.setRequestProperty("SOAPAction", soapAction);
        }
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(envelope.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    public static String body(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The body of a 200 answer whose content type starts with contentType. */
    public static String ok(HttpURLConnection c, String contentType) throws IOException {
        String body = body(c);
        assertEquals(body, 200, c.getResponseCode());
        assertTrue(c.getContentType(), c.getContentType().startsWith(contentType));
        return body;
    }

    public static void contains(String text, String... parts) {
        for (String part : parts) {
            assertTrue("no '" + part + "' in: " + text, text.contains(part));
        }
    }
}
