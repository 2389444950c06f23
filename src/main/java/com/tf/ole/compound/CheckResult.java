/*
 * Three values: success, a looping link, or an invalid name field.
 */
package com.tf.ole.compound;

/**
 * Outcome of the checks made on each directory entry while the tree is read.
 */
enum CheckResult {
	SUCCESS, INFINITY_LOOP, NAME_FIELD_INVALID
}
