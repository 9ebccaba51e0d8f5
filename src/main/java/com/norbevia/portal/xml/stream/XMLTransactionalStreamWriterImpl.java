/*
 * Buffers XML writes in nested levels so that a section of output can be kept or thrown away after
 * it has been written. Each level has its own XMLStreamWriter over the shared
 * MultiBufferOutputStream and records the buffer it started in, and every write method forwards to
 * the writer of the current level. begin opens a level, commit closes it and keeps its buffers,
 * and rollback discards every buffer from that level's first one to the stream's active buffer.
 * Calls to begin must be matched by commit or rollback in nesting order, since each acts only on
 * the innermost level.
 */
package com.norbevia.portal.xml.stream;

import com.norbevia.portal.utils.IMultiBuffer;
import com.norbevia.portal.utils.MultiBufferOutputStream;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XMLTransactionalStreamWriterImpl implements XMLTransactionalStreamWriter{
  /**
   * Starting capacity of the per-level arrays; nesting deeper than this makes begin grow them.
   */
  private static final int INITIAL_STREAMS_SIZE = 4;
  /**
   * Slot i holds the writer for nesting level i; slot 0 is the outermost level, created by the
   * constructor.
   */
  private XMLStreamWriter writers[];
  /**
   * Buffer each level began writing into, which is the lower bound of what rollback discards for
   * that level.
   */
  private int bufferIDs[];
  private MultiBufferOutputStream out;
  /**
   * Index of the innermost open level, read by every forwarded call.
   */
  private int active;
  /**
   * Runs begin while writers is still null, which only sets up level 0 over the stream's current
   * buffer instead of nesting.
   */
  public XMLTransactionalStreamWriterImpl(MultiBufferOutputStream out) throws XMLStreamException{
    this.out = out;
    begin();
  }
  public MultiBufferOutputStream getOutputStream(){
    return out;
  }

  @Override
  public void begin() throws XMLStreamException {
    if(writers == null){
      writers = new XMLStreamWriter[INITIAL_STREAMS_SIZE];
      bufferIDs = new int[INITIAL_STREAMS_SIZE];
      active = 0;
      writers[active]= XMLStreamFactory.createXMLStreamWriter(out);
      bufferIDs[active]=out.getActiveBuffer();
    }else{
      //Add a charactersto ensure that the startElement will be flushed immediately
      writers[active].writeCharacters("");
      
      // Flushing the outer level pushes its pending text out before the new buffer is created, so
      // that text sits ahead of the nested level's buffer and is not discarded by its rollback.
      flush();      
      //Add a new one
      active++;
      // Growth multiplies the length by itself, so a full array of 4 becomes 16 and a full 16
      // becomes 256; both arrays grow together so their indexes stay aligned.
      if(writers.length==active){
        
        XMLStreamWriter[] newwriters = new XMLStreamWriter[writers.length*writers.length];
        System.arraycopy(writers, 0, newwriters, 0, writers.length);
        writers=newwriters;
        int[] newbuffersIDs = new int[bufferIDs.length*bufferIDs.length];
        System.arraycopy(bufferIDs, 0, newbuffersIDs, 0, bufferIDs.length);
        bufferIDs=newbuffersIDs;
        
      }
      //create a new buffer
      bufferIDs[active] = out.createBuffer(32);
      writers[active]= XMLStreamFactory.createXMLStreamWriter(out);
      // Copying the enclosing level's namespace context lets prefixes bound outside this level
      // resolve inside it.
      writers[active].setNamespaceContext(writers[active-1].getNamespaceContext());
    }
  }  

  @Override
  public void commit() throws XMLStreamException {
    // Level 0 is never committed, so a commit with no nested level open does nothing.
    if(active > 0){
      
      //close the stream writer but not the stream
      writers[active].flush();
      writers[active].close();
      // Clearing the slot and its id lets a later begin reuse this index; the committed output
      // stays in out, unlike with rollback.
      writers[active]=null;
      bufferIDs[active]=0;
      //Create the next buffer
      out.createBuffer(32);
      active--;
    }
  }

  @Override
  public void rollback() throws XMLStreamException {
    // The writer is dropped without a flush, so output it still holds is not written.
    writers[active]=null;
    // The range runs to the active buffer, so it also covers buffers added by nested levels that
    // committed inside this one.
    out.discardBuffers(bufferIDs[active],out.getActiveBuffer());
    active--;
    
  }

  @Override
  public IMultiBuffer getInternalBuffers() {
    return out;
  }

  @Override
  public void writeStartElement(String localName) throws XMLStreamException {
    // Every write and namespace call below goes to the innermost level's writer, so its output
    // lands in that level's buffers.
    writers[active].writeStartElement(localName);
  }

  @Override
  public void writeStartElement(String prefix, String localName)
      throws XMLStreamException {
    writers[active].writeStartElement(prefix, localName);
  }

  @Override
  public void writeStartElement(String prefix, String localName,
      String namespaceURI) throws XMLStreamException {
    writers[active].writeStartElement(prefix, localName, namespaceURI);
  }

  @Override
  public void writeEmptyElement(String localName) throws XMLStreamException {
    writers[active].writeEmptyElement(localName);
  }

  @Override
  public void writeEmptyElement(String namespaceURI, String localName)
      throws XMLStreamException {
    writers[active].writeEmptyElement(namespaceURI, localName);
  }

  @Override
  public void writeEmptyElement(String prefix, String namespaceURI,
      String localName) throws XMLStreamException {
    writers[active].writeEmptyElement(prefix, namespaceURI, localName);
  }

  @Override
  public void writeEndElement() throws XMLStreamException {
    writers[active].writeEndElement();
  }

  @Override
  public void writeEndDocument() throws XMLStreamException {
    writers[active].writeEndDocument();
  }

  @Override
  public void close() throws XMLStreamException {
    // Closes only the current level's writer; enclosing levels and out stay open.
    writers[active].close();
  }

  @Override
  public void flush() throws XMLStreamException {
    writers[active].flush();
  }

  @Override
  public void writeAttribute(String localName, String value)
      throws XMLStreamException {
    writers[active].writeAttribute(localName, value);
  }

  @Override
  public void writeAttribute(String prefix, String namespaceURI,
      String localName, String value) throws XMLStreamException {
    writers[active].writeAttribute(prefix, namespaceURI, localName, value);
  }

  @Override
  public void writeAttribute(String namespaceURI, String localName, String value)
      throws XMLStreamException {
    writers[active].writeAttribute(namespaceURI, localName, value);
  }

  @Override
  public void writeNamespace(String prefix, String namespaceURI)
      throws XMLStreamException {
    writers[active].writeNamespace(prefix, namespaceURI);
  }

  @Override
  public void writeDefaultNamespace(String namespaceURI)
      throws XMLStreamException {
    writers[active].writeDefaultNamespace(namespaceURI);
  }

  @Override
  public void writeComment(String data) throws XMLStreamException {
    writers[active].writeComment(data);
  }

  @Override
  public void writeProcessingInstruction(String target)
      throws XMLStreamException {
    writers[active].writeProcessingInstruction(target);
  }

  @Override
  public void writeProcessingInstruction(String target, String data)
      throws XMLStreamException {
    writers[active].writeProcessingInstruction(target,data);
  }

  @Override
  public void writeCData(String data) throws XMLStreamException {
    writers[active].writeCData(data);
  }

  @Override
  public void writeDTD(String dtd) throws XMLStreamException {
    writers[active].writeDTD(dtd);
  }

  @Override
  public void writeEntityRef(String name) throws XMLStreamException {
    writers[active].writeEntityRef(name);
  }

  @Override
  public void writeStartDocument() throws XMLStreamException {
    writers[active].writeStartDocument();
  }

  @Override
  public void writeStartDocument(String version) throws XMLStreamException {
    writers[active].writeStartDocument(version);
  }

  @Override
  public void writeStartDocument(String encoding, String version)
      throws XMLStreamException {
    writers[active].writeStartDocument(encoding, version);
  }

  @Override
  public void writeCharacters(String text) throws XMLStreamException {
    writers[active].writeCharacters(text);
  }

  @Override
  public void writeCharacters(char[] text, int start, int len)
      throws XMLStreamException {
    writers[active].writeCharacters(text, start, len);
  }

  @Override
  public String getPrefix(String uri) throws XMLStreamException {
    return writers[active].getPrefix(uri);
  }

  @Override
  public void setPrefix(String prefix, String uri) throws XMLStreamException {
    writers[active].setPrefix(prefix, uri);
  }

  @Override
  public void setDefaultNamespace(String uri) throws XMLStreamException {
    writers[active].setDefaultNamespace(uri);
  }

  @Override
  public void setNamespaceContext(NamespaceContext context)
      throws XMLStreamException {
    writers[active].setNamespaceContext(context);
  }

  @Override
  public NamespaceContext getNamespaceContext() {
    // Each level has its own namespace context; begin copies it in from the enclosing level, but
    // commit does not copy bindings back out.
    return writers[active].getNamespaceContext();
  }

  @Override
  public Object getProperty(String name) throws IllegalArgumentException {
    return writers[active].getProperty(name);
  }

  @Override
  public XMLTransactionalStreamWriter spawnNewWriter() throws XMLStreamException {
    // The returned writer starts at its own level 0 over a multibuffer spawned from out, with
    // levels separate from this one.
    return new XMLTransactionalStreamWriterImpl(out.spawnMultiBuffer());
  }

}
