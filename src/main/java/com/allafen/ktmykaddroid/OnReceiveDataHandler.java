package com.allafen.ktmykaddroid;

/**
 * Interface implemented to receive data from the card operations
 * 
 */
public interface OnReceiveDataHandler {

	/**
	 * received data callback
	 * @param reqObj RequestContainer data received
	 * @param isDataVerified whether the data was verified
	 */
	public void onReceivedData(RequestContainer reqObj, boolean isDataVerified);
}
