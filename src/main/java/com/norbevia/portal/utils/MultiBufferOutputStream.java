package com.norbevia.portal.utils;

import java.io.OutputStream;

/**
 * An <code>OutputStream</code> that stores its contents in multiple
 * buffers and can spawn nested multi-buffer streams.
 */
public abstract class MultiBufferOutputStream extends OutputStream implements IMultiBuffer
{
     /**
      * Returns a nested stream; the concrete subclass decides how it joins the parent's output.
      */
     public abstract MultiBufferOutputStream spawnMultiBuffer();
}
