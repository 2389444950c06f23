package com.tf.ole.compatibility;

import com.tf.common.util.ByteCodec;
import com.tf.ole.compound.ClassId;
import com.tf.ole.compound.DirectoryEntry;
import com.tf.ole.compound.IStorage;
import com.tf.ole.compound.IStream;
import com.tf.ole.compound.MemoryStream;
import com.tf.ole.compound.OleStorage;
import com.tf.ole.compound.StorageWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Converts object pools between their string, byte and compound storage
 * representations.
 */

public class ObjectPoolConverter {

	public static final String objectPoolName = "ObjectPool"; //$NON-NLS-1$
	public static final String compObjStreamName = "\u0001CompObj"; //$NON-NLS-1$
	public static final String ocxNameStreamName = "\u0003OCXNAME"; //$NON-NLS-1$
	private static int osCode;
	public static final int windowsOsCode = 0;
	public static final int storageIdOne = 1;
	public static final int storageIdTwo = 2;
	public static final int noStorageId = -1;

	static {
		String os = System.getProperty("os.name").toLowerCase(Locale.US); //$NON-NLS-1$
		if (os.indexOf("windows") != -1) { //$NON-NLS-1$
			osCode = windowsOsCode;
		} else {
			osCode = -1;
		}
	}

	public static boolean isWindows() {
		if (osCode == windowsOsCode)
			return true;
		return false;
	}

	public static void fillPoolFromString(String poolStr, ObjectPool pool)
			throws CompatibilityException {
		IStorage storage = stringToStorage(poolStr);
		addStorageEntries(storage, pool);
	}

	public static void fillPoolFromStorage(IStorage storage, ObjectPool pool)
			throws CompatibilityException {
		if (!storage.getName().equals(objectPoolName)) {
			if (storage.hasChild(objectPoolName))
				storage = storage.getStorage(objectPoolName);
			else
				throw new CompatibilityException(
						"This file has no embedded ole object."); //$NON-NLS-1$
		}
		addStorageEntries(storage, pool);
	}

	static void addStorageEntries(IStorage storage, ObjectPool pool) {
		Enumeration entries = storage.getChildNames();

		while (entries.hasMoreElements()) {
			String child = (String) entries.nextElement();
			IStorage childStorage = storage.getStorage(child);
			if (com.tf.common.debug.DebugLog.enabled) {
				com.tf.common.debug.DebugLog
						.log("[OleConversion].addIStoragesToOleObjectPool(,)" //$NON-NLS-1$
								+ "  storage.getClsid()=" + childStorage.getClassId()); //$NON-NLS-1$
			}
			pool.put(child, new ObjectPoolEntry(childStorage));
		}
	}

	public static void fillPoolFromBytes(byte[] bytes, ObjectPool pool)
			throws CompatibilityException {
		throw new CompatibilityException("Not implemented yet."); //$NON-NLS-1$
	}

	/**
	 * Now for conversion to/from compound storage objects
	 */
	public static IStorage createStorageFromPool(ObjectPool pool)
			throws CompatibilityException, ConversionException {
		DirectoryEntry dir = new DirectoryEntry(objectPoolName, DirectoryEntry.TYPE_STORAGE);
		IStorage topLevel = new IStorage(dir);

		Enumeration entries = pool.getValues();
		while (entries.hasMoreElements()) {
			ObjectPoolEntry entry = (ObjectPoolEntry) entries.nextElement();
			IStorage embStorage = entry.getStorage();
			topLevel.addChild(embStorage);
		}
		return topLevel;
	}

	public static String poolToOleString(ObjectPool pool)
			throws CompatibilityException, ConversionException {
		IStorage storage = createStorageFromPool(pool);
		return storageToOleString(storage);
	}

	public static String storageToOleString(IStorage ole)
			throws CompatibilityException {
		if (!ole.getName().equals(objectPoolName))
			throw new CompatibilityException();

		String result = null;
		byte[] binaryData = null;
		StorageWriter writer = null;
		Enumeration entries = null;
		ByteArrayOutputStream byteOutput = null;

		try {
			entries = ole.getChildNames();
			byteOutput = new ByteArrayOutputStream();
			writer = new StorageWriter(byteOutput);

			while (entries.hasMoreElements()) {
				String child = (String) entries.nextElement();
				IStorage embStorage = ole.getStorage(child);
				byte[] bytes = serializeStorage(embStorage);
				writer.writeStream(child, bytes);
			}
			writer.close();
			binaryData = byteOutput.toByteArray();
			result = StringCodec.encode(binaryData);
			byteOutput.close();
		} catch (Throwable ex) {
			throw new CompatibilityException();
		}
		return result;
	}

	public static IStorage stringToStorage(String strData)
			throws CompatibilityException {
		byte[] binaryData = StringCodec.decode(strData);
		IStorage source = null;
		try {
			source = OleStorage.openStorage(binaryData);
			Enumeration children = source.getChildNames();

			DirectoryEntry dir = new DirectoryEntry(objectPoolName, DirectoryEntry.TYPE_STORAGE);
			IStorage destination = new IStorage(dir);

			while (children.hasMoreElements()) {
				String name = (String) children.nextElement();
				IStream stream = source.getStream(name);
				// each stream holds one embedded storage of the same name
				IStorage embedded = new IStorage(new DirectoryEntry(name, DirectoryEntry.TYPE_STORAGE));
				readEmbeddedStream(stream, embedded);
				destination.addChild(embedded);
			}
			return destination;
		} catch (Exception ex) {
			throw new CompatibilityException();
		}
	}

	public static String storageToHexString(IStorage ole)
			throws CompatibilityException {
		byte[] results = storageToBytes(ole);
		return toHexString(results);
	}

	public static byte[] storageToBytes(IStorage ole)
			throws CompatibilityException {
		byte[] results = null;
		try {
			results = OleEmulation.recordToBytes(OleEmulation.storageToRecord(ole));
		} catch (IOException ex) {
			throw new CompatibilityException();
		}
		return results;
	}

	public static IStorage unpackStorage(String unpackStr)
			throws CompatibilityException {
		return OleEmulation.fromHexString(unpackStr);
	}

	public static String bytesToPackedString(byte[] bytes) throws IOException {
		return OleEmulation.readTrailingString(bytes);
	}

	public static String packString(String inString) throws IOException {
		return OleEmulation.readHexString(inString);
	}

	public static String getUserTypeName(IStorage storage) {
		String result = null;
		if (storage == null) {
			result = null;
		} else {
			result = readCompObjUserType(storage);
		}
		return result;
	}

	public static String getOcxName(IStorage storage) {
		String name = null;
		IStream stream = storage.getStream(ocxNameStreamName);
		if (stream != null) {
			StreamString streamStr;
			try {
				streamStr = new StreamString(stream);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			name = streamStr.getValue();
		}
		return name;
	}

	public static String readCompObjUserType(IStorage storage) {
		String s = null;
		IStream stream = storage.getStream(compObjStreamName);
		if (stream != null) {
			CompObjInfo compObj;
			try {
				compObj = new CompObjInfo(stream);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			s = compObj.getExtraData();
		}
		return s;
	}

	private static void readEmbeddedStream(IStream stream, IStorage storage)
			throws Exception {
		byte[] bytes = null;
		byte[] decodedBytes = null;

		/* Skip the 4-byte length prefix */
		bytes = new byte[4];
		stream.read(bytes);

		/* read the encoded payload that follows */
		bytes = new byte[stream.getSize() - 4];
		stream.read(bytes);

		try {
			decodedBytes = ByteCodec.decode(bytes);
		} catch (Throwable ec) {
			throw new CompatibilityException(ec.toString());
		}
		deserializeStorage(decodedBytes, storage);
	}

	private static byte[] serializeStorage(IStorage embedded) throws Throwable {
		byte[] results = null;
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		byte[] strBytes = serializeStorageContents(embedded);
		int w = strBytes.length;

		// Write out the length of the serialized bytes, low byte first
		int w3 = w >>> 24 & 0xff;
		int w2 = w >>> 16 & 0xff;
		int w1 = w >>> 8 & 0xff;
		int w0 = w >>> 0 & 0xff;
		ostream.write(w0);
		ostream.write(w1);
		ostream.write(w2);
		ostream.write(w3);

		byte[] encodedBytes = ByteCodec.encode(strBytes);
		ostream.write(encodedBytes);

		results = ostream.toByteArray();
		ostream.close();
		return results;
	}

	private static void deserializeStorage(byte[] decodedBytes, IStorage output)
			throws Exception {
		IStream stream = null;
		IStorage storage = OleStorage.openStorage(decodedBytes);
		Enumeration entries = storage.getChildNames();

		while (entries.hasMoreElements()) {
			String streamName = (String) entries.nextElement();
			stream = storage.getStream(streamName);

			byte[] bytes = new byte[stream.getSize()];
			stream.read(bytes);
			MemoryStream mStream = new MemoryStream(bytes);

			DirectoryEntry dir = new DirectoryEntry(streamName, DirectoryEntry.TYPE_STREAM, bytes.length);
			
			IStream sStream = new IStream(dir,mStream);
			output.addChild(sStream);
		}
	}

	public static int[] readCompObjIds(IStorage oleDocument)
			throws CompatibilityException, Exception {
		int[] clsid = null;
		IStream compObjStream = oleDocument.getStream(compObjStreamName);

		if (compObjStream == null) {
			throw new CompatibilityException("Ole Storage has no CompObj stream!"); //$NON-NLS-1$
		}

		CompObjInfo compObj = new CompObjInfo(compObjStream);
		clsid = compObj.getClsid();
		return clsid;
	}

	/* Serializes the streams of a storage into a compound document */
	private static byte[] serializeStorageContents(IStorage storage)
			throws CompatibilityException, Exception {
		byte[] result = null;
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		int[] clsid = readCompObjIds(storage);
		StorageWriter writer = new StorageWriter(ostream, clsid);
		Enumeration children = storage.getChildNames();

		while (children.hasMoreElements()) {
			String child = (String) children.nextElement();
			IStream stream = storage.getStream(child);
			int size = stream.getSize();
			byte[] bytes = null;
			if (size > 0) {
				bytes = new byte[size];
				stream.read(bytes);
				stream.close();
			} else {
				bytes = new byte[0];
			}
			writer.writeStream(child, bytes);
		}
		writer.close();
		result = ostream.toByteArray();
		ostream.close();
		return result;
	}

	/* *** Conversion between bytes and hexadecimal strings *** */
	public static String toHexString(byte[] bytes) {
		String hexString = null;
		int i;
		byte b0;
		byte b1;
		if (bytes == null || bytes.length <= 0)
			return null;

		String hexDigits[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" }; //$NON-NLS-19$ //$NON-NLS-18$ //$NON-NLS-17$ //$NON-NLS-16$ //$NON-NLS-15$ //$NON-NLS-14$ //$NON-NLS-13$ //$NON-NLS-12$ //$NON-NLS-11$ //$NON-NLS-10$ //$NON-NLS-9$ //$NON-NLS-8$ //$NON-NLS-7$ //$NON-NLS-6$ //$NON-NLS-5$ //$NON-NLS-4$ //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
     
		StringBuffer buffer = new StringBuffer(bytes.length * 2);
		for (i = 0; i < bytes.length; i++) {
			b0 = bytes[i];
			b0 = (byte) (b0 & -16);
			b0 = (byte) (b0 >>> 4);
			b0 = (byte) (b0 & 15);
			buffer.append(hexDigits[b0]);

			b1 = bytes[i];
			b1 = (byte) (b1 & 15);
			buffer.append(hexDigits[b1]);
		}
		hexString = new String(buffer);
		return hexString;
	}

	/**
	 * Convert a hex string to bytes. A line feed or space found where a pair
	 * of digits should start is skipped.
	 */
	public static byte[] fromHexString(String hexStr) throws IOException {
		byte[] rawBytes = null;
		int length = hexStr.length();
		int i;
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		String temp = null;

		for (i = 0; i < length - 1; i = i + 2) {
			if (hexStr.charAt(i) == '\n' || hexStr.charAt(i) == ' ') {
				i = i + 1;
			}
			temp = hexStr.substring(i, i + 2);
			int value = Integer.parseInt(temp, 16);
			ostream.write(value);
		}
		rawBytes = ostream.toByteArray();
		ostream.close();
		return rawBytes;
	}

	/******* Writing out a compound storage object *********/

	public static void writeStorageToDocument(StorageWriter writer,
			IStorage storage, int storageId) {
		if (com.tf.common.debug.DebugLog.enabled) {
			com.tf.common.debug.DebugLog.log("[OleConversion].writeIStorageToCompoundDocument(,,) " //$NON-NLS-1$
					+ "storage.getClsid()=" + storage.getClassId()); //$NON-NLS-1$
		}

		String childName = null;
		Enumeration childNames = storage.getChildNames();
		while (childNames.hasMoreElements()) {
			childName = (String) childNames.nextElement();
			IStream stream = storage.getStream(childName);
			ClassId classId = stream.getClassId();
			if (com.tf.common.debug.DebugLog.enabled) {
				com.tf.common.debug.DebugLog
						.log("[OleConversion].writeIStorageToCompoundDocument(,,) " //$NON-NLS-1$
								+ "stream.getClsid()=" + classId); //$NON-NLS-1$
			}

			byte[] bytes = null;
			if (stream.getSize() > 0) {
				bytes = new byte[stream.getSize()];
				try {
					stream.read(bytes);
					stream.close();
				} catch (IOException ex) {
					throw new java.io.UncheckedIOException(ex);
				}
			}
			if (bytes == null)
				bytes = new byte[0];

			if (stream instanceof IStorage) {
				int newStorageId = 0;
				if (storageId == noStorageId)
					newStorageId = writer.createStoragePath(childName, classId);
				else
					newStorageId = writer.createStorage(storageId, childName,
							classId);
				IStorage childStorage = (IStorage) stream;
				writeStorageToDocument(writer, childStorage, newStorageId);
			} else {
				if (storageId == noStorageId)
					writer.writeStream(childName, bytes);
				else {
					if (com.tf.common.debug.DebugLog.enabled) {
						com.tf.common.debug.DebugLog
								.log("[OleConversion].writeIStorageToCompoundDocument(,,) " //$NON-NLS-1$
										+ "storageId : " + storageId + " name : " + childName); //$NON-NLS-1$//$NON-NLS-2$
					}

					writer.writeStream(storageId, childName, bytes);
				}
			}
		}
	}

	public static void writeStorageToDocumentRoot(StorageWriter writer,
			IStorage storage) {
		writeStorageToDocument(writer, storage, noStorageId);
	}

	/* text file IO functions */
	public static void writeTextFile(File outFile, String outString)
			throws FileNotFoundException, IOException {
		BufferedWriter bufWriter = null;
		try {
			bufWriter = new BufferedWriter(new FileWriter(outFile));
			bufWriter.write(outString);
		} finally {
			if (bufWriter != null)
				bufWriter.close();
		}
	}

	public static String readTextFile(File inFile) {
		StringBuffer stringBuf = new StringBuffer();
		BufferedReader reader = null;
		try {
			try {
				reader = new BufferedReader(new FileReader(inFile));
				String line = null;
				while ((line = reader.readLine()) != null) {
					stringBuf.append(line);
				}
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return stringBuf.toString();
	}
}
