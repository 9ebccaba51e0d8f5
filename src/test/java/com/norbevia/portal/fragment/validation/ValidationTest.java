package com.norbevia.portal.fragment.validation;

import static com.norbevia.portal.WebAppServer.body;
import static com.norbevia.portal.WebAppServer.contains;
import static com.norbevia.portal.WebAppServer.ok;

import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoEngineContext;
import com.norbevia.portal.WebAppServer;
import com.norbevia.portal.fragment.ResourceLoader;
import com.norbevia.portal.fragment.ResourceLoaderImpl;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ValidationTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static WebAppServer server;
    private static ResourceLoader loader;

    @BeforeClass
    public static void start() throws Exception {
        File site = folder.newFolder("site");
        WebAppServer.write(site, "WEB-INF/fragments/applications/default/colour.xml", "<fragment><info><title>Colour</title></info>"
                + "<meta><customProperties name=\"color\"><datatype>string</datatype></customProperties>"
                + "<customProperties name=\"size\"><datatype>int</datatype></customProperties></meta>"
                + "<markup><markupString><![CDATA[<p>colour</p>]]></markupString></markup><state>page=2</state></fragment>");
        File store = WebAppServer.write(folder.getRoot(), "store.xml", "<store/>");
        System.setProperty("contentStore", store.getPath());
        ContextHandler files = new ContextHandler();
        files.setResourceBase("src/main/webapp");
        loader = new ResourceLoaderImpl(new PogoEngine(new PogoEngineContext(files.getServletContext())), "/WEB-INF/fragments", "default");
        ValidationManager.getInstance().initialize(true, null, loader);
        server = new WebAppServer(site);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        ValidationManager.getInstance().initialize(false, null, loader);
        System.clearProperty("contentStore");
    }

    @Test
    public void j24() throws Exception {
        String b = body(server.get("/portal/bus/dashboard/colour.xml?frag-id=f1&color=red&size=3"));
        System.out.println(b);
        String state = b.substring(b.indexOf("<state>") + 7, b.indexOf("</state>"));
        String remote = b.substring(b.indexOf("<remote>") + 8, b.indexOf("</remote>"));
        System.out.println(body(server.get("/portal/bus/dashboard/colour.xml?frag-id=f1&frag-state=" + URLEncoder.encode(state, "UTF-8"))));
        System.out.println(body(server.get("/portal/bus/dashboard/colour.xml?frag-id=f1&frag-state=x" + URLEncoder.encode(state, "UTF-8"))));
        System.out.println(body(server.get("/portal/bus/dashboard/colour.xml?frag-id=f1&size=4&frag-validator=" + URLEncoder.encode(remote, "UTF-8"))));
        System.out.println(body(server.get("/portal/bus/dashboard/colour.xml?frag-action=attach&frag-id=f1&frag-customProperties=" + URLEncoder.encode("color=blue", "UTF-8"))));
        System.out.println(body(server.get("/portal/bus/dashboard/colour.xml?frag-id=f1&bogus=3")));
    }
}
