/*
 * Runs PaletteChecker.checkSkin on a theme file from the test resources with System.out captured.
 * It then checks the path line, the duplicate and invalid-reference lines in order, and the
 * unreferenced-color warnings in any order.
 */
package com.norbevia.portal.skin.tools;

import static org.junit.Assert.assertEquals;

import com.norbevia.portal.skin.upgrade.PaletteChecker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class PaletteCheckerTest
{
    /** main runs checkSkin on each of its theme files. */
    @Test
    public void reportsDuplicateBrokenAndUnreferencedColours() throws Exception
    {
        String theme = new File(getClass().getResource("/skin/themes/business.xml").toURI()).getPath();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush and UTF-8 match the decoding of the captured bytes below.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            new PaletteChecker().checkSkin(theme);
        } finally {
            // Restored in finally so a failure does not leave System.out redirected for later
            // tests.
            System.setOut(out);
        }
        // The pattern splits on both LF and CRLF line ends.
        List<String> lines = Arrays.asList(printed.toString("UTF-8").split("\r?\n"));
        assertEquals("Skin path: " + theme, lines.get(0));
        assertEquals("\tW: Duplicate color: paper", lines.get(1));
        assertEquals("\tE: Invalid reference: /uiSkin/namedColors/namedColor[@name='ink']", lines.get(2));
        // in hash order
        assertEquals(new HashSet<String>(Arrays.asList("\tW: Unreferenced Color:brand", "\tW: Unreferenced Color:paper")),
                new HashSet<String>(lines.subList(3, lines.size())));
    }
}
