/*
 * Checked exception for failed conversions between records and storages; OleEmulation catches
 * lower-level errors and rethrows it without a message.
 */
package com.tf.ole.compatibility;

/**
 * [Summary] This class represents compatibility exception. This exception
 * is thrown when compatibility classes can not convert OLESTREAM to IStorage OR
 * when compatibility clasees can not convert IStorage to OLESTREAM.
 */
public class CompatibilityException extends Exception {
    private static final long serialVersionUID = -1516406676061469169L;

    /**
     * Default Constructor
     */
    public CompatibilityException() {
    }

    /**
     * Constructor
     * 
     * @param s detail message
     */
    public CompatibilityException(String s) {
        super(s);
    }
}
