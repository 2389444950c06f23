/*
 * Reads a logical stream scattered over blocks of a random-access source, fetching bytes on demand
 * instead of from a loaded array. chain gives each block's start offset in the source, and
 * blockSizes gives its length. blockIndex, blockOffset and absPosition locate the cursor within
 * the current block, and position counts from the stream start. Every read, skip and seek updates
 * them as one unit, and mark and reset save and restore that unit whole.
 */
package com.tf.ole.compound;

import java.io.EOFException;
import java.io.IOException;

class DirectStream implements SeekableStream {

	public static final int NO_VALUE = -1;

	/**
	 * Read through byteAt and SourceUtils.copy; getBuffer hands out the same object.
	 */
	private com.tf.io.RandomAccessSource source;
	int length;
	
	int blockIndex ;
	int position ;
	
	// Used to store the state of a stream,
	int markBlock = NO_VALUE;
	int markPosition = NO_VALUE;
	int blockOffset;
	int absPosition;

	int markOffset = NO_VALUE;
	int markAbsPosition = NO_VALUE;
	
	// The chained blocks in the stream
	protected BlockList chain;
	protected BlockList blockSizes;
	
	DirectStream(com.tf.io.RandomAccessSource source, BlockList chain, BlockList seqSizes, int length) {
		this.source = source;

		blockIndex = 0;
		this.chain = chain;
		this.blockSizes = seqSizes;
		this.length = length;

		position = 0;
		blockOffset = 0;
		absPosition = (int)this.chain.get(blockIndex);
	}
	
	/**
	 * Fails without touching offsets once blockIndex passes the last chain entry.
	 */
	private boolean advanceBlock() throws IOException {
		blockIndex++;
		if (blockIndex >= chain.size()) return false;
		blockOffset = 0;
		absPosition = (int)chain.get(blockIndex);
		return true;
	}

	private void checkRange(int offset, int count) throws IOException {
		// Bounds are checked against the source length; subtracting count keeps the test clear of
		// int overflow.
		if (offset < 0 || count < 0 || offset > source.length() - count)
			throw new IOException("block offset is out of range");
	}
	
	public void close() throws IOException {
		blockIndex = 0;
		position = 0;

		blockOffset = 0;
		absPosition = (int)chain.get(blockIndex);

	}

	public long getPosition() throws IOException {
		return position;
	}

	public Object getBuffer() {
		return source;
	}

	public int getKind() {
		// DEFAULT marks a stream backed by a source, where ChainedStream reports NONE for its
		// array.
		return DEFAULT;
	}

	public void mark(int readlimit) {
		markBlock = blockIndex;
		markPosition = position;

		markOffset = blockOffset;
		markAbsPosition = absPosition;

	}

	public boolean markSupported() {
		return true;
	}

	public int read() throws IOException {

		int remainingInBlock = (int)blockSizes.get(blockIndex) - blockOffset;

		// A cursor sitting at the end of a block moves on only here, when a byte is requested.
		if (remainingInBlock <= 0) {
			if (!advanceBlock())
				throw new EOFException();
		}
		checkRange(absPosition, 1);
		int ret = (source.byteAt(absPosition) & 0xFF);
		blockOffset++;
		absPosition++;
		position++;
		return ret;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] buffer, int startInBuf, int length) throws IOException {
		int totalBlockToRead, leftBytes;

		if (length <= 0)
			return 0;

		int remainingInBlock = (int)blockSizes.get(blockIndex) - blockOffset;

		if (remainingInBlock <= 0) {
			if (!advanceBlock())
				throw new EOFException();
			remainingInBlock = (int)blockSizes.get(blockIndex);
		}

		// A request that fits in the current block takes one copy with no block change.
		if (remainingInBlock >= length) {
			//The current block has enough bytes to read.
			checkRange(absPosition, length);
			com.tf.io.SourceUtils.copy(source,
                 absPosition,
                 buffer,
				startInBuf,
				length);
			// update absPosition and offset
			blockOffset += length;
			absPosition = (int)chain.get(blockIndex) + blockOffset;
			position += length;// update position
			return length;
		} else {
			leftBytes = length;
			while (true) {
				checkRange(absPosition, remainingInBlock);
				com.tf.io.SourceUtils.copy(source,
                     absPosition,
                     buffer,
					length - leftBytes + startInBuf,
					remainingInBlock);
				leftBytes -= remainingInBlock;
				if (leftBytes <= 0)
					break;
				if (!advanceBlock())
					break;
				// blockOffset is set ahead to the end of the coming copy, while absPosition still
				// points at the new block's start for that copy.
				if (leftBytes < blockSizes.get(blockIndex))
					blockOffset = remainingInBlock = leftBytes;
				else
					blockOffset = remainingInBlock = (int)blockSizes.get(blockIndex);
			}
		}
		// Less than length only when the chain ended first. With 10 bytes left, two more 64-byte
		// blocks and length 200, it copies 10, 64 and 64, then returns 138.
		totalBlockToRead = length - leftBytes;
		absPosition = (int)chain.get(blockIndex) + blockOffset;
		position += totalBlockToRead;// update position
		return totalBlockToRead;
	}

	public void reset() throws IOException {
		blockIndex = markBlock;
		position = markPosition;

		blockOffset = markOffset;
		absPosition = markAbsPosition;

	}

	/**
	 * Sums blockSizes until the total reaches pos. A value past the last block listed throws, and
	 * one on a boundary leaves the cursor at the end of the earlier block.
	 */
	public void seek(long pos) throws IOException {
		position = (int)pos;
		int lastblockpos = 0, nextblockpos = 0;
		int k = 0;
		nextblockpos = (int)blockSizes.get(k);
		while (position > nextblockpos) {
			k++;
			if (k >= blockSizes.size() || k >= chain.size())
				throw new IOException("seek pointer is out of range");
			lastblockpos = nextblockpos;
			nextblockpos += blockSizes.get(k);
		}

		blockIndex = k; // start from 0.
		blockOffset = position - lastblockpos;
		absPosition = (int)chain.get(blockIndex) + blockOffset;
	}

	public int getLength() {
		return length;
	}

	public long skip(long n) throws IOException {
		int remainingInBlock = (int)blockSizes.get(blockIndex) - blockOffset;

		if (remainingInBlock <= 0) {
			if (!advanceBlock())
				throw new EOFException();
			remainingInBlock = (int)blockSizes.get(blockIndex);
		}

		// n is a long; the compound add narrows it, so a skip must fit in an int.
		if (remainingInBlock >= n) {
			//The current block has enough bytes to read.
			blockOffset += (int)n;
		} else {
			int leftBytes;
			for (leftBytes = (int) n; true; ) {
				leftBytes -= remainingInBlock;
				if (leftBytes <= 0)
					break;
				if (!advanceBlock()) {
					// Only the bytes actually passed are counted, so position and the return value
					// agree.
					n -= leftBytes;
					break;
				}
				if (leftBytes < blockSizes.get(blockIndex))
					blockOffset = remainingInBlock = leftBytes;
				else
					blockOffset = remainingInBlock = (int)blockSizes.get(blockIndex);
			}
		}
		// updata absPosition
		absPosition = (int)chain.get(blockIndex) + blockOffset;
		position += (int) n;
		return n;
	}


}
