/*
 * Holds the single STREAM_KIND constant, set to 1, which IStream inherits.
 */
package com.tf.ole.compound;

public interface StreamKind {

  public static final int STREAM_KIND = 1;

}
