package com.allafen.ktmykaddroid;

/**
 * Interface to handle callbacks from <code>GenericUSB_Transmission.askForPermission()</code>.
 */
public interface IPermissionHandler {
    /**
     * Receives the outcome of a GenericUSB_Transmission.askForPermission() request.
     */
    void onPermissionGranted();
    void onPermissionDenied();
}
