/*
 * Runs FragmentUtils.main with no arguments while standard output goes to a UTF-8 buffer, then
 * checks that the printed text is exactly one merged XML document.
 */
package com.norbevia.portal.fragment.producer;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Job J4: FragmentUtils main prints the merge of its two sample documents.
 */
public class FragmentUtilsTest {

    @Test
    public void mainPrintsMergedSample() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Autoflush is on, so printed text reaches the buffer before it is read.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            FragmentUtils.main(new String[0]);
        } finally {
            // Restored in finally, so a failing main does not leave later tests printing into this
            // buffer.
            System.setOut(old);
        }
        // trim drops surrounding whitespace such as a trailing line break, so only the document
        // itself is compared.
        assertEquals("<a><a3><a>sssssssssss</a><sss><d /></sss></a3><a11>OLD 11111111</a11><a2>OLD 2222222</a2></a>",
                out.toString("UTF-8").trim());
    }
}
