/*
 * Represents a directory node that holds named child streams and storages but carries no bytes of
 * its own. Children are kept twice: by name for lookup and in insertion order for listing. Every
 * byte-level operation throws, while mark does nothing and markSupported reports false.
 */
package com.tf.ole.compound;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.tf.ole.property.PropertyStorage;

public class IStorage extends IStream {
	/**
	 * Keyed by child name; a duplicate name replaces the earlier entry here, while childOrder
	 * keeps both.
	 */
	protected Hashtable children = new Hashtable();
	protected Vector childOrder = new Vector();
	
	/**
	 * Public and -1 by default; nothing in this class assigns them.
	 */
	public int leftSid = -1;
	public int rightSid = -1;
	
	public int getLeftSid() {
		return leftSid;
	}
	
	public int getRightSid() {
		return rightSid;
	}
	
	public int getSize() {
		return 0;
	}
	
	public IStorage(DirectoryEntry root) {
		super(root);
	}
	
	public IStream getStream(String name) {
		return (IStream)children.get(name);
	}

	/**
	 * Throws ClassCastException if the name belongs to a plain stream; getStream accepts both,
	 * since IStorage extends IStream.
	 */
	public IStorage getStorage(String name) {
		return (IStorage)children.get(name);
	}
	
	public boolean hasChild(String name) {
		return children.containsKey(name);
	}
	
	/**
	 * Copies the names into a new Vector, so the enumeration is unaffected by later addChild
	 * calls.
	 */
	public Enumeration getChildNames() {
		Vector v = new Vector();
		for (int i = 0; i < childOrder.size(); i++)
			v.addElement(((IStream)childOrder.elementAt(i)).getName());
		return v.elements();
	}

	public void addChild(IStream istream) {
		children.put(istream.getName(),istream);
		childOrder.addElement(istream);
	}
	
	public Enumeration getChildren() {
		Vector v = new Vector();
		for (int i = 0; i < childOrder.size(); i++)
			v.addElement(childOrder.elementAt(i));
		return v.elements();
	}
	
	/**
	 * Kind 1 builds a new PropertyStorage over this storage on each call; any other kind gives
	 * null.
	 */
	public Object queryInterface(int kind) {
		switch (kind) {
		case 1:
			return new PropertyStorage(this);
		default:
			return null;
		}
	}
	
	public int read() throws IOException {
		throw new IOException("IStorage not support IO operation");
	}
	
	public int read(byte[] buffer) throws IOException {
		throw new IOException("IStorage not support IO operation");
	}
	
	public int read(byte[] buffer, int index, int length) throws IOException {
		throw new IOException("IStorage not support IO operation");
	}
	
	public long skip(long n) throws IOException {
		throw new IOException("IStorage not support IO operation");
	}

	public int available() throws IOException {
		throw new IOException("IStorage not support IO operation");
	}

	public void close() throws IOException {
		throw new IOException("IStorage not support IO operation");
	}
	
	public synchronized void mark(int readlimit) {
	}

	public synchronized void reset() throws IOException {
		throw new IOException("IStorage not support IO operation");
	}

	public boolean markSupported() {
		return false;
	}
	public void seek(long pos) throws IOException {
		throw new IOException("IStorage not support IO operation");
	}

}
