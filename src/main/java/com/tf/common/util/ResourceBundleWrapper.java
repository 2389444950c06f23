/*
 * Wraps a ResourceBundle loaded for a base name, locale and class loader, and hands key lookups
 * straight to it; the private constructor means instances come only from getBundle.
 */
package com.tf.common.util;

import java.util.Locale;
import java.util.ResourceBundle;

public class ResourceBundleWrapper {
	private ResourceBundle bundle;

	private ResourceBundleWrapper(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	public static ResourceBundleWrapper getBundle(String baseName, Locale locale, ClassLoader loader) {
		return new ResourceBundleWrapper(ResourceBundle.getBundle(baseName, locale, loader));
	}

	public String getString(String key) {
		return bundle.getString(key);
	}
}
