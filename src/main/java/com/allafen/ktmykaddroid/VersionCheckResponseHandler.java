package com.allafen.ktmykaddroid;

/**
 * Interface to be implemented when calling {@link SDKVersionInfo#checkVersionUpdates(VersionCheckResponseHandler)}
 * 
 */
public interface VersionCheckResponseHandler {
	
	void onReceivedResponse(String response);

	void onError(String errReason);

}
