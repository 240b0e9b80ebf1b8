/*
 * Reads each switch again on every call; "TRUE" or " true" leaves it off.
 */
package com.obvadex.union.util;

public class FeatureFlags {

	/**
	 * A flag is on while the system property of its name is "true".
	 */
	public static boolean isEnabled(String name) {
		return "true".equals(System.getProperty(name));
	}
}
