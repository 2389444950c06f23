/*
 * IOException subtype for storage-level failures, carrying only a message.
 */
package com.tf.ole.compound;

import java.io.IOException;

public class StorageException extends IOException {

	private static final long serialVersionUID = 7391680650446339540L;

	public StorageException(String string) {
		super(string);
	}
}
