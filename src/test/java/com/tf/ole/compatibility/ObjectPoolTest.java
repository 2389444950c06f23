package com.tf.ole.compatibility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import org.junit.Test;

import com.tf.ole.compound.ClassId;
import com.tf.ole.compound.IStorage;
import com.tf.ole.compound.IStream;
import com.tf.ole.compound.OleStorage;
import com.tf.ole.compound.StorageWriter;
import com.tf.ole.helper.StreamUtil;

public class ObjectPoolTest {

	static final int[] CLSID = ClassId.CLSID_4;
	static final byte[] DATA = new byte[5000];
	static final byte[] INNER = "inner bytes".getBytes();
	static {
		for (int i = 0; i < DATA.length; i++)
			DATA[i] = (byte) (i * 13);
	}

	static byte[] compObj(String userType) {
		CompObjInfo info = new CompObjInfo();
		info.clsid = CLSID;
		info.ansiName = info.unicodeName = "Type";
		info.ansiLength = info.unicodeLength = 5;
		info.extraData = userType;
		info.extraLength = userType.length() + 1;
		return info.toBytes();
	}

	/** Root with ObjectPool/_1001 (CompObj, OCXNAME, Data, Sub/Inner) and ObjectPool/_1002 (CompObj). */
	static IStorage document() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StorageWriter writer = new StorageWriter(out);
		writer.writeStream("WordDocument", new byte[100]);
		int pool = writer.createStoragePath("/ObjectPool/");
		int first = writer.createStorage(pool, "_1001", new ClassId(CLSID));
		writer.writeStream(first, "\u0001CompObj", compObj("Paint Picture"));
		writer.writeStream(first, "\u0003OCXNAME", "Control1".getBytes());
		writer.writeStream(first, "Data", DATA);
		int sub = writer.createStorage(first, "Sub");
		writer.writeStream(sub, "Inner", INNER);
		int second = writer.createStorage(pool, "_1002");
		writer.writeStream(second, "\u0001CompObj", compObj("Chart"));
		writer.close();
		return OleStorage.openStorage(out.toByteArray());
	}

	static byte[] bytes(IStream stream) throws IOException {
		byte[] b = new byte[stream.getSize()];
		stream.read(b);
		stream.close();
		return b;
	}

	static int count(IStorage storage) {
		int n = 0;
		for (Enumeration e = storage.getChildNames(); e.hasMoreElements(); e.nextElement())
			n++;
		return n;
	}

	static ObjectPoolEntry entry(ObjectPool pool, String key) {
		return (ObjectPoolEntry) pool.get(key);
	}

	@Test
	public void poolFromDocumentOrObjectPoolStorage() throws Exception {
		IStorage root = document();
		assertEquals(2, new ObjectPool(root).size());
		assertEquals(2, new ObjectPool(root.getStorage("ObjectPool")).size());
		try {
			new ObjectPool(root.getStorage("ObjectPool").getStorage("_1001"));
			fail();
		} catch (CompatibilityException e) {
			assertEquals("This file has no embedded ole object.", e.getMessage());
		}
	}

	@Test
	public void storageEntry() throws Exception {
		ObjectPool pool = new ObjectPool(document());
		ObjectPoolEntry first = entry(pool, "_1001");
		assertEquals(ObjectPoolEntry.KIND_STORAGE, first.getKind());
		assertEquals("Paint Picture", first.getDisplayString());
		assertEquals("Control1", first.getOcxName());
		assertNull(entry(pool, "_1002").getOcxName());
		assertTrue(first.getClsid().matches(new ClassId(CLSID)));
		String hex = first.convertToString(1);
		assertEquals(hex, first.convertToString(1));
		assertTrue(hex.matches("[0-9A-F]+"));
	}

	@Test
	public void hexEntryGivesBackTheStorage() throws Exception {
		String hex = entry(new ObjectPool(document()), "_1001").convertToString(1);
		ObjectPoolEntry text = new ObjectPoolEntry(hex, ObjectPoolEntry.KIND_TEXT);
		assertEquals(hex, text.convertToString(1));
		assertEquals("Paint Picture", text.getDisplayString());
		String longName = String.format("%0199d", 0).replace('0', 'A');
		String longHex = "0105000002000000C8000000" + String.format("%0398d", 0).replace("00", "41") + "00";
		assertEquals(longName, new ObjectPoolEntry(longHex, ObjectPoolEntry.KIND_TEXT).getDisplayString());

		IStorage storage = text.getStorage();
		assertEquals(4, count(storage));
		assertArrayEquals(DATA, bytes(storage.getStream("Data")));
		assertArrayEquals("Control1".getBytes(), bytes(storage.getStream("\u0003OCXNAME")));
		assertArrayEquals(compObj("Paint Picture"), bytes(storage.getStream("\u0001CompObj")));
		IStorage sub = storage.getStorage("Sub");
		assertEquals(1, count(sub));
		assertArrayEquals(INNER, bytes(sub.getStream("Inner")));
	}

	@Test
	public void binaryEntryAndNativeRecord() throws Exception {
		OleStreamHeader record = new OleStreamHeader();
		record.formatMarker = OleEmulation.FORMAT_MARKER;
		record.version = OleEmulation.STREAM_TYPE;
		record.typeName = "Package";
		record.typeNameLength = 8;
		record.nativeData = "not a compound file".getBytes();
		record.nativeSize = record.nativeData.length;
		byte[] bytes = OleEmulation.recordToBytes(record);
		assertEquals("Package", new ObjectPoolEntry(bytes, ObjectPoolEntry.KIND_BINARY).getDisplayString());
		assertEquals(3, count(new ObjectPoolEntry(bytes, ObjectPoolEntry.KIND_BINARY).getStorage()));

		IStorage temp = OleEmulation.bytesToStorage(bytes);
		assertEquals(OleEmulation.TEMP_STORAGE_NAME, temp.getName());
		assertEquals(3, count(temp));
		byte[] nativeStream = bytes(temp.getStream(OleEmulation.OLE10_NATIVE_STREAM));
		assertEquals(record.nativeSize, nativeStream[0]);
		assertEquals("Package", new CompObjInfo(temp.getStream(OleEmulation.COMP_OBJ_STREAM)).getExtraData());
		assertEquals(20, temp.getStream(OleEmulation.OLE_STREAM).getSize());
	}

	@Test
	public void oleStringRoundTrip() throws Exception {
		String text = new ObjectPool(document()).toOleString();
		ObjectPool loaded = new ObjectPool(text, ObjectPool.modeLoad);
		assertEquals(2, loaded.size());
		IStorage first = entry(loaded, "_1001").getStorage();
		assertArrayEquals(DATA, bytes(first.getStream("Data")));
		assertArrayEquals("Control1".getBytes(), bytes(first.getStream("\u0003OCXNAME")));
		assertEquals("Chart", entry(loaded, "_1002").getDisplayString());

		assertEquals(text, loaded.toOleString());
		assertEquals("Paint Picture", entry(loaded, "_1001").getDisplayString());
		String hex = entry(loaded, "_1001").convertToString(1);
		assertEquals(hex, entry(loaded, "_1001").convertToString(1));
		assertEquals(2, count(loaded.toStorage()));

		File file = File.createTempFile("pool", ".txt");
		ObjectPoolConverter.writeTextFile(file, text);
		assertEquals(text, ObjectPoolConverter.readTextFile(file));
		file.delete();
	}

	@Test
	public void unsupportedModesAndKinds() throws Exception {
		try {
			new ObjectPool("", ObjectPool.modeDeprecated);
			fail();
		} catch (DeprecatedException e) {
		}
		try {
			new ObjectPool(new byte[0]);
			fail();
		} catch (CompatibilityException e) {
			assertEquals("Not implemented yet.", e.getMessage());
		}
		try {
			new ObjectPoolEntry("41", ObjectPoolEntry.KIND_TEXT).convertToBytes(1);
			fail();
		} catch (ConversionException e) {
			assertEquals("Not implemented yet.", e.getMessage());
		}
	}

	@Test
	public void readsSecondRecord() throws Exception {
		OleStreamHeader record = new OleStreamHeader();
		record.typeName = "Package";
		record.typeNameLength = 8;
		record.nativeData = new byte[] {1, 2, 3};
		record.nativeSize = 3;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] first = OleEmulation.recordToBytes(record);
		out.write(first, 0, first.length - 8);
		int[] fields = {OleEmulation.FORMAT_MARKER, 5, 5};
		for (int i = 0; i < fields.length; i++)
			StreamUtil.writeInt(out, fields[i]);
		StreamUtil.writeString(out, "META");
		for (int i = 0; i < 2; i++)
			StreamUtil.writeInt(out, 0);
		StreamUtil.writeInt(out, 10);
		out.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 9, 8});
		byte[] bytes = out.toByteArray();

		OleStreamHeader[] records = OleEmulation.readRecords(new ByteArrayInputStream(bytes), bytes.length);
		assertArrayEquals(record.nativeData, records[0].nativeData);
		assertEquals("META", records[1].typeName);
		assertArrayEquals(new byte[] {9, 8}, records[1].nativeData);
	}

	@Test
	public void conversionErrors() throws Exception {
		ObjectPoolEntry object = new ObjectPoolEntry("x", ObjectPoolEntry.FORMAT_OBJECT);
		try {
			object.getDisplayString();
			fail();
		} catch (ConversionException e) {
		}
		try {
			object.getStorage();
			fail();
		} catch (ConversionException e) {
		}
		try {
			new ObjectPoolEntry(new byte[1], ObjectPoolEntry.FORMAT_OBJECT).convertToString(1);
			fail();
		} catch (ConversionException e) {
		}
		ObjectPool pool = new ObjectPool(document());
		try {
			entry(pool, "_1001").convertToString(0);
			fail();
		} catch (ConversionException e) {
		}
		pool.put("_1003", new ObjectPoolEntry(pool.toStorage().getStorage("_1001").getStorage("Sub")));
		try {
			pool.toOleString();
			fail();
		} catch (CompatibilityException e) {
		}
	}
}
