/*
 * Readers fetch one byte per byteAt call and bound their indices by length(); only byteAt may
 * throw IOException.
 */
package com.tf.io;

import java.io.IOException;

/**
 * Bytes that can be read at any index, such as a file or a buffer. The caller of
 * OleStorage.openStorage supplies the implementation.
 */
public interface RandomAccessSource {

	public byte byteAt(int index) throws IOException;

	public int length();
}
