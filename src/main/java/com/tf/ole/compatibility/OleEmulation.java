package com.tf.ole.compatibility;

import com.tf.ole.compound.DirectoryEntry;
import com.tf.ole.compound.IStorage;
import com.tf.ole.compound.IStream;
import com.tf.ole.compound.MemoryStream;
import com.tf.ole.compound.OleFormatException;
import com.tf.ole.compound.OleStorage;
import com.tf.ole.compound.StorageWriter;
import com.tf.ole.helper.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public class OleEmulation {
	static final char[] MAGIC_CHARS = new char[] {
		(char) 0xD0, (char) 0xCF, (char) 0x11, (char) 0xE0,
		(char) 0xA1, (char) 0xB1, (char) 0x1A, (char) 0xE1
	};
	static final String MAGIC_STRING = new String(MAGIC_CHARS);
	
	public static final String COMP_OBJ_STREAM 		= "\u0001CompObj";
	public static final String OLE10_NATIVE_STREAM 	= "\u0001Ole10Native";
	public static final String OLE_PRES_STREAM		= "\u0002OlePres000";
	public static final String OLE_STREAM 			= "\u0001Ole";

	public static final String TEMP_STORAGE_NAME = "TEMP";	
    public static final int NO_VALUE = -1;
    static final int FLAG_OFF = 0;
    static final int FLAG_ON = 1;	
    
	public static final int FORMAT_MARKER = 0x501;
	public static final int FIELD_COUNT_HINT = 5;
	public static final int STREAM_TYPE    = 0x02;
	
    /** Opens the given bytes as an OLE storage and adds its children to the destination storage.<br>
     * The native size is not used.
     * @param tempstorage the destination storage
     * @param bytes byte array of data.
     * @param nativeSize size of the native data
     */
	public static void loadStorage(IStorage tempstorage, byte[] bytes, long nativeSize) throws IOException, OleFormatException  {
	    Enumeration children = OleStorage.openStorage(bytes).getChildren();
	    while (children.hasMoreElements())
	        tempstorage.addChild((IStream) children.nextElement());
	}

	public static void init() {
	}

    /** Writes an Ole10Native stream into the storage: the native size as 4 little-endian bytes,<br>
     * followed by the raw bytes.
     * @param storage
     * @param rawbytes
     * @param nativeSize
     * @throws IOException
     */
    public static void writeNativeStream(IStorage storage, byte[] rawbytes, long nativeSize) throws IOException {
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
    	int b1 = (((int) nativeSize >>> 24) & 0xFF);//[3]
    	int b2 = (((int) nativeSize >>> 16) & 0xFF);//[2]
    	int b3 = (((int) nativeSize >>> 8) & 0xFF);//[1]
    	os.write(((int) nativeSize >>> 0) & 0xFF);
    	os.write(b3);
    	os.write(b2);
    	os.write(b1);
    	os.write(rawbytes);
    	byte[] bytesArray = os.toByteArray();
    	os.close();
		MemoryStream streamOle10Native = new MemoryStream(bytesArray);
		DirectoryEntry directoryOle10Native = new DirectoryEntry(OLE10_NATIVE_STREAM, DirectoryEntry.TYPE_STREAM, bytesArray.length);
		storage.addChild(new IStream(directoryOle10Native, streamOle10Native));
    }
    
    /** Checks whether the bytes start with the compound file signature.
     * 
     * @param rawbytes
     * @return true if the prefix matches
     */
    private static boolean hasMagicPrefix(byte[] rawbytes) {
    	try {
	    	int magicPrefixSize = MAGIC_STRING.length();
			String prefix = readCString(rawbytes, magicPrefixSize);
			if (prefix.equals(MAGIC_STRING))
				return true;
    	} catch (Exception e) {
    	}
    	return false;
    }

    /** read a string from the region [0, byte_size) of a byte array.<br>
     * null characters('\0') are skipped.<br>
     * A byte 0xff ends the string; if it comes before any character, null is returned.<br>
     * @param bytes
     * @param byte_size get a region of byte array [0, size)
     * @return the string read, or null
     */
    public static final String readCString(byte[] bytes, int byte_size) throws IOException {
        StringBuffer buf = new StringBuffer();
        int i = 0;
        int c;

        while ((c = bytes[i]) != -1 && i < byte_size) {
            if (c != FLAG_OFF)
                buf.append((char) (c & 0xFF));
            i++;
        }
        if (c == -1 && buf.length() == 0)
            return null;
        else
            return buf.toString();
    }

    /** write CompObj stream whose ANSI name, Unicode name and extra data are all nameCompObj.<br>
     * @param storage
     * @throws Exception 
     */
    private static void writeCompObj(IStorage storage, String nameCompObj) throws Exception {
    	CompObjInfo compObjInfo = new CompObjInfo();
    	compObjInfo.unicodeLength = nameCompObj.length() + 1;
    	compObjInfo.extraData   = nameCompObj;
    	compObjInfo.extraLength = nameCompObj.length() + 1;
    	compObjInfo.ansiName    = nameCompObj;
    	compObjInfo.ansiLength  = compObjInfo.ansiName.length() + 1;
    	compObjInfo.unicodeName = nameCompObj;
    	byte[] bytesCompObj = compObjInfo.toBytes();
		MemoryStream streamCompObj = new MemoryStream(bytesCompObj);
		DirectoryEntry direntryCompObj = new DirectoryEntry(COMP_OBJ_STREAM, DirectoryEntry.TYPE_STREAM, bytesCompObj.length);
		storage.addChild(new IStream(direntryCompObj, streamCompObj));
    }
    
    /** Writes the Ole stream with a fixed content of 20 bytes.<br>
     * @param storage
     */
    public static void writeOleStream(IStorage storage) {
		byte[] bytesOle = {'\u0001', '\u0000', '\u0000', 
				'\u0002', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000','\u0000', '\u0000','\u0000', '\u0000',
				'\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000',
				};
		DirectoryEntry direntryOle = new DirectoryEntry(OLE_STREAM, DirectoryEntry.TYPE_STREAM, bytesOle.length);
		MemoryStream streamOle = new MemoryStream(bytesOle);
		storage.addChild(new IStream(direntryOle, streamOle));
    }

    /** Computes the size of the first record from its type name length,<br>
     * the length of its optional name and its native size.
     */
	static long computeRecordSize(OleStreamHeader record) {
		long nSize = 0;
		nSize += 4 + 4 + 4 + record.typeNameLength + 4;
		if(record.optionalNameLength <= 0)
			nSize +=4;
		else
			nSize += record.optionalNameLength;
		return nSize + 4 + record.nativeSize;
	}
    /**
     * Reads the records from the input stream. The second record is null
     * when length leaves no room for it.
     * @param stream
     * @param length
     * @return the records
     */
	public static OleStreamHeader[] readRecords(InputStream stream, int length) throws IOException {
		OleStreamHeader[] records = new OleStreamHeader[2];
		records[0] = new OleStreamHeader();
		records[0].formatMarker = StreamUtil.readInt(stream); // 4bytes : format_marker
		records[0].version = StreamUtil.readInt(stream); // 4bytes : version
		records[0].typeNameLength = StreamUtil.readInt(stream);//            type_name_length
		checkLength(records[0].typeNameLength, length);
		records[0].typeName = StreamUtil.readString(stream, records[0].typeNameLength);//     type_name
		records[0].optionalNameLength = StreamUtil.readInt(stream);
		if(records[0].optionalNameLength <= 0) {
			StreamUtil.readInt(stream);
		} else {
			checkLength(records[0].optionalNameLength, length);
			records[0].optionalName = StreamUtil.readString(stream, records[0].optionalNameLength);
		}
		records[0].nativeSize = StreamUtil.readInt(stream);//            native_size
		checkLength(records[0].nativeSize, length);
		records[0].nativeData = StreamUtil.readBytes(stream, records[0].nativeSize);//       native_data
		
		// no second record follows when the data ends with the first one and its empty header
		if(length <= (int)computeRecordSize(records[0]) + emptyHeaderBytes().length) {		
			records[1] = null;
			return records;
		} else {
			records[1] = new OleStreamHeader();
			records[1].formatMarker = StreamUtil.readInt(stream); // 4bytes : format_marker
			records[1].version = StreamUtil.readInt(stream); // 4bytes : version
			records[1].typeNameLength = StreamUtil.readInt(stream);//            type_name_length
			checkLength(records[1].typeNameLength, length);
			if (records[1].typeNameLength > 0)
				records[1].typeName = StreamUtil.readString(stream, records[1].typeNameLength);//     type_name

			records[1].linkUpdateOption = StreamUtil.readInt(stream);
			records[1].reservedMonikerPointer = StreamUtil.readInt(stream);
			records[1].nativeSize = StreamUtil.readInt(stream);
			checkLength(records[1].nativeSize, length);
			records[1].reservedHeader = StreamUtil.readBytes(stream, 8L);
			records[1].nativeData = StreamUtil.readBytes(stream, records[1].nativeSize - 8L);

			return records;
		}
	}

	// a size read from the data can not exceed the length of the data itself
	private static void checkLength(long value, int length) throws IOException {
		if (value > length)
			throw new IOException("invalid length: " + value);
	}
	
	public static byte[] storageToBytes(IStorage storage, int[] clsid) throws CompatibilityException {
		
		ByteArrayOutputStream output = null;
    	StorageWriter writer = null;
    	try {
    		output = new ByteArrayOutputStream();
    		writer = new StorageWriter(output, clsid);

	    	ObjectPoolConverter.writeStorageToDocumentRoot(writer, storage);
			writer.close();
		    byte[] byte_out = output.toByteArray();
		    output.close();
		    return byte_out;
    	} catch (Exception e) {
			e.printStackTrace();
			throw new CompatibilityException();
    	}
	}

	public static IStorage fromHexString(String s) throws CompatibilityException {
		try {
			return bytesToStorage(ObjectPoolConverter.fromHexString(s));
		} catch (IOException e) {
			e.printStackTrace();
			throw new CompatibilityException();
		}
	}

	public static IStorage bytesToStorage(byte[] source) throws CompatibilityException {
		ByteArrayInputStream stream =  null;
		OleStreamHeader[] records = null;
		try {
			// read records
			stream = new ByteArrayInputStream(source);
			records = OleEmulation.readRecords(stream, source.length);
			stream.close();	
		} catch (IOException e) {
			e.printStackTrace();
			throw new CompatibilityException();
		}
		return OleEmulation.recordsToStorage(records);
	}

	// builds a temporary storage from the records read by readRecords
	public static IStorage recordsToStorage(OleStreamHeader[] records) throws CompatibilityException {
		// create temporary storage as a parent storage of the streams written below
		DirectoryEntry dirTempStorage = new DirectoryEntry(TEMP_STORAGE_NAME, DirectoryEntry.TYPE_STORAGE);
		IStorage tempStorage = new IStorage(dirTempStorage);
		try {
			if (records[0].nativeSize <= (MAGIC_STRING.length())) {
				writeNativeStream(tempStorage, records[0].nativeData, records[0].nativeSize);
			} else if(!hasMagicPrefix(records[0].nativeData)) {
				writeNativeStream(tempStorage, records[0].nativeData, records[0].nativeSize);
			} else {
				loadStorage(tempStorage, records[0].nativeData, records[0].nativeSize);
				return tempStorage;
			}
		} catch (OleFormatException e) {
			e.printStackTrace();
			throw new CompatibilityException();
		}catch(IOException e){
			e.printStackTrace();
			throw new CompatibilityException();
		}
		boolean exception = false;
		try{
			writeCompObj(tempStorage, records[0].typeName);
		} catch(Exception e) {
			exception = true;
		}
		if(!exception) 
			writeOleStream(tempStorage);
		return tempStorage;
	}
	
	/** Converts a storage into a record whose type name is the extra data of its CompObj stream
     * and whose native data is the serialized storage.
     * @param srcStorage
     * @return the record
     */
    public static OleStreamHeader storageToRecord(IStorage srcStorage) throws CompatibilityException {
    	OleStreamHeader resultStream = new OleStreamHeader();
        
        resultStream.formatMarker = FORMAT_MARKER;
        resultStream.version = STREAM_TYPE; // 0x02
        
        // CompObj Stream
        IStream streamCompObj = srcStorage.getStream(COMP_OBJ_STREAM);
    	String ansicompObjName = null;
    	int[] clsid = null;
        
        if( streamCompObj != null ) {
        	CompObjInfo compObjInfo = null;
        	try {
        		compObjInfo = new CompObjInfo(streamCompObj);        	
			} catch (Exception e) {
				e.printStackTrace();
				throw new CompatibilityException();
			}
        	ansicompObjName = compObjInfo.getExtraData(); 	
        	clsid = compObjInfo.getClsid();
        	
        	if (com.tf.common.debug.DebugLog.enabled) {
	            StringBuffer sb = new StringBuffer();
	            for (int i = 0; i < clsid.length; ++i) {
	                sb.append(" ");
	                sb.append(Integer.toHexString(clsid[i]));
	            }
	            com.tf.common.debug.DebugLog.log("[Ole10Emulation].convertIStorageToOLESTREAM() clsid=" + sb.toString());
	        }
        }
    
        resultStream.typeNameLength = (ansicompObjName != null) ? ansicompObjName.length() + 1 : 0;
        
        resultStream.typeName = ansicompObjName;
        resultStream.optionalNameLength = 0;
        resultStream.optionalName = null;
        // convert IStorage to byte array
        byte[] byteStorage = storageToBytes(srcStorage, clsid);
        resultStream.nativeSize = byteStorage.length;
    	resultStream.nativeData = byteStorage;
            		      
        return resultStream;
    }
    
    /**
     * Convert OLE_STREAM into byte array
     * @param record
     * @return a array of bytes
     * @throws IOException
     * format marker		4Bytes
     * version				4Bytes
	 * Length				4Bytes						(strlen + 1)
	 * Name									(strlen)
	 * Length				4Bytes
	 * Name									(length)
	 * Data Length			4Bytes
	 * Data                                    			(datalen)
	 * followed by the empty header
     */
    public static byte[] recordToBytes(OleStreamHeader record) throws IOException {    

    	ByteArrayOutputStream os = new ByteArrayOutputStream();
    		StreamUtil.writeInt(os, record.formatMarker);
    		StreamUtil.writeInt(os, record.version);
    		StreamUtil.writeInt(os, record.typeNameLength);
    		if(record.typeNameLength > 0) {
    			if(record.typeName != null) {
					StreamUtil.writeString(os, record.typeName);
    			} else {
    				com.tf.common.debug.DebugLog.log("[Ole10Emulation].getRawBytesFromOLESTREAM() ole_type_name_lenth=" + record.typeNameLength +",ole_type_name=" + record.typeName);    				    				    			
    			}
    		}
    		StreamUtil.writeInt(os, record.optionalNameLength);
    		if(record.optionalNameLength <= 0)
    			StreamUtil.writeInt(os, 0L);
    		else
    			StreamUtil.writeString(os, record.optionalName);
    		StreamUtil.writeInt(os, record.nativeSize);
    		os.write(record.nativeData);    		

    	// trailing empty header
    	os.write(emptyHeaderBytes());
    	byte[] bytesArray = os.toByteArray();    	
    	return bytesArray;
    }

    /**
     * Make the empty header
     * @return format marker followed by a zero value
     */
    public static byte[] emptyHeaderBytes() throws IOException {
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
    	StreamUtil.writeInt(os, FORMAT_MARKER);
    	StreamUtil.writeInt(os, 0);
    	return os.toByteArray();
    }

    // reads the length-prefixed string that follows the first 8 bytes
    public static String readTrailingString(byte[] streamData) throws IOException {
    	int offset = 8;
    	ByteArrayInputStream stream = new ByteArrayInputStream(streamData);
    	stream.skip(offset);
    	String str = StreamUtil.readString(stream, StreamUtil.readInt(stream));
    	stream.close();
    	return str;
    }

    // the string length is stored as four little-endian bytes at hex offset 16, the string follows at hex offset 24
    public static String readHexString(String oleStream) throws IOException {
    	byte[] lengthBytes = ObjectPoolConverter.fromHexString(oleStream.substring(16, 24));
    	long byte0 = lengthBytes[0] & 0xFF;
    	long byte1 = lengthBytes[1] & 0xFF;
    	long byte2 = lengthBytes[2] & 0xFF;
    	long stringLength = ((long) (lengthBytes[3] & 0xFF) << 24) + (byte2 << 16) + (byte1 << 8) + (byte0 << 0);
    	byte[] bytes = ObjectPoolConverter.fromHexString(oleStream.substring(24, (int) (24L + stringLength * 2L)));
    	ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
    	String str = StreamUtil.readString(stream, stringLength);
    	stream.close();
    	return str;
	}
}
