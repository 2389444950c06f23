/*
 * Parses and builds a CompObj stream: read skips a 12-byte header, takes 16 clsid bytes, then
 * three length-prefixed strings (ANSI name, Unicode name, extra data), each length checked against
 * the stream size. toBytes writes the reverse: a fixed header, the clsid, each stored length and
 * string, then a fixed 4-byte tail. Callers fill the public fields through read or directly before
 * toBytes, and the lengths are written as stored, not recomputed from the strings.
 */
package com.tf.ole.compatibility;

import com.tf.ole.compound.IStream;
import com.tf.ole.helper.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * [Summary] This class represents CompObj stream in order to read and write this stream.
 */
// ############################################
// a class describes CompObj stream 
// ############################################
public class CompObjInfo {
    public  int version       = 1;
    public  int byteOrder     = 0xfffe;
    public  int format        = (0x0a03);
    public  long reserved     = (0xffffffff);
    public  int[] clsid       = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public  int ansiLength    = 0;
    public  String ansiName   = null;
    public  int unicodeLength = 0;
    public  String unicodeName= null;
    public  int extraLength   = 0;
    public  String extraData      = null;

    public CompObjInfo() {}

    //read stream and set properties related to CompObj stream
    public CompObjInfo(IStream streamCompObj) throws Exception{
        // Rewinds first so parsing starts at byte 0 even if the stream was read before; the stream
        // is closed after reading.
        streamCompObj.reset();
        read(streamCompObj);
        streamCompObj.close();
    }

    //read stream and set properties related to CompObj stream
    public void read(IStream streamCompObj) throws IOException {
        // The skipped header is not stored, so version, byteOrder, format and reserved keep their
        // defaults.
        streamCompObj.skip(12);//skip common header
        for(int i=0; i<16; i++)
            clsid[i] = streamCompObj.read();

        ansiLength = StreamUtil.readInt(streamCompObj);
        // Bounds a length by the whole stream size, so an oversized length throws before any
        // string is read.
        if(ansiLength > streamCompObj.getSize())
            throw new IOException("invalid length: " + ansiLength);
        ansiName   = StreamUtil.readString(streamCompObj, ansiLength);

        unicodeLength = StreamUtil.readInt(streamCompObj);
        // A negative Unicode length is replaced by 4 rather than rejected.
        if(unicodeLength < 0)
            unicodeLength = 4;
        if(unicodeLength > streamCompObj.getSize())
            throw new IOException("invalid length: " + unicodeLength);
        unicodeName   = StreamUtil.readString(streamCompObj, unicodeLength);

        extraLength   = StreamUtil.readInt(streamCompObj);
        if(extraLength > streamCompObj.getSize())
            throw new IOException("invalid length: " + extraLength);
        extraData     = StreamUtil.readString(streamCompObj, extraLength);

    }

    //if compObj has clsid, return true
    public boolean hasClsid() {
        for(int i=0;i<16;i++) {
            if(clsid[i] != 0)
                return true;
        }
        return false;
    }

    //get clsid
    public int[] getClsid() {
        // Returns the internal array, so changes made by a caller also change what hasClsid and
        // toBytes see.
        return clsid;
    }

    //get ANSI name
    public String getAnsiName() {
        return ansiName;
    }

    //get Unicode name
    public String getUnicodeName() {
        return unicodeName;
    }

    //get extra data
    public String getExtraData() {
        return extraData;
    }

    byte[] cache = null;

    //convert byte array
    public byte[] toBytes() {
        if (cache == null) {
            cache = new byte[77];
        }
        // The header is fixed; the version, byteOrder, format and reserved fields are not written.
        int[] head = { 1, 0, 0xfe, 0xff, 3, 10, 0, 0, 0xff, 0xff, 0xff, 0xff };
        int[] tail = { 0xf4, 0x39, 0xb2, 0x71 };
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        for (int i = 0; i < head.length; ++i)
            os.write(head[i]);

        for (int i = 0; i < 16; i++)
            os.write(clsid[i]);

        // If a write throws, the trace is printed, the remaining fields are skipped and the tail
        // is still appended.
        try {
            StreamUtil.writeInt(os, ansiLength);
            StreamUtil.writeString(os, ansiName);
            StreamUtil.writeInt(os, unicodeLength);
            StreamUtil.writeString(os, unicodeName);
            StreamUtil.writeInt(os, extraLength);
            StreamUtil.writeString(os, extraData);
        } catch(Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < tail.length; ++i)
            os.write(tail[i]);

        return os.toByteArray();
    }
}
