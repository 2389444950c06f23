/*
 * A checked exception with only a message constructor, so a reason is always supplied when it is
 * thrown.
 */
package com.tf.ole.compatibility;

/**
 * [Summary] This exception is thrown when a deprecated mode is asked for.
 */
public class DeprecatedException extends Exception {
    private static final long serialVersionUID = -2118954412908762210L;

    public DeprecatedException(String s) {
        super(s);
    }
}
