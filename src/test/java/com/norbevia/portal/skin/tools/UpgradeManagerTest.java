package com.norbevia.portal.skin.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norbevia.portal.skin.upgrade.UpgradeManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpgradeManagerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String read(String name) throws Exception
    {
        return new String(Files.readAllBytes(tmp.getRoot().toPath().resolve(name)), StandardCharsets.UTF_8);
    }

    private String blueprint(String theme) throws Exception
    {
        StringBuffer css = new StringBuffer();
        new SkinGenerator(tmp.getRoot() + "/themes/" + theme, new HashMap<String, String>())
                .generateOutputFromSkeleton(new Skeleton(new File("src/main/webapp/WEB-INF/css/blueprint/default/portal.xml")), css);
        return css.toString().trim();
    }

    @Test
    public void upgradesTheOldSkinsOfTheWorkingFolder() throws Exception
    {
        Path dir = tmp.getRoot().toPath();
        Files.createDirectories(dir.resolve("skins"));
        Files.createDirectories(dir.resolve("themes"));
        // the resources Version1To2Upgrade opens by relative name, as shipped for the server
        Files.createDirectories(dir.resolve("upgrade"));
        for (String name : new String[] {"skinUpgradeMapping.xml", "skinTemplate.xml"}) {
            Files.copy(Paths.get("src/main/webapp/WEB-INF/css/upgrade", name), dir.resolve("upgrade/" + name));
        }
        for (String name : new String[] {"business.xml", "classic.xml"}) {
            Files.copy(Paths.get(getClass().getResource("/skin/upgrade/" + name).toURI()), dir.resolve("skins/" + name));
        }
        // already current: written as it is, and the run goes on
        Files.write(dir.resolve("skins/contemporary.xml"), "<uiSkin version=\"2.1\"/>".getBytes(StandardCharsets.UTF_8));

        // main works in the working folder, so it runs in a JVM of its own, with an ASCII platform charset
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=US-ASCII",
                "-cp", System.getProperty("java.class.path"), UpgradeManager.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        String printed = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        // the next of its six names is missing here
        assertTrue(printed, printed.contains("FileNotFoundException: skins/modern.xml"));

        assertTrue(read("themes/business_old.xml").contains("<uiSkin overrides=\"classic\" name=\"business\" version=\"2.1\">"));
        assertTrue(read("themes/classic_old.xml").contains("<uiSkin name=\"cl\u00e1sico\" version=\"2.1\">"));
        // each upgraded skin, through the shipped blueprint, carries its own palette
        assertEquals("body {\n\tbackground-color: #ffffff;\n\tcolor: #333333;\n}\na { color: #1f5c99; }", blueprint("business_old.xml"));
        assertEquals("body {\n\tbackground-color: #eeeeee;\n\tcolor: #000000;\n}\na { color: #0033cc; }", blueprint("classic_old.xml"));
        assertTrue(read("themes/contemporary_old.xml").contains("<uiSkin version=\"2.1\"/>"));
    }
}
