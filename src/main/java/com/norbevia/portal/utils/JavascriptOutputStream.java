package com.norbevia.portal.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Escapes the bytes written through it so that they can stand inside a JavaScript string literal,
 * with the rules of {@link EncodingUtils#javascriptencode(String)}. Only ASCII bytes are escaped,
 * so UTF-8 text passes through unchanged otherwise.
 */
public class JavascriptOutputStream extends OutputStream {
    private final OutputStream out;
    private char prev;

    public JavascriptOutputStream(OutputStream out) {
        this.out = out;
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        StringBuffer sb = new StringBuffer(len + 16);
        for (int i = off; i < off + len; i++) {
            char c = (char) (b[i] & 0xFF);
            if (c < 0x80) {
                sb.append(EncodingUtils.javascriptEscape(c, prev));
            } else {
                sb.append(c);
            }
            prev = c;
        }
        // every char holds one byte: ISO-8859-1 writes them back unchanged
        out.write(sb.toString().getBytes("ISO-8859-1"));
    }

    public void flush() throws IOException {
        out.flush();
    }
}
