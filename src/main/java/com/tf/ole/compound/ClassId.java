/*
 * Holds a 16-byte class identifier and renders it as grouped hex text. toWireBytes reverses the
 * byte order of the first 4, next 2 and next 2 stored bytes before toString formats the groups,
 * while matches compares the stored bytes directly.
 */
package com.tf.ole.compound;

public class ClassId {
	
	public static final int[] CLSID_1 = {6, 9, 2, 0, 0, 0, 0, 0, 192, 0, 0, 0, 0, 0, 0, 70};
	public static final int[] CLSID_2 = CLSID_1;
	public static final int[] CLSID_3 = 	{32, 8, 2, 0, 0, 0, 0, 0, 192, 0, 0, 0, 0, 0, 0, 70};
	public static final int[] CLSID_4 = {16, 141, 129, 100, 155, 79, 207, 17, 134, 234, 0, 170, 0, 185, 41, 232};
	public static final int[] ZERO_CLSID = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	
	byte[] bytes;

	public ClassId() {
	}

	public ClassId(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * Each int is narrowed to a byte, so values above 127 wrap, as in 200 becoming -56; b must
	 * hold at least 16 entries.
	 */
	public ClassId(int[] b) {
		if (bytes == null)
			bytes = new byte[16];
		for (int i = 0; i < 16; i++)
			bytes[i] = (byte) b[i];
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public String toString() {
		int i = 0;
		// Groups of 4, 2, 2, 2 and 6 bytes give the 8-4-4-4-12 digit layout joined by hyphens.
		byte b[] = toWireBytes();
		byte ret[] = new byte[4];
		System.arraycopy(b, i, ret, 0, ret.length);
		i += 4;
		String s = toHexString(ret);
		while (i < 10) {
			ret = new byte[2];
			System.arraycopy(b, i, ret, 0, ret.length);
			String nextS = toHexString(ret);
			i += 2;
			s += "-" + nextS;
		}
		ret = new byte[6];
		System.arraycopy(b, i, ret, 0, ret.length);
		String nextS = toHexString(ret);
		s += "-" + nextS;
		return s;
	}

	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * Reverses bytes 0-3, 4-5 and 6-7 and copies 8-15 unchanged; stored 00 01 02 03 04 05 06 07
	 * becomes 03 02 01 00 05 04 07 06.
	 */
	public byte[] toWireBytes() {
		byte[] temp = new byte[16];
		int index = 0;
		for (int i = 3; i >= 0; i--)
			temp[i] = bytes[index++];
		for (int i = 5; i >= 4; i--)
			temp[i] = bytes[index++];
		for (int i = 7; i >= 6; i--)
			temp[i] = bytes[index++];
		for (int i = 8; i <= 9; i++)
			temp[i] = bytes[index++];
		for (int i = 10; i <= 15; i++)
			temp[i] = bytes[index++];

		return temp;
	}
 
	/**
	 * This method converts a byte-array into a hex String.
	 * @param bytes 	a byte-array
	 * @return a hex-string
	 */
	public static String toHexString(byte[] bytes) {
		if ((bytes == null) || (bytes.length <= 0)) {
			return null;
		}

		final String[] HEX = {"0", "1", "2", "3", "4", "5", "6", "7",
			"8", "9", "A", "B", "C", "D", "E", "F"};

		StringBuffer hexBuf = new StringBuffer(bytes.length << 1);
		byte upBit, loBit;

		for (int i = 0; i < bytes.length; i++) {
			// The final & 0x0f strips the sign bits that the shift carries for negative bytes, so
			// byte 0xAB gives an upper index of 10 and prints "AB".
			upBit = (byte) ((byte) ((byte) (0xf0 & bytes[i]) >>> 4) & 0x0f);
			loBit = (byte) (bytes[i] & 0x0f);
			hexBuf.append(HEX[upBit]);
			hexBuf.append(HEX[loBit]);
		}
		return new String(hexBuf);
	}
	
	/**
	 * Compares the stored arrays of both ids over 16 bytes; each must hold at least that many.
	 */
	public boolean matches(ClassId id) {
		byte[] b2 = id.getBytes();
		for (int i = 0; i < 16; i++)
			if (bytes[i] != b2[i])
				return false;
		return true;
	}

}
