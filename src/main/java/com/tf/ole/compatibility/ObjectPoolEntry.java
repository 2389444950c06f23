/*
 * Wraps one pooled value with a kind and a format tag that decide how it can be read back. Kind 0
 * holds a storage, kind 1 holds either a hex string ("htext") or record bytes ("bin"), and kind 2
 * holds an object that no method converts. The conversion and lookup methods switch on kind first,
 * then on format, and throw ConversionException for combinations they do not handle.
 */
package com.tf.ole.compatibility;

import com.tf.ole.compound.IStorage;

import java.io.IOException;

public class ObjectPoolEntry {

	public static final int KIND_UNKNOWN = -1;
	public static final int KIND_STORAGE = 0;
	public static final int KIND_TEXT = 1;
	/**
	 * KIND_BINARY equals KIND_TEXT, so kind alone cannot tell text from bytes; the methods below
	 * check format instead.
	 */
	public static final int KIND_BINARY = 1;
	public static final int KIND_OBJECT = 2;
	public static final String FORMAT_BINARY = "bin"; //$NON-NLS-1$
	public static final String FORMAT_HEX_TEXT = "htext"; //$NON-NLS-1$
	public static final String FORMAT_OBJECT = "object"; //$NON-NLS-1$

	private int kind;
	private String format;
	public Object value;

	/**
	 * Used by clone, which sets every field itself.
	 */
	private ObjectPoolEntry() {
	}

	public ObjectPoolEntry(String text, int kind) {
		value = text;
		this.kind = kind;
		format = "htext"; //$NON-NLS-1$
	}

	public ObjectPoolEntry(Object value, String format) {
		this(value, KIND_OBJECT, format);
	}

	public ObjectPoolEntry(Object value, int kind, String format) {
		this.value = value;
		this.kind = kind;
		this.format = format;
	}

	public ObjectPoolEntry(byte[] bytes, int kind) {
		value = bytes;
		this.kind = kind;
		format = "bin"; //$NON-NLS-1$
	}

	public ObjectPoolEntry(IStorage storage) {
		value = storage;
		kind = KIND_STORAGE;
		format = "object"; //$NON-NLS-1$
	}

	public String getFormat() {
		return format;
	}

	public int getKind() {
		return kind;
	}

	/* Only conversion to kind 1 is supported */
	public String convertToString(int targetKind)
			throws ConversionException, DeprecatedException, CompatibilityException {
		String result = null;
		if (targetKind == KIND_TEXT) {
			if (this.kind == KIND_STORAGE) {
				result = ObjectPoolConverter.storageToHexString((IStorage) value);
			} else {
				if (this.kind == KIND_OBJECT) {
					throw new ConversionException();
				}
				if (this.kind == KIND_TEXT) {
					if (this.format.equals("htext")) { //$NON-NLS-1$
						return (String) value;
					}
					throw new ConversionException();
				}
			}
			return result;
		}
		throw new ConversionException();
	}

	public byte[] convertToBytes(int targetKind) throws ConversionException {
		throw new ConversionException("Not implemented yet."); //$NON-NLS-1$
	}

	public IStorage getStorage() throws ConversionException, CompatibilityException {
		if (kind == KIND_STORAGE) {
			return (IStorage) value;
		}
		if (kind == KIND_TEXT) {
			// A kind 1 "bin" value holds the record bytes, any other a hex string of them.
			if (format.equals("bin")) //$NON-NLS-1$
				return OleEmulation.bytesToStorage((byte[]) value);
			return ObjectPoolConverter.unpackStorage((String) value);
		}
		if (kind == KIND_OBJECT) {
			throw new ConversionException();
		}
		throw new ConversionException();
	}

	/**
	 * Checks kinds only, not format.
	 */
	public boolean isConvertible(int targetKind) {
		// Kind 2 and unknown entries convert to nothing.
		if ((kind != KIND_STORAGE && kind != KIND_TEXT) || (targetKind != KIND_STORAGE && targetKind != KIND_TEXT)) {
			return false;
		}
		return true;
	}

	public com.tf.ole.compound.ClassId getClsid() throws ConversionException {
		if (kind == KIND_STORAGE) {
			return ((IStorage) value).getClassId();
		}
		throw new ConversionException();
	}

	/**
	 * The copy shares the same value object, so changes to a wrapped storage or byte array show
	 * through both entries.
	 */
	@Override
	public Object clone() {
		ObjectPoolEntry copy = new ObjectPoolEntry();
		copy.kind = kind;
		copy.format = format;
		copy.value = value;
		return copy;
	}

	/**
	 * A storage yields the user type name from its CompObj stream, or null when that stream is
	 * absent or unreadable. A kind 1 value goes to packString for "htext" and to
	 * bytesToPackedString otherwise.
	 */
	public String getDisplayString() throws ConversionException, IOException {
		String result;
		switch (kind) {
		case KIND_STORAGE:
			result = ObjectPoolConverter.getUserTypeName((IStorage) value);
			break;
		case KIND_TEXT:
			if (format.equals("htext")) { //$NON-NLS-1$
				result = ObjectPoolConverter.packString((String) value);
				break;
			}
			result = ObjectPoolConverter.bytesToPackedString((byte[]) value);
			break;
		case KIND_OBJECT:
			throw new ConversionException();
		default:
			throw new ConversionException();
		}
		return result;
	}

	/**
	 * Returns null when the storage has no OCXNAME stream or that stream cannot be read.
	 */
	public String getOcxName() throws ConversionException {
		if (kind == KIND_STORAGE) {
			return ObjectPoolConverter.getOcxName((IStorage) value);
		}
		throw new ConversionException();
	}
}
