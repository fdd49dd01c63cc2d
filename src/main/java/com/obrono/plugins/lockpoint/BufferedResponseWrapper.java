package com.obrono.plugins.lockpoint;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Response wrapper that captures the output of servlets in memory and
 * records the status code that was set.
 */
public final class BufferedResponseWrapper extends HttpServletResponseWrapper {
		private BufferingOutputStream buffer;
		private PrintWriter writer;
		/**
		 * Matches the servlet default until a status is set, an error is sent or a redirect is
		 * issued.
		 */
		private int statusCode = HttpServletResponse.SC_OK;

		/**
		 * Convert content in the buffer stream to a string
		 *
		 * @return content in the buffer stream as a string
		 */
		public final String toString() {
				// Decodes the buffered bytes with the platform default charset.
				if (writer != null)
						writer.flush();
				return buffer.toString();
		}

		/**
		 * Get the data that has been redirected into the buffer
		 *
		 * @return a byte array of data from the request
		 */
		final public byte[] getContent()
		{
				if (writer != null)
						writer.flush();
				return buffer.getBytes();
		}

		/**
		 * Construct a new response wrapper, which stores output in a temporary stream.
		 *
		 * @param response response to wrap
		 */
		public BufferedResponseWrapper(HttpServletResponse response) {
				super(response);
				buffer = new BufferingOutputStream();
		}

		final public PrintWriter getWriter() {
				// One writer over the buffer; getContent and toString flush it.
				if (writer == null)
						writer = new PrintWriter(buffer);
				return writer;
		}

		final public ServletOutputStream getOutputStream() {
				return buffer;
		}

		final public void setStatus(int sc) {
				// Recorded after the wrapped call, so a call that throws leaves the previous code
				// in place.
				super.setStatus(sc);
				statusCode = sc;
		}

		final public void setStatus(int sc, String msg) {
				super.setStatus(sc, msg);
				statusCode = sc;
		}

		final public void sendError(int sc, String msg) throws IOException {
				super.sendError(sc, msg);
				statusCode = sc;
		}

		final public void sendError(int sc) throws IOException {
				super.sendError(sc);
				statusCode = sc;
		}

		final public void sendRedirect(String location) throws IOException {
				super.sendRedirect(location);
				statusCode = HttpServletResponse.SC_MOVED_TEMPORARILY;
		}

		final public int getStatusCode() {
				return statusCode;
		}
}
