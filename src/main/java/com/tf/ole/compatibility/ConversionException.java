/*
 * A checked exception, built with or without a message, so every caller of a converting method has
 * to handle or declare it.
 */
package com.tf.ole.compatibility;

/**
 * [Summary] This exception is thrown when an object pool entry can not be
 * converted to the kind asked for.
 */
public class ConversionException extends Exception {
    private static final long serialVersionUID = 4377412546231290583L;

    public ConversionException() {
    }

    public ConversionException(String s) {
        super(s);
    }
}
