/*
 * Keeps named pool entries in a Hashtable keyed by string and moves them to and from compound
 * storage through ObjectPoolConverter. The constructors fill the table from a storage or from an
 * encoded string. toStorage and toOleString rebuild a storage named ObjectPool from the values, so
 * each value must be an ObjectPoolEntry whose storage can be produced.
 */
package com.tf.ole.compatibility;

import com.tf.ole.compound.IStorage;

import java.util.Enumeration;
import java.util.Hashtable;

public class ObjectPool {
    Hashtable entries = null;
    public static int modeDeprecated = 0;
    public static int modeLoad = 1;


    public ObjectPool() {
        if(entries == null) {
            entries = new Hashtable();
        }
    }

    /**
     * The storage must be named ObjectPool or have a child of that name, otherwise this throws;
     * each child storage becomes an entry under its own name.
     */
    public ObjectPool(IStorage store) throws CompatibilityException {
        if(entries == null) {
            entries = new Hashtable();
        }
        ObjectPoolConverter.fillPoolFromStorage(store, this);
    }

    public ObjectPool(String str, int mode)
            throws CompatibilityException, DeprecatedException {
        if(entries == null) {
            entries = new Hashtable();
        }
        // Mode 0 throws before anything is loaded, mode 1 decodes the string, and any other mode
        // leaves the pool empty.
        if (mode == modeDeprecated) {
            throw new DeprecatedException("Deprecated"); //$NON-NLS-1$
        } else if (mode == modeLoad) {
            ObjectPoolConverter.fillPoolFromString(str, this);
        }
    }

    public ObjectPool(byte[] bytes) throws CompatibilityException {
        if(entries == null) {
            entries = new Hashtable();
        }
        ObjectPoolConverter.fillPoolFromBytes(bytes, this);
    }

    public void put(String key, Object entry) {
        if(entries == null) entries = new Hashtable();
        entries.put(key, entry);
    }

    public Object get(String key) {
        if(entries.get(key) != null) {
            return entries.get(key);
        }
        else
            return null;
    }

    /**
     * Starts from the entry's hash code and steps upward until no key matches: hash 42 with "_42"
     * taken yields "_43". Nothing is stored here, so two calls before a put can return the same
     * key.
     */
    public String generateKey(Object entry) {
        int val = entry.hashCode();
        String key = "_" + Integer.toString(val); //$NON-NLS-1$

        while(containsKey(key)) {
            key = "_" + Integer.toString(++val); //$NON-NLS-1$
        }
        return key;
    }

    public void remove(String key) {
        entries.remove(key);
    }

    public String toOleString()
            throws CompatibilityException, ConversionException {
        return ObjectPoolConverter.poolToOleString(this);
    }

    public IStorage toStorage()
            throws CompatibilityException, ConversionException {
        return ObjectPoolConverter.createStorageFromPool(this);
    }

    public boolean containsKey(Object toFind) {
        return entries.containsKey(toFind);
    }

    public Enumeration getValues() {
        return entries.elements();
    }

    public Enumeration getKeys() {
        return entries.keys();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public int size() {
        return entries.size();
    }
}
