/*
 * Declares a StAX XMLStreamWriter that adds begin, commit and rollback operations, exposes its
 * internal buffers as an IMultiBuffer, and can spawn another writer of the same type.
 */
package com.norbevia.portal.xml.stream;

import com.norbevia.portal.utils.IMultiBuffer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public interface XMLTransactionalStreamWriter extends XMLStreamWriter 
{
  public void   begin() throws XMLStreamException;
  public void   commit() throws XMLStreamException;
  public void   rollback() throws XMLStreamException;
  public IMultiBuffer getInternalBuffers();  
  public XMLTransactionalStreamWriter spawnNewWriter() throws XMLStreamException;

}
