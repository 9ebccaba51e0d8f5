package com.norbevia.portal.utils.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A ByteArrayOutputStream whose contents can be read back without a copy.
 */
public class SharedByteArrayOutputStream extends ByteArrayOutputStream {

    public SharedByteArrayOutputStream(int size) {
        super(size);
    }

    /**
     * A stream over the bytes written so far. It shares the buffer, so it must be read before
     * more is written or the stream is reset.
     */
    public InputStream toStream() {
        return new ByteArrayInputStream(buf, 0, count);
    }
}
