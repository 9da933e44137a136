/* Stand-in for the vendor SDK's internal callback (not the vendor's code). */
package com.allafen.ktmykaddroid.internal;

/** Receives a reader's streamed reply piece by piece. */
public interface StreamRdrHandler {
	void onStreamData(byte[] data);
}
