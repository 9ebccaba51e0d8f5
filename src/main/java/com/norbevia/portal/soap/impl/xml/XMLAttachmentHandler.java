/*
 * Buffers the first attachment it receives into memory and serves it as a stream. handle ignores
 * every attachment after the first, and getInputStream returns null until one has arrived.
 */
package com.norbevia.portal.soap.impl.xml;

import com.norbevia.portal.soap.IAttachmentHandler;
import com.norbevia.portal.utils.io.SharedByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.mail.internet.InternetHeaders;

public class XMLAttachmentHandler implements IAttachmentHandler {

	private InputStream input;
	
	public XMLAttachmentHandler(){
		super();
	}
	
	public InputStream getInputStream() throws UnsupportedEncodingException {
		return input;
	}
	
	/**
	 * The source stream is read to its end in 4096-byte chunks. toStream() then exposes the
	 * buffered bytes as a new stream.
	 */
	public void handle(InputStream input, InternetHeaders headers) throws IOException {
		if (this.input!=null)
			return;
		
		SharedByteArrayOutputStream baos = new SharedByteArrayOutputStream(4096);
		byte[] buf = new byte[4096];
		for (int c=input.read(buf,0,buf.length);c!=-1;c=input.read(buf,0,buf.length))
			baos.write(buf,0,c);
		baos.flush();
		baos.close();			
		this.input = baos.toStream();
	}
}
