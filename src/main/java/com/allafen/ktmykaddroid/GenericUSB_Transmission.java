package com.allafen.ktmykaddroid;

import android.content.Context;

import com.allafen.ktmykaddroid.enums.DEVICE_FILTER;
import com.allafen.ktmykaddroid.internal.StreamRdrHandler;

import java.io.IOException;
import java.util.List;

/**
 * Represents a USB Transmission to be used with smart card and fingerprint.
 */
public class GenericUSB_Transmission implements ITransmissionType {
    /**
     * All public methods forward to this object. It is null only after finalize() has run.
     */
    com.allafen.ktmykaddroid.internal.GenericUSB_Transmission genericUSB_transmissionObj;
    /**
     * <b>Constructor for GenericUSB_Transmission class provides access to USB connected smart card reader.</b>
     *
     * @param context
     *      The application's context
     */
    public GenericUSB_Transmission(Context context) throws Exception {

        genericUSB_transmissionObj = null;
        // If the internal constructor throws, the exception leaves this constructor unchanged.
        genericUSB_transmissionObj = new com.allafen.ktmykaddroid.internal.GenericUSB_Transmission(context);
    }
    /**
     * <b>Enumerate and retrieve list of all USB connected smart card and fingerprint.</b>
     *
     * @return <code>List</code> of <code>UsbDeviceContainer</code> type containing all the USB connected smart card and fingerprint.
     * @see UsbDeviceContainer
     */
    @Override
    public List<UsbDeviceContainer> enumReaders () throws Exception {
        return this.genericUSB_transmissionObj.enumReaders();
    }
    /**
     * <b>Enumerate and retrieve list of all USB connected smart card and fingerprint based on filter provided.</b>
     *
     * @return <code>List</code> of <code>UsbDeviceContainer</code> type containing all the USB connected smart card and/ or fingerprint based on filter.
     * @see UsbDeviceContainer
     */
    @Override
    public List<UsbDeviceContainer> enumReaders (DEVICE_FILTER deviceFilter) throws Exception {
        return this.genericUSB_transmissionObj.enumReaders(deviceFilter);
    }
    /**
     * <b>Enumerate and retrieve list of USB connected smart card reader and fingerprint sensor based on filter and VID provided.</b>
     *
     * @return <code>List</code> of <code>UsbDeviceContainer</code> type containing the matching USB connected devices.
     * @see UsbDeviceContainer
     */
    public List<UsbDeviceContainer> enumReaders (DEVICE_FILTER deviceFilter, int rdeVID) throws Exception {
        // Not part of ITransmissionType, so callers holding only the interface type cannot reach
        // this VID-only overload.
        return this.genericUSB_transmissionObj.enumReaders(deviceFilter, rdeVID);
    }
    /**
     * <b>Enumerate and retrieve list of all USB connected smart card reader and fingerprint sensor.</b>
     *
     * @return <code>List</code> of <code>UsbDeviceContainer</code> type containing all the USB connected smart card reader and/ or fingerprint sensor (VID, PID, name, etc).
     * @see UsbDeviceContainer
     */
    @Override
    public List<UsbDeviceContainer> enumReaders (DEVICE_FILTER deviceFilter, int rdeVID, int rdePID) throws Exception {
        return this.genericUSB_transmissionObj.enumReaders(deviceFilter, rdeVID, rdePID);
    }
    /**
     * <b>Connects to USB reader of type DEVICE_FILTER.</b>
     *
     * @param deviceFilter
     *      The readers to be selected.
     * 
     * @return <code>true</code> if a reader is found and a communication channel is established, <code>false</code> otherwise.
     * @see DEVICE_FILTER
     */
    @Override
    public boolean openDevice (DEVICE_FILTER deviceFilter) throws Exception {
        // The result is false when no reader is found or no channel is set up, so check it before
        // calling transmit.
        return this.genericUSB_transmissionObj.openDevice(deviceFilter);
    }
    /**
     * <b>Ask for permission to access USB connected smart card and fingerprint.</b>
     *
     * @see IPermissionHandler
     */
    public void askForPermission () throws Exception {
        // The no-argument overload is not declared in ITransmissionType. The outcome is reported
        // through the IPermissionHandler set by setPermissionHandler().
        this.genericUSB_transmissionObj.askForPermission();
    }

    /**
     * <b>Ask for permission to access specific USB device.</b>
     *
     * @param usbIndex
     *      Specifies which USB reader to request permission for.
     */
    @Override
    public void askForPermission (int usbIndex) throws Exception {
        this.genericUSB_transmissionObj.askForPermission(usbIndex);
    }
    /**
     * <b>Ask for permission to access specific USB device.</b>
     *
     * @param usbIndex
     *      Specifies which USB reader to request permission for.
     *
     * @param retryCount
     *      Number of times to retry request for permission.
     */
    @Override
    public void askForPermission (int usbIndex, int retryCount) throws Exception {
        // retryCount is passed through unchanged. How values of zero or below are handled is left
        // to the internal object.
        this.genericUSB_transmissionObj.askForPermission(usbIndex, retryCount);
    }
    /**
     * <b>Ask for permission to access specific USB device.</b>
     *
     * @param usbDeviceContainer Specifies which <code>UsbDeviceContainer</code> to request permission for.
     * @see UsbDeviceContainer
     */
    @Override
    public void askForPermission (UsbDeviceContainer usbDeviceContainer) throws Exception {
        this.genericUSB_transmissionObj.askForPermission(usbDeviceContainer);
    }


    /**
     * <b>Check permission status to access specific USB device.</b>
     *
     * @see ITransmissionType
     * @see IPermissionHandler
     */
    public boolean checkPermissionStatus () {
        // Not in ITransmissionType, so it is reachable only through this concrete class.
        return this.genericUSB_transmissionObj.checkPermissionStatus();
    }

    /**
     * <b>Disconnect from USB smart card reader.</b>
     */
    @Override
    public void closeDevice () {
        this.genericUSB_transmissionObj.closeDevice();
    }
    /**
     * <b>Provides access to card through generic transmission.</b>
     *
     * @param rawData
     *       APDUs to be send to card as type <code>byte[]</code>.
     * @param usbSource
     *      Source device type.
     * @param usbEncoding
     *      Encoding of the data.
     * @return The reply from card as type <code>byte[]</code>.
     * @throws IOException
     *      Throws exception if the transmission fails.
     * @see ITransmissionType
     */
    @Override
    public byte[] transmit (byte[] rawData, int usbSource, int usbEncoding) throws IOException {
        // Declares only IOException, unlike the enumeration and permission methods, which throw
        // Exception.
        return this.genericUSB_transmissionObj.transmit(rawData, usbSource, usbEncoding);
    }
    /**
     * <b>Provides access to card through generic transmission.</b>
     *
     * @param rawData
     *       APDUs to be send to card as type <code>byte[]</code>.
     * @param usbSource
     *      Source device type.
     * @param usbEncoding
     *      Encoding of the data.
     * @param streamRdrHandler
     *      Handler receiving the streamed reply.
     * @throws IOException
     *      Throws exception if the transmission fails.
     * @see ITransmissionType
     */
    @Override
    public void transmitStreaming (byte[] rawData, int usbSource, int usbEncoding, StreamRdrHandler streamRdrHandler) throws IOException {
        // Returns nothing. The reply is delivered piecewise to streamRdrHandler instead.
        this.genericUSB_transmissionObj.transmitStreaming(rawData, usbSource, usbEncoding, streamRdrHandler);
    }
    
    private boolean reset () {
        return true;
    }
    /**
     * <b>Set <code>IUsbEvent</code> to method's application object <code>GenericUSB_Transmission</code>.</b>
     *
     * @param usbEvent <code>IUsbEvent</code> object.
     * @see ITransmissionType
     */
    public void setUsbEventHandler (IUsbEvent usbEvent) {
        // The handler receives status messages only while detection is hooked through
        // hookUsbDetectionEvent().
        this.genericUSB_transmissionObj.setUsbEventHandler(usbEvent);
    }
    /**
     * <b>Set <code>IPermissionHandler</code> to method's application object <code>GenericUSB_Transmission</code>.</b>
     *
     * @param permissionHandler <code>IPermissionHandler</code> object.
     * @see ITransmissionType
     */
    public void setPermissionHandler (IPermissionHandler permissionHandler) {
        this.genericUSB_transmissionObj.setPermissionHandler(permissionHandler);
    }
    /**
     * <b>Start listening for USB device attached/ detached event.</b>
     *
     * @see ITransmissionType
     */
    public void hookUsbDetectionEvent () {
        // Pair every call with unhookUsbDetectionEvent() so that listening stops.
        this.genericUSB_transmissionObj.hookUsbDetectionEvent();
    }
    /**
     * <b>stop listening for USB device attached/ detached event.</b>
     *
     * @see ITransmissionType
     */
    public void unhookUsbDetectionEvent () {
        this.genericUSB_transmissionObj.unhookUsbDetectionEvent();
    }

    /**
     * Closes the device and releases it when this object is collected.
     */
    @Override
    public void finalize () {
        try {
            if (this.genericUSB_transmissionObj != null) {
                // Runs even if closeDevice() was already called, because that method does not
                // clear the field.
                this.genericUSB_transmissionObj.closeDevice();
                // Clearing the field makes a second finalize() pass skip the close.
                this.genericUSB_transmissionObj = null;
            }
        } catch (Exception e) {
        }
    }
}
