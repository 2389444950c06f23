/*
 * Exposes one directory entry as an InputStream, handing each read, skip, seek and mark call to an
 * optional OleInput. Name, class id and size come from the entry. Without a stream, reads return
 * -1, skip and available return 0, and position is -1.
 */
package com.tf.ole.compound;

import java.io.IOException;
import java.io.InputStream;

public class IStream extends InputStream implements StreamKind {
	private DirectoryEntry entry;
	private OleInput stream;

	public IStream(DirectoryEntry entry) {
		this.entry = entry;
	}

	/**
	 * The entry supplies metadata only; the stream supplies the bytes.
	 */
	public IStream(DirectoryEntry entry, OleInput stream) {
		this.entry = entry;
		this.stream = stream;
	}
	
	public String getName() {
		return entry.name;
	}
	public ClassId getClassId() {
		return entry.classId;
	}

	public int getSize() {
		// The entry size is narrowed to int.
		return (int)entry.size;
	}

	public int read() throws IOException {
		return stream != null ? stream.read() : -1;
	}

	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	public int read(byte[] buffer, int index, int length) throws IOException {
		return stream != null ? stream.read(buffer, index, length) : -1;
	}

	public long skip(long n) throws IOException {
		return stream != null ? stream.skip(n) : 0;
	}

	/**
	 * Returns what is left of the stream after the current position.
	 */
	public int available() throws IOException {
		// Measured from the stream's own length, not the entry size.
		return stream != null ? stream.getLength() - (int) stream.getPosition() : 0;
	}

	public void close() throws IOException {
		if (stream != null)
			stream.close();
	}

	public synchronized void mark(int readlimit) {
		if (stream != null)
			stream.mark(readlimit);
	}

	public synchronized void reset() throws IOException {
		if (stream != null)
			stream.reset();
	}

	public boolean markSupported() {
		return stream != null ? stream.markSupported() : false;
	}

	public void seek(long pos) throws IOException {
		if (stream != null)
			stream.seek(pos);
	}
	
	public long getPosition() throws IOException {
		return stream != null ? stream.getPosition() : -1;
	}

	@Deprecated
	public DirectoryEntry getEntry() {
		return entry;
	}

	@Deprecated
	public OleInput getStream() {
		return stream;
	}

}
