/*
 * Runs SkinGenerator over skeleton files in the test resources against a skin specification. It
 * does so once as main would, writing each resolved skeleton to a temporary folder with macro
 * values filled in, and once in variable mode, collecting VariableInfo entries. A last run goes
 * through main with a missing option to check the usage text.
 */
package com.norbevia.portal.skin.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SkinGeneratorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String data() throws Exception
    {
        // Resource folder holding skin.xml and the src skeletons.
        return new File(getClass().getResource("/skin/generator").toURI()).getPath();
    }

    private String read(String name) throws Exception
    {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    /** What main does with -src, -dest, -skin, -skinName and -webcontent (main then calls System.exit). */
    @Test
    public void writesEachSkeletonResolvedAgainstTheSkin() throws Exception
    {
        Map<String, String> macros = new HashMap<String, String>();
        // The skin name and web root macros together give the banner URL checked below:
        // ../skins/corporate/banner.png.
        macros.put(SkinGenerator.MACRO_SKIN, "corporate");
        macros.put(SkinGenerator.MACRO_WEB, "..");
        // Output keeps each skeleton's relative path, so a skeleton under menu is written to
        // menu/menu.css.
        new SkinGenerator(data() + "/skin.xml", macros).generateOutput(data() + "/src", tmp.getRoot().getPath());

        String css = read("portal.css");
        assertTrue(css, css.contains("Products: Portal") && css.contains("2010, 2012"));
        // The header's cssStyles expand to full properties, with border radius repeated under the
        // -webkit- and -moz- prefixes.
        assertTrue(css, css.contains(".header {\n\tbackground-color: #336699;\n\tborder: #2a5580 1px solid;\n"
                + "\t-webkit-border-radius: 4px;\n\t-moz-border-radius: 4px;\n\tborder-radius: 4px;\n"
                + "\tcolor: #ffffff;\n\tpadding: 4px 8px;\n}\n"));
        assertTrue(css, css.contains("a { color: rgba(153,102,51,0.5); }"));
        assertTrue(css, css.contains(".banner { background: none;\n\tbackground-image: url(../skins/corporate/banner.png); }"));
        // the include, and the include inside it
        assertTrue(css, css.contains(".footer { border-top: 1px solid #2a5580; }\n.more { color: #ffffff; }"));
        // Exact text: the blank lines around the rule and the » character must read back as UTF-8.
        assertEquals("\n\n.menu:before { content: \"\u00bb\"; color: #ffffff; }\n\n", read("menu/menu.css"));
    }

    /** Variable mode, as the skeleton map uses it. */
    @Test
    public void cssStylesVariablesPointAtTheSkinValues() throws Exception
    {
        SkinGenerator generator = new SkinGenerator(new FileInputStream(data() + "/skin.xml"));
        // Three variables come out in total; indexes 1 and 2 point at the header's text color and
        // padding paths.
        generator.generateOutputFromSkeleton(new Skeleton("<css><cssStyles path=\"/uiSkin/header\" exclude=\"border\"/>"
                + "<cssStyles path=\"/uiSkin/header\" exclude=\"background border text padding\"/></css>"), new StringBuffer());
        List<SkinGenerator.VariableInfo> variables = generator.getVariables();
        assertEquals(3, variables.size());
        assertEquals("/uiSkin/header/text/color", variables.get(1).parameters.get("path"));
        assertEquals("/uiSkin/header/padding", variables.get(2).parameters.get("path"));
    }

    @Test
    public void missingOptionPrintsUsage()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // With no -skin option, main prints the message and the usage and returns, so the test
            // goes on to read the output.
            SkinGenerator.main(new String[] {"-src=skeletons", "-dest=out"});
        } finally {
            System.setOut(out);
        }
        // %n gives the platform line separator, matching the printed lines.
        assertEquals(String.format("Missing skin specification%nUsage Options%n-src=<Skeleton source folder>%n"
                + "-dest=<Output destination folder>%n-skin=<skin specification>%n"), printed.toString());
    }
}
