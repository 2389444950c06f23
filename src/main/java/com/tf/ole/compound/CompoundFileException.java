/*
 * As an IOException subclass, it needs no extra throws clause where IOException is already
 * declared.
 */
package com.tf.ole.compound;

import java.io.IOException;

/**
 * Thrown when the bytes are not a readable compound file.
 */
public class CompoundFileException extends IOException {

	private static final long serialVersionUID = 2963478402925377148L;

	public CompoundFileException(String string) {
		super(string);
	}
}
