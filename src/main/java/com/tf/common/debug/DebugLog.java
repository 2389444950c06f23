/*
 * Two console outputs: println writes to standard output and log to standard error, and neither
 * checks enabled.
 */
package com.tf.common.debug;

public class DebugLog {

	/**
	 * Callers test this flag before building their messages.
	 */
	public static boolean enabled = false;

	public static void println(String message) {
		System.out.println(message);
	}

	public static void log(String message) {
		System.err.println(message);
	}
}
