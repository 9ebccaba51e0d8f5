package com.norbevia.portal.utils;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Static encoders for URLs, XML/HTML text, JavaScript string literals and binary data. A null
 * string is encoded as an empty one.
 *
 * The boolean of the base64/web64 methods says whether the data is compressed: encoding with true
 * deflates the bytes first (see {@link #compress}), decoding with true inflates them after.
 */
public class EncodingUtils {

    /**
     * @param form true for form style (a space becomes '+'), false for "%20"
     */
    public static String urlencode(String s, String charset, boolean form) {
        if (s == null) {
            return "";
        }
        String encoded = URLEncoder.encode(s, Charset.forName(charset));
        return form ? encoded : encoded.replace("+", "%20");
    }

    public static String urldecode(String s, String charset) {
        if (s == null) {
            return "";
        }
        return URLDecoder.decode(s, Charset.forName(charset));
    }

    /**
     * Appends s with the XML special characters as entities.
     */
    public static void xmlEncode(String s, StringBuffer out) {
        encodeMarkup(s, out, "&apos;");
    }

    public static void htmlencode(String s, StringBuffer out) {
        encodeMarkup(s, out, "&#39;");
    }

    private static void encodeMarkup(String s, StringBuffer out, String apos) {
        if (s == null) {
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append(apos); break;
            default: out.append(c);
            }
        }
    }

    /**
     * s escaped for the inside of a JavaScript string literal (either quote).
     */
    public static String javascriptencode(String s) {
        StringBuffer sb = new StringBuffer();
        javascriptencode(s, sb);
        return sb.toString();
    }

    public static void javascriptencode(String s, StringBuffer out) {
        if (s == null) {
            return;
        }
        char prev = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            out.append(javascriptEscape(c, prev));
            prev = c;
        }
    }

    /**
     * The text that stands for c in a JavaScript string literal; prev is the character before it,
     * so that "</" (which would end an inline script) becomes "<\/".
     */
    static String javascriptEscape(char c, char prev) {
        switch (c) {
        case '\\': return "\\\\";
        case '"': return "\\\"";
        case '\'': return "\\'";
        case '\n': return "\\n";
        case '\r': return "\\r";
        case '\t': return "\\t";
        case '/': return prev == '<' ? "\\/" : "/";
        default:
            if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                String hex = Integer.toHexString(c);
                return "\\u" + "0000".substring(hex.length()) + hex;
            }
            return String.valueOf(c);
        }
    }

    public static String base64encode(byte[] data, boolean compressed) {
        return Base64.getEncoder().encodeToString(compressed ? compress(data) : data);
    }

    /**
     * Line breaks and other characters outside the base64 alphabet are skipped.
     */
    public static byte[] base64decode(String s, boolean compressed) {
        byte[] data = Base64.getMimeDecoder().decode(s);
        return compressed ? decompress(data) : data;
    }

    /**
     * URL-safe base64 ('-' and '_', no padding), for path segments and parameters.
     */
    public static String web64encode(byte[] data, boolean compressed) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(compressed ? compress(data) : data);
    }

    public static byte[] web64decode(String s, boolean compressed) {
        byte[] data = Base64.getUrlDecoder().decode(s);
        return compressed ? decompress(data) : data;
    }

    /**
     * Deflates data (zlib format).
     */
    public static byte[] compress(byte[] data) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return out.toByteArray();
    }

    private static byte[] decompress(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3 + 64);
        byte[] buf = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IllegalArgumentException("truncated compressed data");
                }
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("invalid compressed data", e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
