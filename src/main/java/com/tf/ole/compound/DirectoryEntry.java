/*
 * Holds one directory record: name, type, sibling and child links, class id, start sector and
 * size. The ByteReader constructor parses all of these at once through load. The other
 * constructors fill only the fields they are given and leave reader null, so load and readClassId
 * work only on parsed entries.
 */
package com.tf.ole.compound;

import java.io.IOException;

import com.tf.ole.helper.ByteReader;

/**
 * One directory entry, either parsed from a reader at a byte position or built in memory. Built
 * entries get -1 for siblings and child and -2 for startSector.
 */
public class DirectoryEntry {
	public int flags;
	/**
	 * Source for load and readClassId; only the parsing constructor sets it.
	 */
	ByteReader reader;
	/**
	 * Set only by the flags/content constructors; load and the other constructors leave it null.
	 */
	public byte[] content;
	
    /**
     * Sixteen zero bytes, shared by every default ClassId because ClassId keeps the array
     * reference.
     */
    final static byte[] ZERO_BYTES = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public static final int TYPE_STORAGE = 1;
	public static final int TYPE_STREAM = 2;
	public static final int TYPE_ROOT = 5;
	public String name;
	int nameLength;
	public int objectType;
	
	int colorFlag;
	public long leftSibling;
	public long rightSibling;
	public long child;
	/**
	 * Assigned before any constructor body runs; load replaces it with the parsed id, and the
	 * name/type/size/cid constructor always overwrites it.
	 */
	public ClassId classId = new ClassId(ZERO_BYTES);
	public long createdTime;
	public long modifiedTime;
	public long reservedA;
	public long reservedB;
	long startSector;
	public long size;

	/**
	 * The reader must be stored before load runs, because load reads every field through it.
	 */
	public DirectoryEntry(ByteReader reader, int position, int flag) throws IOException {
		this.reader = reader;
		load(position, flag);
	}
	
	/**
	 * With these constructors a null cid is stored as null, unlike the flags/content constructors,
	 * which keep the zero default.
	 */
	public DirectoryEntry(String name, int type) {
		this(name, type, null);
	}
	
	public DirectoryEntry(String name, int type, ClassId cid) {
		this(name, type, 0 , cid);
	}
	
	public DirectoryEntry(String name, int type, int size) {
		// Passes a fresh ClassId over the shared zero array, so entries built this way never hold
		// a null class id.
		this(name, type, size, new ClassId(ZERO_BYTES));
	}
	
	public DirectoryEntry(String name, int type, int size, ClassId cid) {
        this.name = name;
        this.objectType = type;
        // Marks flags as unset for entries built without them.
        this.flags = -1;
        this.classId = cid;
        this.size = size;
        
		this.leftSibling = -1;
		this.rightSibling = -1;
		this.child = -1;
		this.startSector = -2;
	}
	
	public DirectoryEntry(String name, int type, int flags, byte[] content) {
		this(name, type, flags, content, null);
	}
		
	public DirectoryEntry(String name, int type, int flags, byte[] content, ClassId cid) {
        this.name = name;
        this.objectType = type;
        this.flags = flags;
        this.content = content;
        // size always follows the content length, or 0 without content.
        if (this.content == null)
            this.size = 0;
        else
            this.size = content.length;
        if (cid != null)
            this.classId = cid;
		this.leftSibling = -1;
		this.rightSibling = -1;
		this.child = -1;
		this.startSector = -2;
	}
	
	/**
	 * Field offsets within the record: name at 0, name length at 64, type at 66, left, right and
	 * child at 68/72/76, class id at 80, start sector at 116, size at 120.
	 */
	public void load(int position, int flag) throws IOException {
		// The length at offset 64 is read first because readString takes it as its length
		// argument.
		nameLength = reader.readUShort(position + 64);
		name = reader.readString(position, nameLength);

		// Only the byte at 66 is taken as the type, giving values that compare against
		// TYPE_STORAGE, TYPE_STREAM and TYPE_ROOT.
		objectType = reader.readUByte(position + 66);
		leftSibling = reader.readUInt32(position + 68);
		rightSibling = reader.readUInt32(position + 72);
		child = reader.readUInt32(position + 76);

		// The class id covers bytes 80 to 95; bytes 96 to 115 are not read here.
		classId = readClassId(position + 80);

		startSector = reader.readUInt32(position + 116);
		size = reader.readUInt32(position + 120);
	}
	
	/**
	 * Copies 16 bytes starting at offset, in file order.
	 */
	public ClassId readClassId(int offset) throws IOException {
		// A new array on every call, because ClassId keeps the reference it is given and parsed
		// ids must not share bytes.
		byte[] b = new byte[16];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) reader.readUByte(offset + i);
		return new ClassId(b);
	}

}
