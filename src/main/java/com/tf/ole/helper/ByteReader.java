/*
 * Every read takes an absolute offset, so callers compute each field position themselves and no
 * read depends on an earlier one.
 */
package com.tf.ole.helper;

import java.io.IOException;

/**
 * Little-endian reads at absolute offsets.
 */
public interface ByteReader {

	public int readUByte(int offset) throws IOException;

	public int readUShort(int offset) throws IOException;

	public long readUInt32(int offset) throws IOException;

	public String readString(int offset, int length) throws IOException;
}
