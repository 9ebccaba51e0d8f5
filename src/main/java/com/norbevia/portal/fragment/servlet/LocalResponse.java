/*
 * Captures what an included resource writes, instead of letting it reach the client, and returns
 * it as an input stream. Either getOutputStream or getWriter may be used, not both, and
 * getResponseInputStream is called once writing is done; it flushes and closes whichever one was
 * used.
 */
package com.norbevia.portal.fragment.servlet;

import com.norbevia.portal.common.logging.ServiceLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class LocalResponse extends HttpServletResponseWrapper {

	private LocalOutputStream out;
	private PrintWriter writer;

	public LocalResponse(HttpServletResponse response) {
		super(response);
	}

	public ServletOutputStream getOutputStream() throws IOException {
		if (writer != null) {
			// Writer and stream exclude each other, as in a normal servlet response; repeated
			// calls on the same one return the same object.
			throw new IllegalStateException("getPortletOutputStream can't be used after getWriter was invoked");
		}
		if (out == null) {
			out = new LocalOutputStream();
		}
		return out;
	}

	public PrintWriter getWriter() throws IOException {
		if (out != null && writer == null) {
			throw new IllegalStateException("getWriter can't be used after getOutputStream was invoked");
		}
		if (writer == null) {
			out = new LocalOutputStream();
			writer = new PrintWriter(out);
		}
		return writer;
	}

	public InputStream getResponseInputStream(ServiceLogger logger) {
		if (writer != null) {
			writer.flush();
			writer.close();
			if (out != null) {
				// getBytes without a charset encodes the captured text in the platform default
				// charset.
				return new ByteArrayInputStream(out.toString().getBytes());
			}
		} else if (out != null) {
			try {
				out.flush();
				out.close();
				return new ByteArrayInputStream(out.toString().getBytes());
			} catch (IOException e) {
				if (logger.isErrorEnabled()) {
					logger.error("an IO exception occurred", e);
				}
			}
		}

		// null means the included resource never asked for a stream or a writer.
		return null;
	}
}
