package com.obrono.plugins.lockpoint;

import java.io.ByteArrayOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * Buffer in memory what's written to the stream.
 */
public final class BufferingOutputStream extends ServletOutputStream {
		private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		@Override
		final public void write(int i) {
				// Only the single-byte write is overridden, so array writes arrive here one byte
				// at a time.
				buffer.write(i);
		}

		/** The buffer never blocks. */
		@Override
		final public boolean isReady() {
				return true;
		}

		@Override
		final public void setWriteListener(WriteListener writeListener) {
				throw new UnsupportedOperationException("Buffered output is not asynchronous");
		}

		@Override
		final public String toString() {
				return buffer.toString();
		}

		/**
		 * Get a byte array of the data written into the temporary buffer
		 * 
		 * @return bytes of the data that was written into the buffer.
		 */
		final public byte[] getBytes()
		{
				// Returns a copy; later writes do not change it.
				return buffer.toByteArray();
		}

}
