/*
 * Parses an OLE2 compound file from a random-access source or a byte array and builds a tree of
 * storages and streams that callers reach through getRootStorage. The constructors call
 * readHeaderChains, which must run in a fixed order: the header gives block sizes, the master
 * sectors give the big-sector table, that table resolves the mini-sector table and the directory
 * chain, and the directory entries finally become IStorage and IStream objects. All reads share
 * one seekable source, so each typed read seeks before reading. Chains end at the value -2, and
 * repeated sector or entry numbers are treated as loops.
 */
package com.tf.ole.compound;

import java.io.EOFException;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import com.tf.io.RandomAccessSource;
import com.tf.ole.helper.ByteReader;

/**
 * <p/> An CompoundFileReader object provides direct access to the contents of
 * the OLE2.0 file
 * 
 */
public class CompoundFileReader implements ByteReader {

    /** Header **/
    private CompoundHeader header;

    /** Sector chains **/
    private BlockList masterSectors;
    /**
     * Sector-number lists: sectorTable maps each big sector to its successor, shortSectorTable
     * does the same for mini sectors, miniSectorChain and directoryChain list the big sectors
     * holding the mini-sector table and the directory, and shortSectorChain lists the big sectors
     * that store mini-sector data.
     */
    private BlockList sectorTable, miniSectorChain, shortSectorTable, directoryChain,
            shortSectorChain;

    /** Root Storage **/
    private IStorage rootStorage;

    /** Our File input stream **/
    private OleInput source;

    /** Sector Size Setting */
    private int sectorSizeSetting;

    /**
     * 
     * @param input
     * @throws CompoundFileException
     * @throws IOException
     */
    public CompoundFileReader(RandomAccessSource input) throws CompoundFileException, IOException {
        // The whole structure is parsed here, so a malformed file fails in the constructor rather
        // than on first access.
        source = new SourceStream(input);
        readHeaderChains();
    }

    public CompoundFileReader(byte[] data) throws CompoundFileException, IOException {
        source = new MemoryStream(data);
        readHeaderChains();
    }

    /**
	 * Get BIG BLOCK size.
	 * 
     * @return the size of sector.
	 */
    public int getBigBlockSize() {
        return header.bigBlockSize;
    }

    /**
	 * Get SMALL BLOCK size.
	 * 
     * @return the size of sector.
	 */
    public int getSmallBlockSize() {
        return header.smallBlockSize;
    }

    /**
     * Get root storage
     * 
     * @return root IStorage.
     */
    public IStorage getRootStorage() {
        return rootStorage;
    }

    public int getLength() throws IOException {
        return source.getLength();
    }

    /**
     * <p/> Read the header.
     */
    private void readHeaderChains() throws IOException, CompoundFileException {
        // Order matters: CompoundHeader reads through this object, the sector table must exist
        // before readChain can follow big-sector links, and readDirectory needs both the directory
        // chain and the mini-data chain.
        header = new CompoundHeader(this);

        readSectorTable();

        readShortSectorTable();

        readDirectoryChains();

        readDirectory();

    }

    /**
     * Read the sector table.
     * 
     */
    private void readSectorTable() throws IOException, CompoundFileException {

        /*
         * Master sectors
         */
        readMasterSectors();

        /*
         * Sector table
         */

        BlockList[] sectorTableRuns =
                readSectorRuns(3, 0, -1, 0,
                        masterSectors);

        sectorTable = new BlockList();

        // Every 4-byte value in the listed sectors becomes one sectorTable entry, so a 512-byte
        // sector contributes 128 links.
        loadRuns(sectorTable, sectorTableRuns[0], sectorTableRuns[1]);

    }

    /**
     * Read sector runs.
     * 
     * @param chainType
     * @param offset
     * @param limitFileLength
     * @param sid
     * @param list
     *        chain pointer of sid
     * @return the run starts and the run lengths
     * @throws IOException
     */
    private BlockList[] readSectorRuns(int chainType, long offset, long limitFileLength, int sid,
            BlockList list) throws IOException {
        BlockList initialStarts = new BlockList();
        BlockList runs = new BlockList();

        int lastListIndex = 0;
        int blockSize = getBigBlockSize();

        // Last index of the chain list

        int chainEnd = list.size() - 1;

        // Chain type 3 makes nextSector return i + 1, so this walks list positions from sid to the
        // end in order rather than following links; each position is turned into a file offset by
        // sectorOffset.
        for (int i = sid + (int) (offset / blockSize); i <= chainEnd; i = (int) nextSector(chainType,
                i)) {
            // Convert the block number to a file offset
            int ptr = (int) sectorOffset(chainType, i, list);

            // Make a new run

            int length = blockSize;

            // Combine with an existing run, where possible
            lastListIndex = initialStarts.size() - 1;
            // A sector that starts exactly where the previous run ends extends that run; with
            // 512-byte blocks, sectors 3 and 4 at offsets 2048 and 2560 form one run of 1024
            // bytes.
            if ((int) (initialStarts.get(lastListIndex) + runs.get(lastListIndex)) != ptr) {
                initialStarts.append(ptr);
                runs.append(length);

            } else {
                // Increase run length
                runs.set(runs.size() - 1, (int) runs.get(runs.size() - 1) + length);
            }
        }

        return new BlockList[] { initialStarts, runs };
    }

    /**
     * Read Master Sectors.
     * 
     */
    private void readMasterSectors() throws IOException, CompoundFileException {

        masterSectors = new BlockList();

        /*
         * If the number of total sector less or equal than 109, we can read all master sector relative index
         * from the header directly, and not need header table (DIFAT).
         * Otherwise, we need to follow header table.
         */
        if (header.sectorTableCount <= 109) {
            for (int i = 0; i < header.sectorTableCount; i++) {
                // Header entries are 4-byte sector numbers starting at byte 76, so entry i sits at
                // 76 + 4 * i, up to 109 of them.
                masterSectors.append(readUInt32(76 + 4 * i));
            }
        }
        else {
            for (int i = 0; i < 109; i++) {
                masterSectors.append(readUInt32(76 + 4 * i));
            }
            // The sector-table count cannot exceed the number of big blocks in the file; the same
            // bound limits the extension-sector numbers checked below.
            long maxSectorCount = getLength() / getBigBlockSize();
            if (header.sectorTableCount > maxSectorCount) {
                throw new CompoundFileException("Bad BDepot count");
            }
            int masterSectorCount = (int) header.sectorTableCount - 109;
            int nextSid = 0, nextOffset = 0;
            // Byte 68 of the header holds the first extension sector number; readUInt32 gives
            // 0xFFFFFFFE for the end marker, which the int cast turns into -2, meaning no chain
            // although more than 109 entries are needed.
            nextSid = (int) readUInt32(68);

            if (nextSid == -2) {
                throw new CompoundFileException("Bad next BDepot point");
            }

            while (masterSectorCount > 0) {
                int entriesToRead = masterSectorCount;
                // Each extension sector holds blockSize / 4 - 1 entries and keeps its last 4 bytes
                // for the next sector number; with 512-byte blocks that is 127 entries and a link
                // at byte 508.
                if (masterSectorCount > getBigBlockSize() / 4 - 1) {
                    entriesToRead = getBigBlockSize() / 4 - 1;
                }

                if (nextSid < 0 || nextSid >= maxSectorCount) {
                    throw new CompoundFileException("Bad next BDepot point");
                }

                // nextOffset points to entry which last Sid = nextSid
                nextOffset = (nextSid + 1) * getBigBlockSize();

                for (int i = 0; i < entriesToRead; i++) {
                    masterSectors.append(readUInt32(nextOffset + 4 * i));
                }
                masterSectorCount -= entriesToRead;
                nextSid = (int) readUInt32(nextOffset + entriesToRead * 4);
            }
        }
    }

    /**
     * Read the short sector table.
     * 
     * @exception IOException
     *            on error
     */
    private void readShortSectorTable() throws IOException {
        // Read the short sector chain
        readMiniSectorChain();

        // Convert to a list of runs

        BlockList[] runs =
                readSectorRuns(3, 0, -1, 0,
                        miniSectorChain);
        shortSectorTable = new BlockList();
        // The mini-sector table is loaded like the big-sector table: its sectors, found by
        // following big-sector links from the header start, are merged into runs and read as
        // 4-byte links.
        loadRuns(shortSectorTable, runs[0], runs[1]);

    }

    /**
     * Read the short sector chain.
     * 
     * @exception IOException
     *            on error
     * @exception StorageException
     *            on error
     */
    private void readMiniSectorChain() throws IOException, StorageException {
        // Chain type 1 follows sectorTable, so readSectorTable must have completed first.
        miniSectorChain = readChain((int) header.shortSectorTableStart, 1);
    }

    /**
     * Read the directory chains.
     * 
     * @exception IOException
     *            on error
     * @exception StorageException
     *            on error
     */
    private void readDirectoryChains() throws IOException, StorageException {
        directoryChain = readChain((int) header.directoryStartSector, 1);

        // start sector stored in the root directory entry
        int offset = (int) ((header.directoryStartSector + 1L) * getBigBlockSize() + 116L);
        // The root entry is the first 128-byte entry of the directory's first sector, and its
        // start-sector field at byte 116 heads the big-sector chain holding all mini-sector data;
        // with 512-byte blocks and directory start 1 it is read at 2 * 512 + 116 = 1140.
        shortSectorChain = readChain((int) readUInt32(offset), 1);
    }

    /**
     * <p/> Read the directory.
     * 
     */
    private void readDirectory() throws IOException {
        // Create a new root storage
        DirectoryEntry entry = readDirectoryEntry(0);

        // Entry 0 is the root; rootStorage's rightSid and leftSid then receive the small and big
        // block sizes rather than sibling ids.
        rootStorage = new IStorage(entry);

        // Set up the root properties
        rootStorage.rightSid = getSmallBlockSize();
        rootStorage.leftSid = getBigBlockSize();

        /** Set to detect infinity loop. **/
        Set idSet = new TreeSet();

        // Read the directory entries
        int id = (int) entry.child;
        // The root's children form a sibling tree starting at its child id; idSet is shared by the
        // whole walk so each entry id is visited at most once.
        readTreeNode(rootStorage, id, idSet);
    }

    private void readTreeNode(IStream parentStorage, int entryId, Set idSet) throws IOException {
        // If the entry hasn't been used, just return
        
        IStream streamAdded = null;
        // -1 marks an absent child or sibling.
        if (entryId == -1) {
            return;
        }

        // Returning on a repeated id also keeps an entry reachable from two places from being
        // added twice.
        if (checkLoop(entryId, idSet).equals(CheckResult.INFINITY_LOOP)) {
            return;
        }

        // Read data about the root directory entry
        DirectoryEntry dirEntry = readDirectoryEntry(entryId);

        // Entries with an overlong name are dropped together with their children and left
        // siblings; only the right sibling is still followed.
        if (checkName(dirEntry).equals(CheckResult.NAME_FIELD_INVALID)) {
            // broken entry.
            readTreeNode(parentStorage, (int) dirEntry.rightSibling, idSet);
            return;
        }

        // After this, children are read, left siblings are added before this node and right
        // siblings after, so a storage's children follow the in-order walk of the sibling tree;
        // types other than storage, root and stream yield no node, and their children are walked
        // with a null parent and never added.
        switch (dirEntry.objectType) {
        case DirectoryEntry.TYPE_STORAGE:
        case DirectoryEntry.TYPE_ROOT:
            streamAdded = new IStorage(dirEntry);
            break;
        case DirectoryEntry.TYPE_STREAM:
            streamAdded = readStream(dirEntry);
            break;
        default:
            break;
        }

        // Process the children
        readTreeNode(streamAdded, (int) dirEntry.child, idSet);

        // Process the left sibling
        readTreeNode(parentStorage, (int) dirEntry.leftSibling, idSet);

        // Add child
        if (parentStorage != null 
                && streamAdded != null) {
            ((IStorage)parentStorage).addChild(streamAdded);
        }
        // Process the right sibling
        readTreeNode(parentStorage, (int) dirEntry.rightSibling, idSet);
    }

    /**
     * Records entryId on first sight; any later visit reports INFINITY_LOOP.
     */
    private CheckResult checkLoop(int entryId, Set idSet) {
        if (idSet.contains(entryId)) {
            return CheckResult.INFINITY_LOOP;
        }
        idSet.add(entryId);
        return CheckResult.SUCCESS;
    }

    private CheckResult checkName(DirectoryEntry dirEntry) {
        // Names longer than 65 characters mark the entry as broken.
        if (dirEntry.name.length() > 65) {
            return CheckResult.NAME_FIELD_INVALID;
        }

        return CheckResult.SUCCESS;
    }

    /**
     * Read the stream for a directory entry.
     * 
     * @param dirEntry
     *        The directory entry to read.
     */
    private IStream readStream(DirectoryEntry dirEntry) throws IOException {
        BlockList[] streamRuns;
        int type = 0;

        // Streams of 4096 bytes or more live in big sectors (type 1); smaller ones in 64-byte mini
        // sectors (type 0) inside the mini-sector data.
        if (dirEntry.size >= 4096) {
            type = 1;
        }
        IStream result = null;
        // Check to ensure this is a stream
        if (dirEntry.size <= 0) {
            // empty stream
            result = new IStream(dirEntry, null);
        } else {
            // Ok, decide what type of stream we're reading

            streamRuns = readStreamRuns(type, 0, dirEntry.size, (int) dirEntry.startSector, null);
            // ptarray holds file offsets and lenarray the byte length of each contiguous run;
            // together they map stream bytes onto the file.
            BlockList ptarray = streamRuns[0];
            BlockList lenarray = streamRuns[1];

            OleInput stream = null;
            // The stream wrapper matches the backing source: a byte array for the in-memory
            // constructor, a RandomAccessSource otherwise.
            switch (source.getKind()) {
            case OleInput.NONE:
                byte[] data = (byte[]) source.getBuffer();
                stream = new ChainedStream(data, ptarray, lenarray, (int) dirEntry.size);
                break;
            case OleInput.DEFAULT:
                RandomAccessSource ioStream = (RandomAccessSource) source.getBuffer();
                stream = new DirectStream(ioStream, ptarray, lenarray, (int) dirEntry.size);
                break;
            default:
                throw new IllegalArgumentException("Unsupported Stream Type : " + source.getKind());
            }

            result = new IStream(dirEntry, stream);
        }
        return result;
    }

    private BlockList[] readStreamRuns(int type, long limitFileOffset, long limitFileLength,
            int startIndex, BlockList chain) throws IOException {
        BlockList allPtrs = new BlockList();
        BlockList allLens = new BlockList();

        // Get the length of the blocks to read
        int blockSize;

        if (type == 1) {
            blockSize = getBigBlockSize();
        } else {
            blockSize = 64;
        }

        int offset = 0;
        int size = 0;
        int bytesRead = 0;
        int ptr;

        // The loop stops at the -2 end-of-chain marker or once exactly limitFileLength bytes are
        // mapped.
        ptr = startIndex;

        // Loop around reading the chain until the requested length is read
        while (ptr != -2 && (bytesRead == -1 || bytesRead != limitFileLength)) {

            // Read the next block, resizing as required
            offset = (int) sectorOffset(type, ptr, chain);
            size = blockSize;
            // The last block is cut to what remains; a 100-byte mini stream maps 64 bytes, then
            // 36.
            if (bytesRead + size > limitFileLength) {
                size = (int) (limitFileLength - bytesRead);
            }

            // Merge into lists
            int lastListSize = allPtrs.size() - 1;
            // Adjacent blocks merge: mini sectors 2 and 3 of the same big sector lie 64 bytes
            // apart, so they form one 128-byte run.
            if ((int) (allPtrs.get(lastListSize) + allLens.get(lastListSize)) != offset) {
                allPtrs.append(offset);
                allLens.append(size);
            } else {
                allLens.set(allLens.size() - 1, (int) allLens.get(allLens.size() - 1) + size);
            }
            bytesRead += size;
            // Grab the next block
            ptr = (int) nextSector(type, ptr);
        }
        return new BlockList[] { allPtrs, allLens };
    }

    /**
     * Read a particular directory entry.
     * 
     * @param index
     *        Index to read from
     */
    private DirectoryEntry readDirectoryEntry(int index) throws IOException {
        // Directory entries are 128 bytes, so entry n starts at byte 128 * n of the directory;
        // with 512-byte blocks entry 5 is at offset 128 within directoryChain position 1.
        int[] info = locateSector(3, 128 * index, 128, 0, directoryChain);
        return new DirectoryEntry(this, info[0], info[1]);
    }

    /**
     * Locate the file offset and the length of data at a position in a chain.
     */
    private int[] locateSector(int chainType, long limitFileOffset, long limitFileLength,
            int sectorNumber, BlockList chain) throws IOException {
        int blockSize = getBigBlockSize();

        int[] info = new int[2];

        int listIndex = sectorNumber + (int) (limitFileOffset / blockSize);
        // Offset within the block; listIndex picks the chain position and the two add up to the
        // file offset, e.g. 128 + (directoryChain[1] + 1) * 512, returned with the length as a
        // pair.
        long offset = limitFileOffset - (int) (limitFileOffset / blockSize) * blockSize;

        info[0] = (int) (offset + sectorOffset(chainType, listIndex, chain));
        info[1] = (int) limitFileLength;

        return info;
    }

    /**
     * Produce a BlkList of blocks in the chain starting at a given index.
     * 
     */
    private BlockList readChain(int startSector, int chainType) throws IOException,
            StorageException {

        BlockList chain = new BlockList();
        int ptr;

        /** for Infinity loop. **/
        Set set = new TreeSet();

        // Start
        ptr = startSector;

        // Process all blocks in the chain

        while (ptr != -2) {
            // For Infinity loop.
            if (set.contains(ptr)) {
                // A sector met twice means the links form a cycle.
                throw new StorageException(
                        OleResources.getString("INVALID_FORMAT_DEPOT_INFINITY_LOOP"));
            }
            set.add(ptr);

            // Append the block
            chain.append(ptr);

            // Look for the next block in the chain
            if (chainType == 1) {

                // Entries are unsigned 32-bit values cast to int, so 0xFFFFFFFE becomes -2 and
                // ends the loop.
                ptr = (int) sectorTable.get(ptr);
            } else if (chainType == 0) {

                ptr = (int) shortSectorTable.get(ptr);
            }

        }
        // Return
        return chain;
    }

    private BlockList miniStreamSectors = null; // Mini-Sector data

    /**
     * Types 0 and 1 follow the mini or big sector table; any other type just steps to the next
     * list position.
     */
    private long nextSector(int chainType, int sector) {
        long ret = 0;
        if (chainType == 0) {
            ret = shortSectorTable.get(sector);
        }
        else if (chainType == 1) {
            ret = sectorTable.get(sector);
        } else {
            ret = sector + 1;
        }
        return ret;
    }

    /**
     * Convert a block number used for Small-Block Chain or Big-Block Chain to
     * an offset in this file.
     * 
     * @param sector
     *        the block number
     * @return the offset
     */
    private long sectorOffset(int chainType, int sector, BlockList chain) {

        // Big sector n begins at (n + 1) * blockSize because the first block-sized area holds the
        // header; case 1 uses n directly, case 3 takes it from chain.
        switch (chainType) {
        case 0:
            // Mini sector n is slot n % perSector of the (n / perSector)-th big sector of the mini
            // data; with 512-byte blocks, sector 10 is slot 2 of shortSectorChain[1] = s, at ((s +
            // 1) * 8 + 2) * 64 = (s + 1) * 512 + 128.
            int perSector = getBigBlockSize() / 64;
            int chainIndex = sector / perSector;
            int indexInSector = sector % perSector;
            long result = ((shortSectorChain.get(chainIndex) + 1) * perSector + indexInSector) * 64;
            return result;
        case 1:
            return (sector + 1) * getBigBlockSize();
        case 2:
            perSector = getBigBlockSize() / 64;
            // Same mapping as case 0, but the mini-sector number is first looked up in chain.
            chainIndex = (int) chain.get(sector) / perSector;
            indexInSector = (int) (chain.get(sector) % perSector);
            result = ((shortSectorChain.get(chainIndex) + 1) * perSector + indexInSector) * 64;
            return result;
        case 3:
            return (chain.get(sector) + 1) * getBigBlockSize();
        case 4:
            // Cases 4 and 5 return stored values directly as offsets.
            return miniStreamSectors.get(sector);
        case 5:
            return chain.get(sector);
        }
        return -1;
    }

    /**
     * <p/> Load a list of BPT blocks from a given run.
     * 
     */
    private boolean loadRuns(BlockList blocks, BlockList runStarts, BlockList runLengths)
            throws IOException {
        // Turn the set of index ranges into byte runs

        long start = 0, length = 0;

        int numRuns = runStarts.size();

        // Each run is a contiguous byte range read as consecutive 4-byte links.
        for (int r = 0; r < numRuns; r++) {
            start = runStarts.get(r);
            length = runLengths.get(r);

            if (!readRunOffsets(start, length, blocks)) {
                return false;
            }
        }
        return true;
    }

    /**
     * From an offset,get offset of one of all blocks which are used in this
     * chain of OLE block.
     * 
     */
    private boolean readRunOffsets(long offset, long length, BlockList blocks) throws IOException {
        // length / 4 entries are read, so a 1024-byte run appends 256 values and a remainder under
        // 4 bytes is skipped.
        for (int i = 0; i < (length / 4); i++) {
            long block = readUInt32((int) offset);
            offset = offset + 4;
            blocks.append(block);
        }

        return true;
    }

    /**
     * <p/> Allocate a byte buffer of the specified length.
     * 
     */
    private byte[] allocateBytes(long baseOffset, int length) {
        return new byte[length];
    }

    public synchronized int read() throws IOException {
        return source.read();
    }

    public synchronized int read(byte[] b, int off, int len) throws IOException {
        return source.read(b, off, len);
    }

    /**
     * Read an unsigned 32-bit integer from the file
     * 
     * @param offset
     *        Location to read from
     * @return r
     * @exception IOException
     */
    public final long readUInt32(int offset) throws IOException {
        // Every typed read seeks first, so it does not depend on where earlier reads left the
        // shared source.
        source.seek(offset);

        long ch1 = read();
        long ch2 = read();
        long ch3 = read();
        long ch4 = read();

        // read returns -1 at end of data, so a negative OR means at least one of the four bytes is
        // missing.
        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        }
        // Little-endian: bytes 01 02 00 00 give 0x0201 = 513, kept unsigned in a long.
        return ((ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0));
    }

    /**
     * Read an unsigned 8-bit integer from the file
     * 
     * @param offset
     *        Location to read from
     * @return r The unsigned byte
     * @exception IOException
     */
    public final int readUByte(int offset) throws IOException {
        source.seek(offset);
        return read();
    }

    /**
     * Read an unsigned 16-bit integer from the file
     * 
     * @param offset
     *        Location to read from
     * @return r The unsigned 16-bit integer
     * @exception IOException
     */
    public final int readUShort(int offset) throws IOException {
        source.seek(offset);

        int ch1 = read();
        int ch2 = read();

        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }

        // Little-endian: bytes 34 12 give 0x1234.
        return ((ch2 << 8) + (ch1 << 0));
    }

    /**
     * Read a string
     * 
     * @param offset
     *        Location to read from
     * @param length
     *        The maximum length of the string to read
     * @return r The string, or null if not valid
     * @exception IOException
     */
    final public String readString(int offset, int length) throws IOException {

        StringBuffer buf = new StringBuffer();
        int ch = 0;
        int charCnt = 0;
        source.seek(offset);

        // Each byte becomes one char and zero bytes are dropped, so the bytes 41 00 42 00 with
        // length 4 read as "AB"; read runs before the count check, so one byte past the limit is
        // consumed.
        while ((ch = read()) != -1 && charCnt < length) {
            if (ch != 0) {
                buf.append((char) ch);
            }

            charCnt++;
        }

        // Did we get anything?
        if (ch == -1 && buf.length() == 0) {
            // null only when the data ended before any nonzero byte was found.
            return null;
        }

        // We got something useful, so use it
        return buf.toString();
    }

    public final void close() throws IOException {
        source.close();
    }

}
