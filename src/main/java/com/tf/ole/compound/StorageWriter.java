package com.tf.ole.compound;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.hpsf.ClassID;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import com.tf.common.debug.DebugLog;

public class StorageWriter {
    
    /*
     * members
     */
    OutputStream output;
    int[] storageClsid = null;
    
    /*
     * private temp-member
     */
    private Entry[] storageArray = null;
    
    /*
     * for POIFS
     */    
    private POIFSFileSystem fileSystem = null;
    
    /*
     * constructor
     */
    public StorageWriter(OutputStream out) throws IOException {
        this(out, ClassId.CLSID_2);
    }

    public StorageWriter(String outFileName) throws IOException {
        this(outFileName, ClassId.CLSID_2);
    }
    
    public StorageWriter(OutputStream out, int[] storageClsid) throws IOException {
        if (DebugLog.enabled) {
    	    DebugLog.println("[StorageWriter]<init> out=" + out);
    	}
        output = out;
        this.storageClsid = storageClsid;
    	init();
    }

    private StorageWriter(String outFileName, int[] storageClsid) throws IOException {
        output = new FileOutputStream(outFileName);
        if (DebugLog.enabled) {
    	    DebugLog.println("[StorageWriter]<init> out=" + output);
    	}
        this.storageClsid = storageClsid;
    	init();
    }
    
    /**
     * Creates the file system and the root entry.
     * @throws IOException
     */
    private final void init() throws IOException {
        fileSystem = new POIFSFileSystem();
        if (storageClsid != null) {
            DirectoryEntry entry = fileSystem.getRoot();
            ClassId classId = new ClassId(storageClsid); 
            entry.setStorageClsid(new ClassID(classId.getBytes(), 0));
        }
        storageArray = new Entry[1];
        storageArray[0] = new RootEntry(this);
    }
    
    /*
     * public methods
     */
    /**
     * Creates the storages of a path such as "/a/b/" or "a"
     * @param path
     * @return int id of the last storage created
     */
    public int createStoragePath(String path) {
    	return createStoragePath(path, null);
    }

    public int createStoragePath(String path, ClassId classId) {
        if (DebugLog.enabled) {
    	    DebugLog.println("[StorageWriter].createStorage(" + path + "," + classId + ")");
    	}    	
        int sid = 0;
    	// the leading '/' may be left out: "a" is "/a"
    	int startIndex = path.startsWith("/") ? 1 : 0;
    	
    	// process "/a/b/c" -> "a", "b", "c"
    	while (true) {
    		int endIndex = path.indexOf('/', startIndex);
    		if (endIndex <0){
    			endIndex = path.length();
    		}
    		if (startIndex >= endIndex){
    			break;
    		}
    		sid = createStorage(sid, path.substring(startIndex, endIndex), classId);
    		startIndex = endIndex + 1;
    	}    	
    	return sid;
    }

    /**
     * create a storage belonging to the given parent storage
     * @param name
     * @return int storage id
     */
    public int createStorage(int parentSid, String name) {
    	return createStorage(parentSid, name, null);
    }
    
    public int createStorage(int parentSid, String name, ClassId classId) {
        if (DebugLog.enabled) {
    	    DebugLog.println("[StorageWriter].createStorage(" + parentSid + "," + name + "," + classId + ")");
    	}        
    	    	
    	DirectoryEntry eachStorage = null;
        
        if ( parentSid <= 0 ) {
            try {
            	eachStorage = fileSystem.createDirectory(name);
            } catch (IOException e) {
                throw new IllegalArgumentException("IOException name=" + name + " :: " + e.getMessage());
            }
        } else {
	    	try {
	    		Entry parentEntry = this.storageArray[parentSid];
	    		if ((parentEntry != null) && parentEntry.isDirectoryEntry()) { 
	    			eachStorage = ((DirectoryEntry)parentEntry).createDirectory(name);
	    		}
	    	} catch (Exception e) {
	    		throw new IllegalArgumentException("Storage ID illegal or IOException" +
	                " storageArray.length=" +  this.storageArray.length + ", storage=" + parentSid + 
	                ", name=" + name + " :: " + e.getMessage());
	    	}
        }
        if (classId != null && eachStorage != null) {
        	ClassID id =	new ClassID(classId.getBytes(), 0);
        	eachStorage.setStorageClsid(id);
            if (DebugLog.enabled) {
        	    DebugLog.println("[StorageWriter].createStorage() ClassID=" + id);
        	}    
        }
        //update sid cotainer
        this.storageArray = appendEntry(this.storageArray, eachStorage);
        return this.storageArray.length - 1;
    }
    
    /**
	 * Writes a stream into the root storage.
     * @param name
     * @param bytes the data to write.
	 */
    public void writeStream(String name, byte[] bytes) {
    	writeStream(-1, name, bytes);
    }

    public void writeStream(int storage, String name, byte[] bytes) {
        if (bytes.length > 4500000) {
            int length = (bytes.length/512)*512;
            if (length != bytes.length) {
                if (length > bytes.length) {
                    length += 1536;
                }
                else {
                    length += 2048;
                }
                byte[] tmp = bytes;
                bytes = new byte[length];
                System.arraycopy(tmp, 0, bytes, 0, tmp.length);
            }
        }
        if (DebugLog.enabled) {
    	    DebugLog.println("[StorageWriter].createStream(," + name + "," + (bytes!=null?bytes.length:-1) + ")");
    	}
        if (storage <= 0) {
            try {
                fileSystem.createDocument(name, bytes.length, new DataWriterListener(this, bytes));
            } catch (IOException e) {
                throw new IllegalArgumentException("IOException name=" + name + " :: " + e.getMessage());
            }
        } else {
            try {
                Entry parentEntry = this.storageArray[storage];
                if ((parentEntry != null) && parentEntry.isDirectoryEntry()){
                    ((DirectoryEntry)parentEntry).createDocument(name, bytes.length, new DataWriterListener(this, bytes));
                    return ;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            throw new IllegalArgumentException("Storage ID illegal!! storageArray.length=" + this.storageArray.length + ", storage=" + storage + ", name=" + name);
            
        }
    }
    
    /**
     * write data to out_stream
     * it should be used by the end
     */
    public void close() throws Exception {
        if (DebugLog.enabled) {
    	    DebugLog.println("[StorageWriter]close() fs=" + this.fileSystem);
    	}
        if (fileSystem != null) {
            try {
                fileSystem.writeFilesystem(output);
                output.flush();
                if (DebugLog.enabled) {
            	    DebugLog.println("[StorageWriter]close() output_file=" + output);
            	}
            } catch ( RuntimeException e)
            { // unwrap the exception raised by the writer listener
            	Throwable t = e.getCause();
            	if (t != null && t instanceof Exception) {
            		throw (Exception)t;
            	} else {
            		throw e;
            	}
            } finally {
                output.close();
            }
        }
    }

    private static final Entry[] EMPTY_ENTRIES = new Entry[0];
    
    public final static Entry[] appendSlot(Entry[] array) {
        if (array == null) {
            array = EMPTY_ENTRIES;
        }
        Entry[] ret = new Entry[array.length + 1];
        if (array.length > 0) {
            System.arraycopy(array, 0, ret, 0, array.length);
        }
        return ret;
    }
    
    public final static Entry[] appendEntry(Entry[] array, Entry entry) {
        Entry[] ret = appendSlot(array);
        ret[ret.length - 1] = entry;
        return ret;
    }

    
    /*
     * Tests
     */
    public static void main(String [] args) {
        byte[] dst = new byte[500];
        try {
            StorageWriter writer = new StorageWriter("sample.doc");
            int sid = writer.createStoragePath("MBD0098C641");
            writer.writeStream(sid, "\u0001Ole", dst);
            writer.writeStream(sid, "Data", dst);
            writer.writeStream(sid, "1Table", dst);
            writer.writeStream(sid, "\u0001CompObj", dst);
            writer.writeStream(sid, "WordDocument", dst);
            writer.writeStream(sid, "\u0005SummaryInformation", dst);
            writer.writeStream(sid, "\u0005DocumentSummaryInformation", dst);
            writer.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
