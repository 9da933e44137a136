/* Stand-in for the vendor SDK's internal callback (not the vendor's code). */
package com.allafen.ktmykaddroid.internal;

/** Receives a device reply in pieces, as the driver unpacks it. */
public interface RawStreamHandler {
	void onRawData(byte[] data);
}
