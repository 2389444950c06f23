/*
 * Standard Base64 with padding through java.util.Base64; decode throws IllegalArgumentException on
 * characters outside that alphabet.
 */
package com.tf.ole.compatibility;

import java.util.Base64;

/**
 * [Summary] Turns the bytes of an object pool into a string and back.
 */
public class StringCodec {

    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decode(String s) {
        return Base64.getDecoder().decode(s);
    }
}
