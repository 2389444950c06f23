/*
 * Marker interface grouping the block-chained OleInput implementations; it adds no methods.
 */
package com.tf.ole.compound;

public interface SeekableStream extends OleInput {}
