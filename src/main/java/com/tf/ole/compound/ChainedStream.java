/*
 * Reads a logical stream whose bytes lie in separate blocks of one in-memory byte array,
 * presenting them as one continuous sequence. chain holds each block's start offset in data, and
 * blockSizes holds each block's byte count, in the same order. blockIndex, blockOffset and
 * absPosition track the cursor inside a block, while position counts bytes from the stream start.
 * read, skip and seek move these four together, and mark and reset copy them as a set, so code
 * that changes one must update the others.
 */
package com.tf.ole.compound;

import java.io.EOFException;
import java.io.IOException;

class ChainedStream implements SeekableStream {

	public static final int NO_VALUE = -1;

	// The chained blocks in the stream
	private BlockList chain;
	private BlockList blockSizes;
	private int length;
	/**
	 * The whole backing array; chain offsets index straight into it.
	 */
	private byte[] data;

	private int blockIndex = 0;
	private int position;
	// Used to store the state of a stream,
	private int markBlock = NO_VALUE;
	private int markPosition = NO_VALUE;
	private int blockOffset;
	/**
	 * Set to chain.get(blockIndex) + blockOffset after each move, giving the index in data of the
	 * next byte.
	 */
	private int absPosition;

	private int markOffset = NO_VALUE;
	private int markAbsPosition = NO_VALUE;

	protected ChainedStream(
		byte[] stream_data,
		BlockList chain,
		BlockList seq_sizes,
		int length) {

		this.data = stream_data;
		this.chain = chain;
		this.blockSizes = seq_sizes;
		this.length = length;

		position = 0;
		blockOffset = 0;
		absPosition = (int) this.chain.get(blockIndex);
	}

	/**
	 * Moves to the start of the next block, or returns false once the chain is used up; callers
	 * turn that into EOF or a short count.
	 */
	private boolean advanceBlock() throws IOException {
		blockIndex++;
		if (blockIndex >= chain.size())
			return false;
		blockOffset = 0;
		absPosition = (int) chain.get(blockIndex);
		return true;
	}

	private void checkRange(int offset, int count) throws IOException {
		// Written as offset > data.length - count rather than offset + count > data.length, so a
		// large count cannot overflow the sum.
		if (offset < 0 || count < 0 || offset > data.length - count)
			throw new IOException("block offset is out of range");
	}
	public Object getBuffer() {
		return data;
	}
	
	public int getKind() {
		return OleInput.NONE;
	}
	
	public int getLength() {
		return length;
	}
	
 	/**
 	 * Walks the running total of block sizes to find the block holding pos. With sizes 64, 64, 64,
 	 * seek(100) passes 64, stops at 128, and sets blockIndex 1 and blockOffset 36. A pos exactly
 	 * on a boundary, such as 64, stays at the end of block 0, and the next read advances.
 	 */
 	public void seek(long pos) throws IOException {
		position = (int)pos;
		int lastblockpos = 0, nextblockpos = 0;
		int k = 0;
		nextblockpos = (int) blockSizes.get(k);
		while (position > nextblockpos) {
			k++;
			if (k >= blockSizes.size() || k >= chain.size())
				throw new IOException("seek pointer is out of range");
			lastblockpos = nextblockpos;
			nextblockpos += blockSizes.get(k);
		}

		blockIndex = k; // start from 0.
		blockOffset = position - lastblockpos;
		absPosition = (int) chain.get(blockIndex) + blockOffset;
	}

	public int read() throws IOException {

		int remainingInBlock =
			(int) blockSizes.get(blockIndex) - blockOffset;
		// An exhausted block is left only when a byte is actually needed, which is how boundary
		// positions from seek are handled.
		if (remainingInBlock <= 0) {
			if (!advanceBlock())
				throw new EOFException();
		}
		checkRange(absPosition, 1);
		int ret = data[absPosition] & 0xFF;
		blockOffset++;
		absPosition++;

		position++;
		return ret;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] buffer, int startInBuf, int length)
		throws IOException {

		int totalBlockToRead, leftBytes;

		if (length <= 0)
			return 0;

		int remainingInBlock =
			(int) blockSizes.get(blockIndex) - blockOffset;

		if (remainingInBlock <= 0) {
			if (!advanceBlock())
				throw new EOFException();
			remainingInBlock = (int) blockSizes.get(blockIndex);
		}

		// With 10 bytes left in the block and length 25, it copies 10, advances, sets blockOffset
		// to 15, copies 15 from the new block's start, then returns 25.
		if (remainingInBlock >= length) {
			//The current block has enough bytes to read.
			checkRange(this.absPosition, length);
			System.arraycopy(
				this.data,
				this.absPosition,
				buffer,
				startInBuf,
				length);
			// update position and offset
			blockOffset += length;
			absPosition = (int) chain.get(blockIndex) + blockOffset;
			position += length;
			return length;
		} else {
			leftBytes = length;
			while (true) {
				checkRange(this.absPosition, remainingInBlock);
				System.arraycopy(
					this.data,
					this.absPosition,
					buffer,
					length - leftBytes + startInBuf,
					remainingInBlock);
				leftBytes -= remainingInBlock;
				if (leftBytes <= 0)
					break;
				if (!advanceBlock())
					break;
				// blockOffset is set before the copy to where the cursor will be after it, while
				// the copy itself starts from absPosition at the block start.
				if (leftBytes < blockSizes.get(blockIndex))
					blockOffset = remainingInBlock = leftBytes;
				else
					blockOffset = remainingInBlock =
						(int) blockSizes.get(blockIndex);
			}
		}
		// If the chain ran out, leftBytes is still positive and the short count is returned.
		totalBlockToRead = length - leftBytes;
		absPosition = (int) chain.get(blockIndex) + blockOffset;
		position += totalBlockToRead;
		return totalBlockToRead;
	}

	/* The readlimit is ignored.
	 * @see java.io.InputStream#mark(int)
	 */
	public void mark(int readlimit) {
		// Stores the whole cursor, not just position, so reset needs no walk through blockSizes;
		// readlimit is unused.
		markBlock = blockIndex;
		markPosition = position;

		markOffset = blockOffset;
		markAbsPosition = absPosition;
	}
	public synchronized void reset() throws IOException {
		blockIndex = markBlock; 
		position = markPosition; 

		blockOffset = markOffset;
		absPosition = markAbsPosition;
	}
	public boolean markSupported() {
		return true;
	}


	
	public long getPosition() throws IOException {
		return position;
	}

	public long skip(long n) throws IOException {
		int remainingInBlock =
			(int) blockSizes.get(blockIndex) - blockOffset;

		if (remainingInBlock <= 0) {
			if (!advanceBlock())
				throw new EOFException();
			remainingInBlock = (int) blockSizes.get(blockIndex);
		}

		if (remainingInBlock >= n) {
			//The current block has enough bytes to read.
			blockOffset += n;
		} else {
			int leftBytes;
			for (leftBytes = (int) n; true; ) {
				leftBytes -= remainingInBlock;
				if (leftBytes <= 0)
					break;
				if (!advanceBlock()) {
					// Takes off the bytes that could not be skipped, so the return value and
					// position report only what was passed.
					n -= leftBytes;
					break;
				}
				if (leftBytes < blockSizes.get(blockIndex))
					blockOffset = remainingInBlock = leftBytes;
				else
					blockOffset = remainingInBlock =
						(int) blockSizes.get(blockIndex);
			}
		}
		// updata absPosition
		absPosition = (int) chain.get(blockIndex) + blockOffset;
		position += (int) n;
		return n;
	}

	/**
	 * Rewinds to the first block instead of releasing anything, so the stream can be read again.
	 */
	public void close() throws IOException {
		blockIndex = 0;
		position = 0;
		blockOffset = 0;
		absPosition = (int) chain.get(blockIndex);
	}
}
