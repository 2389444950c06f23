/*
 * Reads header fields through a CompoundFileReader at fixed byte offsets; construction fails
 * unless the first eight bytes equal SIGNATURE.
 */
package com.tf.ole.compound;

import java.io.IOException;

/**
 * The fields of the compound file header that the reader needs.
 */
class CompoundHeader {
	static final int[] SIGNATURE = {0xD0, 0xCF, 0x11, 0xE0, 0xA1, 0xB1, 0x1A, 0xE1};

	int bigBlockSize;
	int smallBlockSize;
	long sectorTableCount;
	long directoryStartSector;
	long shortSectorTableStart;

	CompoundHeader(CompoundFileReader reader) throws IOException, CompoundFileException {
		for (int i = 0; i < SIGNATURE.length; i++) {
			if (reader.readUByte(i) != SIGNATURE[i])
				throw new CompoundFileException("Not a compound file");
		}
		// Offsets 30 and 32 hold size exponents rather than sizes, so a stored 12 gives 4096-byte
		// blocks and a stored 6 gives 64-byte blocks.
		bigBlockSize = 1 << reader.readUShort(30);
		smallBlockSize = 1 << reader.readUShort(32);
		sectorTableCount = reader.readUInt32(44);
		directoryStartSector = reader.readUInt32(48);
		shortSectorTableStart = reader.readUInt32(60);
	}
}
