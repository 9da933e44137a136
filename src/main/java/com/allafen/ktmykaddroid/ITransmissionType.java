/*
 * Declares the contract for a USB link to smart card readers and fingerprint sensors: list
 * attached readers, optionally narrowed by a DEVICE_FILTER and by vendor and product IDs, request
 * access to one of them, open a device of a given filter type, exchange raw bytes with it, and
 * close it. GenericUSB_Transmission implements it by forwarding each call to its internal object.
 */
package com.allafen.ktmykaddroid;

import com.allafen.ktmykaddroid.enums.DEVICE_FILTER;
import com.allafen.ktmykaddroid.internal.StreamRdrHandler;

import java.io.IOException;
import java.util.List;

/**
 * <b>Interface to generic transmission smart card and fingerprint types.</b>
 * <p>
 * This provides the generic transmission methods.
 */
public interface ITransmissionType {
    List<UsbDeviceContainer> enumReaders () throws Exception;
    List<UsbDeviceContainer> enumReaders (DEVICE_FILTER deviceFilter) throws Exception;
    /**
     * The interface has no overload taking only a filter and a vendor ID; GenericUSB_Transmission
     * adds that one outside this contract.
     */
    List<UsbDeviceContainer> enumReaders (DEVICE_FILTER deviceFilter, int rdeVID, int rdePID) throws Exception;
    boolean openDevice (DEVICE_FILTER deviceFilter) throws Exception;
    void askForPermission (int usbIndex) throws Exception;
    void askForPermission (int usbIndex, int retryCount) throws Exception;
    void askForPermission (UsbDeviceContainer usbDeviceContainer) throws Exception;
    void closeDevice ();

    /**
     * Unlike the setup methods, the data exchange methods declare IOException rather than
     * Exception, so callers handling transfer failures need only catch I/O errors.
     */
    byte[] transmit (byte[] rawData, int usbSource, int usbEncoding) throws IOException;
    /**
     * Instead of returning the reply, this variant delivers it to the given StreamRdrHandler.
     */
    void transmitStreaming (byte[] rawData, int usbSource, int usbEncoding, StreamRdrHandler streamRdrHandler) throws IOException;
}
