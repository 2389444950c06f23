/*
 * Copies from a RandomAccessSource into an array with one byteAt call per byte; a zero or negative
 * length copies nothing.
 */
package com.tf.io;

import java.io.IOException;

public class SourceUtils {

	/**
	 * Copies length bytes of the source, from srcPos on, into dst at dstPos.
	 */
	public static void copy(RandomAccessSource source, int srcPos, byte[] dst, int dstPos, int length)
		throws IOException {
		for (int i = 0; i < length; i++)
			dst[dstPos + i] = source.byteAt(srcPos + i);
	}
}
