package com.allafen.ktmykaddroid;

/**
 * The SDK's string decoder under the name its callers use; Device.decryptString does the work.
 */
final class Application {

	static String decryptString(String ct) {
		return Device.decryptString(ct);
	}
}
