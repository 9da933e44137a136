/*
 * Stand-in for the vendor SDK's key lookup (not the vendor's code): a key is looked up among
 * the system properties "ktmykad.<key>", and the value passed along is the fallback.
 */
package com.allafen.ktmykaddroid.internal;

public class Misc {

	public static String getKey(String key, String value) {
		return System.getProperty("ktmykad." + key, value);
	}
}
