package com.norbevia.portal.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads whole files and streams into memory. Bytes are decoded as UTF-8; every source is closed
 * once read.
 */
public class IOUtils {
    public static StringBuffer getFileContents(File file) throws FileNotFoundException, IOException {
        return getInputStreamContents(new FileInputStream(file));
    }

    public static StringBuffer getInputStreamContents(InputStream in) throws IOException {
        if (in == null) {
            throw new FileNotFoundException();
        }
        return getReaderContents(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    public static StringBuffer getReaderContents(Reader reader) throws IOException {
        StringBuffer sb = new StringBuffer();
        try {
            char[] buf = new char[4096];
            for (int n = reader.read(buf); n != -1; n = reader.read(buf)) {
                sb.append(buf, 0, n);
            }
        } finally {
            reader.close();
        }
        return sb;
    }
}
