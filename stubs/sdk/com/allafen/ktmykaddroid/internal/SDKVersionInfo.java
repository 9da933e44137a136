/* Stand-in for the vendor's version-check service (not the vendor's code), which can't be had. */
package com.allafen.ktmykaddroid.internal;

import com.allafen.ktmykaddroid.VersionCheckResponseHandler;

public class SDKVersionInfo {

	public static void checkVersionUpdates(VersionCheckResponseHandler handler) {
		handler.onError("The version-check server is not reachable from this device");
	}
}
