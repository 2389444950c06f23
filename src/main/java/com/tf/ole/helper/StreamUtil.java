/*
 * Reads and writes four-byte little-endian integers and one-byte-per-char strings on plain
 * streams, so the writers and readers here pair up for round trips.
 */
package com.tf.ole.helper;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Little-endian integers and one-byte-a-char strings on streams.
 */
public class StreamUtil {

	public static int readInt(InputStream in) throws IOException {
		int b0 = in.read();
		int b1 = in.read();
		int b2 = in.read();
		int b3 = in.read();
		// read() returns -1 at end of stream, so OR-ing the four results goes negative if any byte
		// is missing.
		if ((b0 | b1 | b2 | b3) < 0)
			throw new EOFException();
		// Worked example: bytes 10 00 00 00 give 16; a last byte of 0xFF makes the result
		// negative.
		return (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
	}

	/**
	 * Reads length bytes, one char a byte; zero bytes are dropped.
	 */
	public static String readString(InputStream in, long length) throws IOException {
		byte[] bytes = readBytes(in, length);
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] != 0)
				buf.append((char) (bytes[i] & 0xFF));
		}
		return buf.toString();
	}

	public static byte[] readBytes(InputStream in, long n) throws IOException {
		// readFully throws EOFException if the stream ends before n bytes; the DataInputStream
		// wrapper is not closed, so in stays open.
		byte[] bytes = new byte[(int) n];
		new DataInputStream(in).readFully(bytes);
		return bytes;
	}

	public static void writeInt(OutputStream out, long value) throws IOException {
		// Only the low 32 bits are written, least significant byte first, so 258 becomes 02 01 00
		// 00.
		out.write((int) value & 0xFF);
		out.write((int) (value >>> 8) & 0xFF);
		out.write((int) (value >>> 16) & 0xFF);
		out.write((int) (value >>> 24) & 0xFF);
	}

	/**
	 * Writes a byte a char, then a terminating 0.
	 */
	public static void writeString(OutputStream out, String s) throws IOException {
		for (int i = 0; i < s.length(); i++)
			out.write(s.charAt(i));
		out.write(0);
	}
}
