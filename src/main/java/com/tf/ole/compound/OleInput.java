package com.tf.ole.compound;

import java.io.IOException;

/**
 * Common cursor interface for compound-file streams. The implementations here return NONE from
 * getKind when getBuffer is a byte array, and DEFAULT when it is a RandomAccessSource.
 */
public interface OleInput {
	public static final int NONE = 0;
	public static final int DEFAULT = 1;

	public Object getBuffer();

	public int getLength();

	public int getKind();

	public int read() throws IOException;

	public int read(byte[] buffer) throws IOException;

	public int read(byte[] buffer, int start, int count) throws IOException;

	/**
	 * Seek the input stream.
	 *
	 * @param pos the position.
	 * @exception IOException if any I/O error occurs.
	 */
	public void seek(long pos) throws IOException;

	public void close() throws IOException;

	public long skip(long off) throws IOException;

	public void mark(int readlimit);

	public void reset() throws IOException;

	public boolean markSupported();

	public long getPosition() throws IOException;

}
