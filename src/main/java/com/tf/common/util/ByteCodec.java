/*
 * Deflate-compresses a byte array with zlib defaults and inflates it back. Each call creates, uses
 * and ends its own Deflater or Inflater, and collects output through a 4096-byte buffer.
 */
package com.tf.common.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compresses bytes; decode gives back what encode was given.
 */
public class ByteCodec {

	public static byte[] encode(byte[] bytes) {
		Deflater deflater = new Deflater();
		deflater.setInput(bytes);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// finish() was called before this loop, so deflate keeps emitting until all input is
		// flushed and finished() turns true.
		while (!deflater.finished())
			out.write(buffer, 0, deflater.deflate(buffer));
		deflater.end();
		return out.toByteArray();
	}

	public static byte[] decode(byte[] bytes) throws DataFormatException {
		Inflater inflater = new Inflater();
		inflater.setInput(bytes);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!inflater.finished()) {
			int n = inflater.inflate(buffer);
			// A pass that yields zero bytes while needing input or a dictionary can never
			// progress, so throwing here stops short input from looping forever.
			if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
				throw new DataFormatException("truncated data");
			out.write(buffer, 0, n);
		}
		inflater.end();
		return out.toByteArray();
	}
}
