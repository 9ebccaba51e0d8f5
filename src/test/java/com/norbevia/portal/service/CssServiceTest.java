/*
 * Starts a WebAppServer over a content store file built in a temporary folder, whose Styles folder
 * holds published and unpublished skins. The tests then query /portal/bus/css for skin listings as
 * JSON, specifications as XML, generated CSS, skeleton maps, a zip download, upgrades of
 * old-format skins and skin cache clearing. Each test calls start with the permissions granted on
 * the Styles folder, and these decide whether styles count as writable and whether a download
 * gives a zip.
 */
package com.norbevia.portal.service;

import static com.norbevia.portal.WebAppServer.contains;
import static com.norbevia.portal.WebAppServer.ok;
import static org.junit.Assert.assertEquals;

import com.norbevia.portal.WebAppServer;
import com.norbevia.portal.skin.SkinCache;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job J21: CssService at /portal/bus/css, over a content store whose Styles folder holds the shipped skin
 * "corporate" (served from themes/corporate.xml) and a user's skin "Ocean" (its specification in the store).
 */
public class CssServiceTest {
    /**
     * Holds the store file and the site folder; JUnit removes both after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private WebAppServer server;

    /**
     * Must run before any request; the contentStore property is set before the server is built and
     * cleared again in stop.
     */
    private void start(String folderPermissions) throws Exception {
        // A 2.1 skin whose link color is a reference to the named color sea, so its CSS shows
        // #006994 only if the reference is followed.
        String ocean = "<uiSkin version=\"2.1\"><namedColors><namedColor name=\"sea\" value=\"#006994\"/></namedColors>"
                + "<link><color ref=\"/uiSkin/namedColors/namedColor[@name='sea']\"/></link></uiSkin>";
        // An old-format skin with a flat palette, which the service upgrades through the shipped
        // template before generating CSS.
        String old = "<skin name=\"Old\"><palette><color name=\"page_bg_color\">#fdf6e3</color><color name=\"text_color\">#657b83</color>"
                + "<color name=\"link_color\">#268bd2</color></palette></skin>";
        // Specifications are stored as property text, so each '<' is escaped and the skin XML is
        // not parsed as store elements; the skin named it's shares the corporate resourceLocation.
        File store = WebAppServer.write(folder.getRoot(), "store.xml", "<store><portal storeID=\"p0\">"
                + "<portalSkinFolder name=\"Styles\" storeID=\"sf\"><property name=\"permissions\">" + folderPermissions + "</property>"
                + "<portalSkin name=\"corporate\" storeID=\"s1\" published=\"true\" resourceLocation=\"corporate\"/>"
                + "<portalSkin name=\"it's\" storeID=\"s4\" published=\"true\" resourceLocation=\"corporate\"/>"
                + "<portalSkin name=\"Ocean\" storeID=\"s2\" published=\"false\" resourceLocation=\"ocean\"><property name=\"specification\">"
                + ocean.replace("<", "&lt;") + "</property></portalSkin>"
                + "<portalSkin name=\"Old\" storeID=\"s3\" published=\"true\" resourceLocation=\"old\"><property name=\"specification\">"
                + old.replace("<", "&lt;") + "</property></portalSkin></portalSkinFolder></portal></store>");
        System.setProperty("contentStore", store.getPath());
        server = new WebAppServer(folder.newFolder("site"));
    }

    @After
    public void stop() throws Exception {
        server.stop();
        System.clearProperty("contentStore");
    }

    /**
     * ok is handed the connection and the expected content type and returns the body.
     */
    private String css(String query, String contentType) throws Exception {
        return ok(server.get("/portal/bus/css?" + query), contentType);
    }

    @Test
    public void j21CssService() throws Exception {
        start("<item>read</item><item>write</item>");
        // With write permission the listing reports canWriteStyles true; corporate is marked
        // shipped, while Ocean, unpublished and defined only in the store, is not.
        contains(css("skin=&json=true", "application/json"), "canWriteStyles: true",
                "{ skinName: \"corporate\", resourceLocation: \"corporate\", published: true, isUpgraded: false, isShipped: true, storeID: \"s1\" }",
                "{ skinName: \"Ocean\", resourceLocation: \"ocean\", published: false, isUpgraded: false, isShipped: false, storeID: \"s2\" }");
        // Another skinApp gives an empty list.
        contains(css("skin=&json=true&skinApp=other", "application/json"), "skins: [  ]");
        // The JSON specification escapes the quotes of the stored XML.
        contains(css("skin=Ocean&json=true", "application/json"), "skinName: \"Ocean\"", "specification: \"<uiSkin version=\\\"2.1\\\">");
        contains(css("skin=corporate", "text/xml"), "<namedColor name=\"link\" value=\"#336699\"/>");
        contains(css("skin=Ocean", "text/xml"), "<namedColor name=\"sea\" value=\"#006994\"/>");
        // The blueprint named by css is filled with the skin's values, here link color #336699.
        contains(css("skin=corporate&css=default/portal", "text/css"), "body {\n\tbackground-color: #ffffff;\n\tcolor: #333333;\n}", "a { color: #336699; }");
        contains(css("skin=Ocean&css=default/portal", "text/css"), "a { color: #006994; }");
        // a 1.0 skin of the store, upgraded through the shipped template
        contains(css("skin=Old&css=default/portal", "text/css"), "body {\n\tbackground-color: #fdf6e3;\n\tcolor: #657b83;\n}", "a { color: #268bd2; }");
        // The skeleton map lists each selector and, for a skin value, names the skin path behind
        // it instead of the color.
        contains(css("skin=corporate&css=default/portal&method=getSkeletonMap", "text/javascript"),
                "{selector:'a',styles:[{attribute:'color',value:'#id", "type:'skinValue',parameters:{path:'/uiSkin/link/color'}");

        HttpURLConnection c = server.get("/portal/bus/css?skin=corporate&method=download");
        assertEquals("application/zip", c.getContentType());
        // The download names the zip after the skin, and its first entry is the skin's CSS under
        // the skin name and blueprint path.
        assertEquals("attachment; filename=\"corporate.zip\"", c.getHeaderField("Content-disposition"));
        try (ZipInputStream zip = new ZipInputStream(c.getInputStream())) {
            assertEquals("corporate/default/portal.css", zip.getNextEntry().getName());
            contains(new String(zip.readAllBytes(), StandardCharsets.UTF_8), "a { color: #336699; }");
        }
        // a selector written over two lines keeps the space between its parts
        WebAppServer.write(new File(folder.getRoot(), "site"), "WEB-INF/css/blueprint/default/multi.xml",
                "<css>\ndiv\np { color: <skinValue path=\"/uiSkin/link/color\"/>; }\n</css>");
        // The newline between div and p becomes one space in the selector.
        contains(css("skin=corporate&css=default/multi&method=getSkeletonMap", "text/javascript"), "{selector:'div p',");
        // an '@' rule after a rule whose last value has no ';'
        WebAppServer.write(new File(folder.getRoot(), "site"), "WEB-INF/css/blueprint/default/print.xml",
                "<css>\na { color: <skinValue path=\"/uiSkin/link/color\"/> }\n@media print\nb { color: red; }\n</css>");
        // The @media line adds no selector of its own: the entry for a is followed directly by the
        // one for b.
        contains(css("skin=corporate&css=default/print&method=getSkeletonMap", "text/javascript"),
                "[{selector:'a',styles:[{attribute:'color',value:'#id", "]},{selector:'b',styles:[{attribute:'color',value:'red',");

        String old = "<skin name=\"mine\"><palette><color name=\"a\">#123456</color></palette></skin>";
        // An old skin passed in upgradeSkin comes back as a 2.1 specification that keeps its
        // color; a skin already at 2.1 reports isUpgraded false.
        contains(css("upgradeSkin=" + URLEncoder.encode(old, "UTF-8"), "application/json"),
                "upgradedSpec: \"", "version=\\\"2.1\\\"", "#123456", "isUpgraded: true");
        contains(css("upgradeSkin=" + URLEncoder.encode("<uiSkin version=\"2.1\"/>", "UTF-8"), "application/json"), "{ isUpgraded: false }");

        // SkinCache, set up by the service, reads a user's skin from the store; the request empties its entry
        assertEquals("#006994", SkinCache.getSkinPropertyStatic("Ocean", "//namedColor[@name='sea']/@value", null));
        // Clearing one skin's cache entry answers with an empty JSON object.
        assertEquals("{}", css("clearSkinCache=Ocean", "application/json"));
    }

    @Test
    public void unknownSkinAndApostropheName() throws Exception {
        start("<item>read</item><item>write</item>");
        // An unknown skin gives empty braces as JSON, but 404 for its XML and its CSS.
        assertEquals("{  }", css("skin=nosuch&json=true", "application/json"));
        assertEquals(404, server.get("/portal/bus/css?skin=nosuch").getResponseCode());
        assertEquals(404, server.get("/portal/bus/css?skin=nosuch&css=default/portal").getResponseCode());
        // a name holding an apostrophe is looked up as one name
        contains(css("json=true&skin=" + URLEncoder.encode("it's", "UTF-8"), "application/json"), "{ skinName: \"it\\'s\", resourceLocation: \"corporate\"");
    }

    @Test
    public void downloadNeedsWrite() throws Exception {
        // With read permission only, styles are not writable and download returns the XML
        // specification instead of a zip.
        start("<item>read</item>");
        contains(css("skin=&json=true", "application/json"), "canWriteStyles: false");
        contains(css("skin=corporate&method=download", "text/xml"), "<uiSkin version=\"2.1\">");
    }
}
