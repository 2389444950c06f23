/*
 * Looks up localized strings from one resource bundle, loaded lazily on first use.
 */
package com.tf.ole.compound;

import com.tf.common.util.ResourceBundleWrapper;

public class OleResources {

	private static ResourceBundleWrapper bundle;
	
	private static final ResourceBundleWrapper getBundle() {
		if (bundle == null) {
			// The locale is read once here, so later locale changes do not reach the cached
			// bundle.
			bundle = ResourceBundleWrapper.getBundle(
					"com.tf.ole.resources.OLEResource", 
					com.tf.common.i18n.LocaleUtil.getLocale(), 
					OleResources.class.getClassLoader());
		}
		return bundle;
	}
	
	public static final String getString(String key) {
		return getBundle().getString(key);
	}
}
