/*
 * A checked exception with only a no-argument constructor, so it carries no message.
 */
package com.tf.ole.compound;

/**
 * Thrown when data is not in the OLE format that is expected.
 */
public class OleFormatException extends Exception {

	private static final long serialVersionUID = -3605843960618475231L;
}
