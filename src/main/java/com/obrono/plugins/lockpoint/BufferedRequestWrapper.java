package com.obrono.plugins.lockpoint;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Request wrapper that reads the body into memory, so a handler can inspect it and the servlets
 * behind still read it.
 */
public final class BufferedRequestWrapper extends HttpServletRequestWrapper {
	private final byte[] body;

	public BufferedRequestWrapper(HttpServletRequest request) throws IOException {
		super(request);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		InputStream in = request.getInputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) != -1; )
			buffer.write(chunk, 0, n);
		body = buffer.toByteArray();
	}

	/**
	 * The body in UTF-8, decoded from the request's character encoding, which may be one this
	 * runtime does not know.
	 */
	public byte[] getBody() throws UnsupportedEncodingException {
		String encoding = getCharacterEncoding() == null ? "UTF-8" : getCharacterEncoding();
		return new String(body, encoding).getBytes("UTF-8");
	}

	@Override
	public ServletInputStream getInputStream() {
		final ByteArrayInputStream in = new ByteArrayInputStream(body);
		return new ServletInputStream() {
			public int read() {
				return in.read();
			}

			public boolean isFinished() {
				return in.available() == 0;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener listener) {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public BufferedReader getReader() throws UnsupportedEncodingException {
		String encoding = getCharacterEncoding() == null ? "UTF-8" : getCharacterEncoding();
		return new BufferedReader(new InputStreamReader(getInputStream(), encoding));
	}
}
