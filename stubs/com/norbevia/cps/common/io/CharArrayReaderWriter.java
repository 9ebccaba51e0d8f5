// Stand-in for the maker's char buffer (not available): a growing character buffer written as a Writer and
// read back as a Reader.
package com.norbevia.cps.common.io;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.Reader;

public class CharArrayReaderWriter extends CharArrayWriter
{
    public CharArrayReaderWriter(int initialSize)
    {
        super(initialSize);
    }

    /** A reader over what has been written so far. */
    public synchronized Reader convert()
    {
        return new CharArrayReader(buf, 0, count);
    }

    /** The backing buffer; only the first getBufSize() characters are content. */
    public synchronized char[] getBuf()
    {
        return buf;
    }

    public synchronized int getBufSize()
    {
        return count;
    }
}
