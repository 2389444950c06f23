package com.tf.ole.compound;

import java.io.IOException;

import com.tf.io.RandomAccessSource;

/**
 * Entry points that parse a compound file and hand back its root storage.
 */
public class OleStorage {

	/**
	 * Reads through the random-access source instead of loading a byte array.
	 */
	public static IStorage openStorage(RandomAccessSource rafile)
		throws OleFormatException, IOException {
		CompoundFileReader reader = new CompoundFileReader(rafile);
		return reader.getRootStorage();
	}

	/**
	 * Open stream to OLE
	 * 
	 * @param content
	 *            the raw content
	 * @return the root storage
	 * @throws OleFormatException
	 * @throws IOException
	 */
	public static IStorage openStorage(byte[] content)
		throws OleFormatException, IOException {
		CompoundFileReader reader = new CompoundFileReader(content);
		return reader.getRootStorage();
	}

}
