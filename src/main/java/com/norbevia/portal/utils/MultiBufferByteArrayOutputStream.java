package com.norbevia.portal.utils;

import com.norbevia.portal.utils.io.SharedByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * This class is an extension of <code>MultiBufferOutputStream</code> with support for storing the contents
 * to a logical byte array for efficient data retrieval.  It is based on the original class
 * <code>ByteArrayOutputStream</code>.
 * 
 */
public class MultiBufferByteArrayOutputStream extends MultiBufferOutputStream
{
    /**
     * Common view over a plain byte buffer and a nested multi-buffer, so one array can hold both
     * in output order.
     */
    private interface PrivateByteArrayOutputStream
    {
       void write(byte[] b, int off, int len);
       void write(int b) throws IOException;
       void writeTo(OutputStream out) throws IOException;
       void reset();
       void copyTo(byte[] newbuf, int pos);
       int size();
       void close() throws IOException;
       InputStream toStream();
       int getID();
    }

    /**
     * Static, so buffer identifiers are drawn from one counter shared by all instances. The first
     * is 1.
     */
    private static int nextID = 0;

    private class RegularByteArrayOutputStream extends SharedByteArrayOutputStream implements PrivateByteArrayOutputStream
    {
        private int id;
        private RegularByteArrayOutputStream(int size)
        {
            super(size);
            synchronized(MultiBufferByteArrayOutputStream.class)
            {
                id = ++nextID;
            }
        }

        public void copyTo(byte[] newbuf, int pos)
        {
             // Copies only the count valid bytes, not the whole backing array.
             System.arraycopy(this.buf, 0, newbuf, pos, this.count);
        }

        public int getID()
        {
           return id;
        }
    }


    private class MultiBufferPrivateByteArrayOutputStream implements PrivateByteArrayOutputStream
    {
      private int id;
      /**
       * Child multi-buffer made by spawnMultiBuffer; this slot stands for the child's whole
       * content.
       */
      private MultiBufferByteArrayOutputStream out;
      private MultiBufferPrivateByteArrayOutputStream(MultiBufferByteArrayOutputStream out)
      {
         this.out = out;
         synchronized(MultiBufferByteArrayOutputStream.class)
         {
            id = ++nextID;
         }
      }

      public  int getID()
      {
         return id;
      }

      public  void copyTo(byte[] newbuf, int pos)
       {
         // Flattened first; copyTo's caller advances by size(), which must equal bytes.length.
         byte[] bytes = out.toByteArray();
         System.arraycopy(bytes, 0, newbuf, pos, bytes.length);
       }

      public  void close() throws IOException
       {
            out.close();
       }

      public  void reset()
       {
            out.reset();
       }

      public  int size()
       {
            return out.size();
       }

      public  InputStream toStream()
       {
           return out.toStream();
       }

      public  void write(byte[] b, int off, int len)
       {
            out.write(b, off, len);
       }

      public  void write(int b) throws IOException
       {
            out.write(b);
       }

      public  void writeTo(OutputStream out) throws IOException
       {
         this.out.writeTo(out);
       }
    }


    /**
     * The streams being manipulated during writes.  Note: Allow empty elements in the set in order to
     * reduce array expansions and element moves on insertion and removal.
     */
    private PrivateByteArrayOutputStream[] streams;

    /**
     * The index of the selected active stream into the streams array.
     */
    private int active;

    /**
     * The initial size to allocate the array of streams.
     */
    private static final int INITIAL_STREAMS_SIZE = 4;

    /**
     * Creates a new instance of <code>MultiBufferByteArrayOutputStream</code>.
     */
    public MultiBufferByteArrayOutputStream()
    {
        // active starts at -1; createBuffer increments it to 0 for the first buffer.
        streams = new PrivateByteArrayOutputStream[INITIAL_STREAMS_SIZE];
        active = -1;
        createBuffer(32);
    }

    /**
     * Creates a new instance of <code>MultiBufferByteArrayOutputStream</code> with an initial buffer.
     *
     * @param size   The initial size of the buffer.
     */
    public MultiBufferByteArrayOutputStream(int size)
    {
        streams = new PrivateByteArrayOutputStream[INITIAL_STREAMS_SIZE];
        active = -1;
        createBuffer(size);
    }


    public int createBuffer(int size)
    {
        return createBufferHelper( new RegularByteArrayOutputStream(size) );
    }

    /**
     * Spawns a newly created instance of <code>MultiBufferOutputStream</code> that is owned by this
     * <code>IMultiBuffer</code> object.  The newly created instance is an independent buffer multi-buffer object
     * that can only be manipulated by this <code>IMultiBuffer</code> object.
     *
     * @return The newly created multi-buffer output stream object.  This method never returns null.
     */
    public MultiBufferOutputStream spawnMultiBuffer()
    {
       // The child goes right after the active buffer, then a new plain buffer goes after the
       // child and becomes active. Example: [A] becomes [A, child, B] with B active, so later
       // writes follow the child's content.
       MultiBufferByteArrayOutputStream multiBuffer = new MultiBufferByteArrayOutputStream();
       createMultiBuffer(multiBuffer);
       createBuffer(32);
       return multiBuffer;
    }


    /**
     * Gets the identifier of the active output stream buffer for the <code>OutputStream</code> obtained from this
     * multi-buffer object.
     *
     * @return The identifier of the currently active buffer.  This identifier can be used to switch the active
     *         buffer at a later time using the <code>setActiveBuffer</code> call to switch back to this same buffer later.
     */
     public int getActiveBuffer()
     {
        // Throws when active is -1, for example after the active buffer's range is discarded from
        // slot 0.
        return streams[active].getID();
     }


    /**
     * Sets the identifier of the active output streambuffer for the the <code>OutputStream</code> obtained from this
     * multi-buffer object.
     *
     * @param bufferID  The identifier of the buffer to switch to as the active buffer when writing to this multi-buffer.
     *
     * @return   The identifier of the previously active buffer prior to switching the active buffer to the buffer
     *           referenced by the buffer identifier.
     *
     * @exception IllegalArgumentException  The <code>bufferID</code> is not a valid buffer identifier for this multi-buffer.
     */
     public int setActiveBuffer(int bufferID)
     {
         for( int i=0; i<streams.length; ++i )
         {
            if(streams[i] != null  && streams[i].getID() == bufferID )
            {
               // Returns the previous identifier so the caller can switch back later.
               int currentID = getActiveBuffer();
               active = i;
               return currentID;
            }
         }
         throw new IllegalArgumentException("Invalid buffer identifier");
     }


    /**
     * Discards a buffer from this multi-buffer object.  If the buffer being discarded is the selected active
     * buffer for the multi-buffer then the previous buffer before the active one, if any, is selected to be made active.
     *
     * @param bufferID  The identifier of the buffer to discard.  The identifier must reference a valid buffer for this
     *                  multi-buffer object.
     *
     * @exception IllegalArgumentException  The <code>bufferID</code> is not a valid buffer identifier for this multi-buffer.
     */
     public void discardBuffer(int bufferID)
     {
         discardBuffers(bufferID, bufferID);
     }

    /**
     * Discards a contiguous range of buffers from this multi-buffer object.  If the range of buffers being discarded
     * include the current active buffer then the previous buffer of the range, if any, is selected.
     *
     * @param fromBufferID  The identifier of the first buffer in the range of buffers to be discarded.
     * @param toBufferID    The identifier of the last buffer in the range of buffers to be discarded.  The identifiers
     *                      must reference valid buffers for this multi-buffer object, with the first one
     *                      preceding or equal to the last one.
     *
     * @exception IllegalArgumentException The identifiers specified does not determine a contiguous range of buffers
     *            that belong to the multi-buffer.
     */
     public void discardBuffers(int fromBufferID, int toBufferID)
     {
        for( int i=0; i<streams.length; ++i )
         {
            if( streams[i] != null  && streams[i].getID() == fromBufferID )
            {
               // Starts at i, so from and to may be the same buffer. To must not precede from in
               // array order, or the method throws.
               for( int j=i; j<streams.length; ++j )
               {
                  if( streams[j] != null  && streams[j].getID() == toBufferID )
                  {
                     // Non-null entries are packed at the front, so c is the number of buffers
                     // removed. Example: from and to at slots 1 and 2 of [a,b,c,d] leaves
                     // [a,d,null,null] with c = 2.
                     int c = j - i + 1;
                     System.arraycopy(streams,j+1,streams,i,streams.length - j - 1);
                     Arrays.fill(streams,streams.length-c,streams.length,null);
                     // An active index past the range is moved back by c; one inside the range
                     // moves to the buffer before it. Example: active 3 (d) becomes 1, still d.
                     if(active > j )
                     {
                        active -= c;
                     }
                     else if(active >= i )
                     {
                        active = i - 1;
                     }
                     return;
                  }
               }
            }
         }

         throw new IllegalArgumentException("Invalid buffer identifiers");
     }


    /**
     * The total number of buffers published by this multi-buffer object.
     *
     * @return  The total number of buffers published by this multi-buffer object.
     */
     public int countBuffers()
     {
        int count = 0;
        for(int i=0; i<streams.length; ++i)
        {
           if(streams[i] != null) ++count;
        }
        return count;
     }


   /**
     * Writes the specified byte to the active buffer.
     *
     * @param b the byte to be written.
     */
    public void write(int b) throws IOException
    {
        streams[active].write(b);
    }

    /**
    * Writes <code>len</code> bytes from the specified byte array
    * starting at offset <code>off</code> to the active buffer.
    *
    * @param   b     the data.
    * @param   off   the start offset in the data.
    * @param   len   the number of bytes to write.
    */
    public synchronized void write(byte b[], int off, int len)
    {
       streams[active].write(b, off, len);
    }


   /**
    * Writes the complete contents of this <code>MultiBufferByteArrayOutputStream</code> to
    * the specified output stream argument.
    *
    * @param      out   the output stream to be written to.
    * @throws     IOException  if an I/O error occurs.
    */
   public synchronized void writeTo(OutputStream out) throws IOException
   {
       // Array order is output order; null slots only occur past the packed entries.
       for( int i=0; i<streams.length; ++i )
       {
           if( streams[i] != null )
           {
               streams[i].writeTo(out);
           }
       }
   }


    /**
     * Resets every buffer of this <code>MultiBufferByteArrayOutputStream</code>, so that all currently
     * accumulated output in the output stream is discarded. The output stream
     * can be used again, reusing the already allocated buffer space.
     *
     */
    public synchronized void reset()
    {
        for( int i=0; i<streams.length; ++i )
        {
           if( streams[i] != null )
           {
              streams[i].reset();
           }
        }
    }


    /**
     * Creates a newly allocated byte array. Its size is the current
     * size of this output stream and the valid contents of the buffers
     * have been copied into it.
     *
     * @return  the current contents of this output stream, as a byte array.
     * @see     #size()
     */
    public synchronized byte toByteArray()[]
    {
       byte[] newbuf = new byte[size()];
       int pos = 0;
       for(int i=0; i<streams.length; ++i)
       {
          if(streams[i] != null)
          {
             streams[i].copyTo(newbuf,pos);
             // Advances by size(), which must match the number of bytes copyTo wrote.
             pos += streams[i].size();
          }
       }

      return newbuf;
  }


  /**
    * Returns the current total size of the buffers.
    *
    * @return  the number of valid bytes in this output stream.
    */
   public int size()
   {
       int size=0;
       for(int i=0; i<streams.length; ++i)
       {
          if(streams[i] != null)
          {
              size += streams[i].size();
          }
       }
       return size;
   }


  /**
   * Closes every buffer of this output stream.
   */
   public void close() throws IOException
   {
       for(int i=0; i<streams.length; ++i)
       {
          if(streams[i] != null)
          {
              streams[i].close();
          }
       }
   }


 /**
   * Converts the buffer's contents into a string, translating bytes into
   * characters according to the platform's default character encoding.
   *
   * @return String translated from the buffer's contents.
   */
   public String toString()
   {
       // Decodes with the platform default charset.
       return new String(toByteArray());
   }


 /**
   * Converts the buffer's contents into a string, translating bytes into
   * characters according to a specified character encoding.
   *
   * @param   enc  a character-encoding name.
   * @return String translated from the buffer's contents.
   * @throws UnsupportedEncodingException
   *         If the named encoding is not supported.
   */
   public String toString(String enc) throws UnsupportedEncodingException
   {
       return new String(toByteArray(), enc);
   }


   public InputStream toStream()
   {
        // Sized by the non-null count, so every element of inputs is filled.
        InputStream[] inputs = new InputStream[countBuffers()];
        int j=0;
        for(int i=0; i<streams.length; ++i)
        {
            if(streams[i] != null)
            {
                inputs[j++] = streams[i].toStream();
            }
        }
        // SequenceInputStream reads the buffers one after another in array order.
        return new SequenceInputStream( new ArrayEnumeration(inputs) );
   }


   /**
    * Adds the given multi-buffer object as a buffer in this multi-buffer object.
    *
    * @return  The identifier of the buffer proxying the given multi-buffer object.
    */
   private int createMultiBuffer(MultiBufferByteArrayOutputStream multiBuffer)
   {
        return createBufferHelper( new MultiBufferPrivateByteArrayOutputStream(multiBuffer) );
   }


   private int createBufferHelper(PrivateByteArrayOutputStream outputStream)
   {
       // Do we need to expand to hold extra streams?
       if(streams[streams.length-1] != null)
       {
          // Grow the array to the square of its current length
          PrivateByteArrayOutputStream[] newstreams = new PrivateByteArrayOutputStream[streams.length * streams.length];
          // A full last slot means the packed array is full. Length grows by squaring: 4, 16, 256.
          System.arraycopy(streams,0,newstreams,0,streams.length);
          streams = newstreams;
       }

       // Inserts right after the active buffer, shifting later ones right by one. The dropped last
       // slot is null because of the check above.
       ++active;
       System.arraycopy(streams,active,streams,active+1,streams.length-active-1);
       streams[active] = outputStream;

       // The new buffer is now active, so its identifier is returned.
       return getActiveBuffer();
   }


   /**
    * Yields the array elements in index order; an empty array yields none.
    */
   private class ArrayEnumeration implements Enumeration
   {
        int index;
        Object[] objArray;

        ArrayEnumeration(Object[] objs)
        {
            objArray = objs;
            index = 0;
        }

        public boolean hasMoreElements() {
            return index < objArray.length;
        }

        public Object nextElement() {
            return objArray[index++];
        }
    }
}
