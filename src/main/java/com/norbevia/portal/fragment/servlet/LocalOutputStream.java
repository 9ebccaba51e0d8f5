package com.norbevia.portal.fragment.servlet;

import java.io.ByteArrayOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * Captures everything an included resource writes; toString() gives it back as text in the
 * platform charset, the one the writer of LocalResponse encodes with.
 */
public class LocalOutputStream extends ServletOutputStream {

	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public void write(int b) {
		buffer.write(b);
	}

	public void write(byte[] b, int off, int len) {
		buffer.write(b, off, len);
	}

	public boolean isReady() {
		return true;
	}

	public void setWriteListener(WriteListener writeListener) {
		throw new IllegalStateException("no asynchronous output");
	}

	public String toString() {
		return buffer.toString();
	}
}
