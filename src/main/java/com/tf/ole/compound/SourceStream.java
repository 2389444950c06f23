/*
 * Reads a random-access source as one flat stream from offset 0, tracking only a position. Reads
 * stop at the source length, seek moves freely, and mark and reset are unsupported.
 */
package com.tf.ole.compound;

import java.io.IOException;

class SourceStream implements OleInput {
	private com.tf.io.RandomAccessSource source;
	private long position = 0;

	public SourceStream(com.tf.io.RandomAccessSource source) {
		this.source = source;
	}

	public void close() throws IOException {
		return;
	}

	public long getPosition() throws IOException {
		return position;
	}

	public Object getBuffer() {
		return source;
	}

	public int getKind() {
		return DEFAULT;
	}

	public void mark(int readlimit) {
		// Throws an Error rather than IOException, so callers must check markSupported first.
		throw new java.lang.IllegalAccessError("mark() is not supported");
	}

	public boolean markSupported() {
		return false;
	}

	public int read() throws IOException {
		if (position < source.length())
			return source.byteAt((int)position++) & 0xFF;
		else {
			return -1;
		}
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (buffer == null) {
			throw new NullPointerException();
		}
		// The argument checks mirror InputStream.read, including the overflow test on offset +
		// length.
		if ((offset < 0) || (offset > buffer.length) || (length < 0) || ((offset + length) > buffer.length) || ((offset + length) < 0)) {
			throw new IndexOutOfBoundsException();
		}
		if (position >= source.length()) {
			return -1;
		}
		// Clips length to what remains: with 100 bytes and position 90, a request for 25 copies
		// 10.
		long pos = position + length;
		if (pos > source.length()) {
			length = (int)(source.length() - position);
		}
		if (length <= 0) {
			return 0;
		}
		for (int i = 0; i < length; i++) {
			buffer[offset + i] = source.byteAt((int)position + i);
		}
		position += length;
		return length;
	}

	public void reset() throws IOException {
		throw new java.lang.IllegalAccessError("reset() is not supported");
	}

	public void seek(long pos) throws IOException {
		// No range check; a later read past the end returns -1.
		position = pos;
	}

	public int getLength() {
		return source.length();
	}

	public long skip(long off) throws IOException {
		// Clips to what remains, as read does.
		off = Math.max(0, Math.min(off, source.length() - position));
		position += off;
		return off;
	}
}
