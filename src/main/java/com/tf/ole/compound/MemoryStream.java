/*
 * Adapts a byte array to OleInput on top of ByteArrayInputStream, reusing its buf, pos, count and
 * mark fields.
 */
package com.tf.ole.compound;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class MemoryStream extends ByteArrayInputStream
	implements OleInput {

	public MemoryStream(byte[] buf) {
		super(buf);
	}

	public MemoryStream(byte[] buf, int offset, int length) {
		super(buf, offset, length);
	}

	public void seek(long pos) throws IOException {
		// Positions past the end are clamped to count, so only negative values throw.
		if (pos > count) pos = count;
		if (pos < 0 || pos > count)
			throw new IOException("seek pointer is out of range");
		this.pos = (int)pos;
	}

	public int getCount() {
		return count;
	}

	public Object getBuffer() {
		return buf;
	}

	public int getKind() {
		return NONE;
	}

	/**
	 * With the offset constructor, count is an end index into buf, not the slice length.
	 */
	public int getLength() {
		return count;
	}
	
	/**
	 * readlimit is ignored; the mark never expires.
	 */
	public void mark(int readlimit) {
		mark = pos;
	}

	public synchronized void reset() {
		pos = mark;
	}

	/**
	 * Rewinds instead of releasing the array, so the stream can be read again.
	 */
	public void close() {
		pos = 0;
	}
	public long getPosition() throws IOException {
		return pos;
	}

}
