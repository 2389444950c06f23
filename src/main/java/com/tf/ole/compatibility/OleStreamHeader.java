/*
 * A plain mutable holder with no logic. Nothing here ties a length field to its string or array,
 * so whoever fills one must also set the other.
 */
package com.tf.ole.compatibility;

/**
 * [Summary] The fields of one OLE 1.0 record, as OleEmulation reads and writes them.
 */
public class OleStreamHeader {
    public int formatMarker;
    public int version;
    public int typeNameLength;
    public String typeName;
    public int optionalNameLength;
    public String optionalName;
    public int linkUpdateOption;
    public int reservedMonikerPointer;
    public int nativeSize;
    public byte[] reservedHeader;
    public byte[] nativeData;
}
