/*
 * Wraps one IStorage, given at construction and kept for the object's lifetime.
 */
package com.tf.ole.property;

import com.tf.ole.compound.IStorage;

/**
 * The property-set view of a storage, as handed out by IStorage.queryInterface(1).
 */
public class PropertyStorage {
	private IStorage storage;

	public PropertyStorage(IStorage storage) {
		this.storage = storage;
	}
}
