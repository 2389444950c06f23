package com.tf.ole.compound;

/**
 * Growable list of longs, such as block offsets or sizes. get answers -2 for any index outside
 * 0..size-1 instead of throwing.
 */
public class BlockList {

	long[] blocks;
	int count = 0;

	public BlockList() {
		this(4);
	}

	public BlockList(int n) {
		blocks = new long[n];
	}

	public void append(long blockNumber) {
		if (count == blocks.length) {
			// Doubles the capacity when full; an emptied list grows to one.
			long[] temp = new long[Math.max(count * 2, 1)];
			System.arraycopy(blocks, 0, temp, 0, count);
			blocks = temp;
		}
		blocks[count] = blockNumber;
		count++;
	}

	/**
	 * Gives -2 when empty, matching get.
	 */
	public long removeLast() {
		if (count < 1)
			return -2;
		count--;
		return blocks[count];
	}

	public int size() {
		return count;
	}

	public long get(int n) {
		return (n < 0 || n >= count) ? -2L : blocks[n];
	}

	public void set(int n, long v) {
		if (n < 0 || n >= count)
			return;
		blocks[n] = v;
	}

	/**
	 * remove the first element from list.
	 * 
	 * @return the removed element, or -2 if the list is empty
	 */
	public long removeFirst() {
		if (count < 1)
			return -2;
		long ret = blocks[0];
		long[] tail = new long[blocks.length - 1];// save the tail.
		System.arraycopy(blocks, 1, tail, 0, blocks.length - 1);
		count--;
		blocks = tail;
		return ret;
	}

}
