/*
 * Builds compound files with StorageWriter, opens them through OleStorage from byte arrays and
 * from a RandomAccessSource, and checks stream contents, seeking, marking, class ids and the child
 * tree. One test lays out a file of 4096-byte sectors by hand through writeEntry and writeInt.
 * Another rewrites a sector-table slot in a written file so the directory chain loops. The rest
 * cover BlockList reuse, duplicate names, non-compound bytes, StorageWriter.main and
 * queryInterface.
 */
package com.tf.ole.compound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;

import org.junit.Test;

import com.tf.io.RandomAccessSource;
import com.tf.ole.property.PropertyStorage;

public class CompoundFileTest {

	/**
	 * Byte i is i*7+seed cut to eight bits, so SMALL and LARGE differ at every index and misplaced
	 * bytes show up.
	 */
	static byte[] pattern(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 7 + seed);
		return b;
	}

	/**
	 * Sizes the array from getSize and fills it with one read call; the stream is left open.
	 */
	static byte[] readAll(IStream stream) throws IOException {
		byte[] b = new byte[stream.getSize()];
		stream.read(b);
		return b;
	}

	static final byte[] SMALL = pattern(300, 1);
	static final byte[] LARGE = pattern(9000, 2);
	static final ClassId CLASS_ID = new ClassId(ClassId.CLSID_4);

	/** Root streams small and large, /a/b/ with a stream in b, and storage c with a class id. */
	static byte[] sampleFile() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StorageWriter writer = new StorageWriter(out);
		writer.writeStream("Small", SMALL);
		writer.writeStream("Large", LARGE);
		int b = writer.createStoragePath("/a/b/");
		writer.writeStream(b, "Inner", SMALL);
		int c = writer.createStorage(0, "c", CLASS_ID);
		writer.writeStream(c, "Big", LARGE);
		writer.close();
		return out.toByteArray();
	}

	/**
	 * Array-backed, so the RandomAccessSource overload of openStorage sees exactly the bytes the
	 * byte[] overload gets.
	 */
	static class ArraySource implements RandomAccessSource {
		final byte[] data;
		ArraySource(byte[] data) { this.data = data; }
		public byte byteAt(int index) { return data[index]; }
		public int length() { return data.length; }
	}

	/**
	 * Shared by both open paths, so the two paths are held to identical results.
	 */
	private void checkStreams(IStorage root) throws IOException {
		assertEquals(300, root.getStream("Small").getSize());
		assertArrayEquals(SMALL, readAll(root.getStream("Small")));
		assertArrayEquals(LARGE, readAll(root.getStream("Large")));

		IStream large = root.getStream("Large");
		// After seek(5000) and one read the position is 5001; mark records it, skip moves to 5101,
		// and reset must bring it back to 5001.
		large.seek(5000);
		assertEquals(LARGE[5000] & 0xFF, large.read());
		large.mark(0);
		assertEquals(100, large.skip(100));
		assertEquals(LARGE[5101] & 0xFF, large.read());
		large.reset();
		assertEquals(5001, large.getPosition());
		byte[] part = new byte[1000];
		large.read(part);
		for (int i = 0; i < part.length; i++)
			assertEquals(LARGE[5001 + i], part[i]);
		large.close();
		// After close, read() returns byte 0 again, so close rewinds this stream rather than
		// invalidating it.
		assertEquals(LARGE[0] & 0xFF, large.read());

		IStream small = root.getStream("Small");
		small.seek(130);
		assertEquals(SMALL[130] & 0xFF, small.read());
	}

	@Test
	public void readsStreamsFromBytes() throws Exception {
		IStorage root = OleStorage.openStorage(sampleFile());
		assertEquals("Root Entry", root.getName());
		checkStreams(root);
	}

	@Test
	public void readsStreamsFromRandomAccessSource() throws Exception {
		IStorage root = OleStorage.openStorage(new ArraySource(sampleFile()));
		checkStreams(root);

		// Over the 300-byte SMALL, a skip of 10 and one read leave 289 bytes, so a skip of 1000
		// returns 289 and the next read returns -1.
		SourceStream source = new SourceStream(new ArraySource(SMALL));
		assertEquals(10, source.skip(10));
		assertEquals(SMALL[10] & 0xFF, source.read());
		assertEquals(289, source.skip(1000));
		assertEquals(-1, source.read());
	}

	static void writeEntry(byte[] b, int index, String name, int type, int right, int child, int start, int size) {
		// The record goes at 2 * 4096, which is sector 1 after the 4096-byte header; each char's
		// low byte sits at an even offset, and offset 64 gets the byte count with terminator, e.g.
		// 22 for Root Entry.
		int off = 2 * 4096 + 128 * index;
		for (int i = 0; i < name.length(); i++)
			b[off + 2 * i] = (byte) name.charAt(i);
		b[off + 64] = (byte) (2 * name.length() + 2);
		b[off + 66] = (byte) type;
		// Offset/value pairs: the left sibling is always -1, then right sibling, child, start
		// sector and size.
		int[] fields = {68, -1, 72, right, 76, child, 116, start, 120, size};
		for (int i = 0; i < fields.length; i += 2)
			writeInt(b, off + fields[i], fields[i + 1]);
	}

	@Test
	public void readsFileOf4096ByteSectors() throws Exception {
		// Seven 4096-byte units: the header plus sectors 0 to 5.
		byte[] b = new byte[7 * 4096];
		for (int i = 0; i < 8; i++)
			b[i] = (byte) CompoundHeader.SIGNATURE[i];
		b[26] = 4;
		// CompoundHeader computes 1 << 12 = 4096 for sectors and 1 << 6 = 64 for mini sectors.
		b[30] = 12;
		b[32] = 6;
		// Offset/value pairs that CompoundHeader reads: one sector-table sector at 44, directory
		// at sector 1 at 48, and the short sector table at sector 4 at 60; offset 76 lists sector
		// 0 as the table.
		int[] header = {44, 1, 48, 1, 56, 4096, 60, 4, 64, 1, 68, -2, 76, 0};
		for (int i = 0; i < header.length; i += 2)
			writeInt(b, header[i], header[i + 1]);
		// sector 0 FAT, 1 directory, 2 and 3 "A", 4 mini FAT, 5 mini stream
		int[] fat = {-3, -2, 3, -2, -2, -2};
		// -2 ends each chain, so A runs from sector 2 to sector 3 and ends there.
		for (int i = 0; i < fat.length; i++)
			writeInt(b, 4096 + 4 * i, fat[i]);
		// Mini sector 0 chains to 1, which ends the chain, so B's 100 bytes take two 64-byte mini
		// sectors.
		writeInt(b, 5 * 4096, 1);
		writeInt(b, 5 * 4096 + 4, -2);
		// Root's start sector 5 and size 128 cover two mini sectors; child 1 reaches A, and A's
		// right link reaches B.
		writeEntry(b, 0, "Root Entry", 5, -1, 1, 5, 128);
		writeEntry(b, 1, "A", 2, 2, -1, 2, 8192);
		writeEntry(b, 2, "B", 2, -1, -1, 0, 100);
		// Sector n starts at (n + 1) * 4096, so A's sector 2 begins at 3 * 4096 and the mini
		// stream in sector 5 at 6 * 4096.
		System.arraycopy(LARGE, 0, b, 3 * 4096, 8192);
		System.arraycopy(SMALL, 0, b, 6 * 4096, 100);

		IStorage root = OleStorage.openStorage(b);
		assertArrayEquals(Arrays.copyOf(LARGE, 8192), readAll(root.getStream("A")));
		assertArrayEquals(Arrays.copyOf(SMALL, 100), readAll(root.getStream("B")));
	}

	@Test
	public void blockListGrowsAgainAfterBeingEmptied() {
		BlockList list = new BlockList(1);
		// After its only element is removed, an append must still land at index 0.
		list.append(5);
		assertEquals(5, list.removeFirst());
		list.append(7);
		assertEquals(7, list.get(0));
	}

	@Test
	public void writerRefusesDuplicateRootNames() throws Exception {
		// Reusing a root name throws IllegalArgumentException, whether the repeated entry is a
		// stream or a storage.
		StorageWriter writer = new StorageWriter(new ByteArrayOutputStream());
		writer.writeStream("Same", SMALL);
		writer.createStorage(0, "Storage");
		try {
			writer.writeStream("Same", SMALL);
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			writer.createStorage(0, "Storage");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void writtenTreeReadsBack() throws Exception {
		IStorage root = OleStorage.openStorage(sampleFile());
		// sampleFile never gives the root a class id, so this value comes from StorageWriter
		// itself.
		assertEquals("00020906-0000-0000-C000-000000000046", root.getClassId().toString());
		IStorage b = root.getStorage("a").getStorage("b");
		assertArrayEquals(SMALL, readAll(b.getStream("Inner")));
		IStorage c = root.getStorage("c");
		assertTrue(c.getClassId().matches(CLASS_ID));
		assertEquals("64818D10-4F9B-11CF-86EA-00AA00B929E8", c.getClassId().toString());
		assertArrayEquals(LARGE, readAll(c.getStream("Big")));
		assertTrue(!c.getClassId().matches(root.getClassId()));

		int names = 0;
		for (Enumeration e = root.getChildNames(); e.hasMoreElements(); e.nextElement())
			names++;
		// Four root children: Small, Large, a and c.
		assertEquals(4, names);
	}

	@Test
	public void refusesBytesThatAreNoCompoundFile() throws Exception {
		try {
			OleStorage.openStorage(new byte[1024]);
			fail();
		} catch (CompoundFileException e) {
		}
	}

	@Test
	public void refusesLoopingSectorChain() throws Exception {
		byte[] data = sampleFile();
		// Offset 76 gives the first sector-table sector and 48 the directory start; with this
		// writer's 512-byte sectors, pointing the directory's table slot at itself makes its chain
		// loop.
		int fatSector = readInt(data, 76);
		int dirSector = readInt(data, 48);
		writeInt(data, (fatSector + 1) * 512 + 4 * dirSector, dirSector);
		try {
			OleStorage.openStorage(data);
			fail();
		} catch (StorageException e) {
			assertEquals(OleResources.getString("INVALID_FORMAT_DEPOT_INFINITY_LOOP"), e.getMessage());
			// Checks that the resource key resolved to a non-empty message.
			assertTrue(e.getMessage().length() > 0);
		}
	}

	static int readInt(byte[] b, int off) {
		// The top byte is not masked, so its sign carries through and a stored -2 reads back as
		// -2.
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | b[off + 3] << 24;
	}

	static void writeInt(byte[] b, int off, int v) {
		// Little-endian; each shift and byte cast keep eight bits, so -2 becomes FE FF FF FF.
		for (int i = 0; i < 4; i++)
			b[off + i] = (byte) (v >>> (8 * i));
	}

	@Test
	public void mainWritesSampleDoc() throws Exception {
		File sample = new File("sample.doc");
		// Removes any earlier sample.doc from the working directory, so the checks read the file
		// that main writes now.
		sample.delete();
		StorageWriter.main(new String[0]);
		IStorage root = OleStorage.openStorage(Files.readAllBytes(sample.toPath()));
		IStorage storage = root.getStorage("MBD0098C641");
		assertEquals(500, storage.getStream("WordDocument").getSize());
		// childOrder is reachable because the test shares the package; the storage must list seven
		// children.
		assertEquals(7, storage.childOrder.size());
	}

	@Test
	public void queryInterfaceGivesPropertyStorageForKindOne() throws Exception {
		IStorage root = OleStorage.openStorage(sampleFile());
		assertTrue(root.queryInterface(1) instanceof PropertyStorage);
		assertNull(root.queryInterface(2));
	}
}
