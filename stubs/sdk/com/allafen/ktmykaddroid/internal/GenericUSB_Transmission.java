/*
 * Stand-in for the vendor SDK's USB transmission (not the vendor's code). It talks to the
 * reader and sensor of VirtualDevices instead of UsbManager.
 */
package com.allafen.ktmykaddroid.internal;

import android.content.Context;

import com.allafen.ktmykaddroid.IPermissionHandler;
import com.allafen.ktmykaddroid.IUsbEvent;
import com.allafen.ktmykaddroid.UsbDeviceContainer;
import com.allafen.ktmykaddroid.enums.DEVICE_FILTER;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GenericUSB_Transmission {

	static final int VENDOR_ID = 0x072F, READER_PID = 0x90CC, SENSOR_PID = 0x0047;

	private DEVICE_FILTER opened;
	private boolean permitted;
	private IUsbEvent usbEvent;
	private IPermissionHandler permissionHandler;

	public GenericUSB_Transmission(Context context) {
	}

	public List<UsbDeviceContainer> enumReaders() {
		List<UsbDeviceContainer> all = enumReaders(DEVICE_FILTER.SMARTCARD);
		all.addAll(enumReaders(DEVICE_FILTER.FINGERPRINT_OR_CAPTURE_DEVICE));
		return all;
	}

	public List<UsbDeviceContainer> enumReaders(DEVICE_FILTER filter) {
		List<UsbDeviceContainer> found = new ArrayList<>();
		if (VirtualDevices.plugged(filter)) {
			UsbDeviceContainer device = new UsbDeviceContainer();
			device.deviceClass = filter.value;
			device.vendorId = VENDOR_ID;
			device.productId = filter == DEVICE_FILTER.SMARTCARD ? READER_PID : SENSOR_PID;
			device.devicePath = "/dev/bus/usb/001/00" + (filter.ordinal() + 2);
			found.add(device);
		}
		return found;
	}

	public List<UsbDeviceContainer> enumReaders(DEVICE_FILTER filter, int vid) {
		List<UsbDeviceContainer> found = enumReaders(filter);
		found.removeIf(d -> d.vendorId != vid);
		return found;
	}

	public List<UsbDeviceContainer> enumReaders(DEVICE_FILTER filter, int vid, int pid) {
		List<UsbDeviceContainer> found = enumReaders(filter, vid);
		found.removeIf(d -> d.productId != pid);
		return found;
	}

	public boolean openDevice(DEVICE_FILTER filter) {
		if (!permitted || enumReaders(filter).isEmpty()) {
			return false;
		}
		opened = filter;
		return true;
	}

	/** The stand-in's USB host grants access to its own devices. */
	public void askForPermission() {
		permitted = true;
		if (permissionHandler != null) {
			permissionHandler.onPermissionGranted();
		}
	}

	public void askForPermission(int usbIndex) {
		askForPermission();
	}

	public void askForPermission(int usbIndex, int retryCount) {
		askForPermission();
	}

	public void askForPermission(UsbDeviceContainer device) {
		askForPermission();
	}

	public boolean checkPermissionStatus() {
		return permitted;
	}

	public void closeDevice() {
		opened = null;
	}

	public byte[] transmit(byte[] rawData, int usbSource, int usbEncoding) throws IOException {
		return VirtualDevices.transmit(opened, rawData);
	}

	public void transmitStreaming(byte[] rawData, int usbSource, int usbEncoding, StreamRdrHandler handler) throws IOException {
		handler.onStreamData(transmit(rawData, usbSource, usbEncoding));
	}

	public void setUsbEventHandler(IUsbEvent usbEvent) {
		this.usbEvent = usbEvent;
	}

	public void setPermissionHandler(IPermissionHandler permissionHandler) {
		this.permissionHandler = permissionHandler;
	}

	/** Reports which devices are attached now; the stand-in has no hot-plug after that. */
	public void hookUsbDetectionEvent() {
		if (usbEvent != null) {
			try {
				JSONObject status = new JSONObject();
				status.put("smartcard", String.valueOf(VirtualDevices.plugged(DEVICE_FILTER.SMARTCARD)));
				status.put("fingerprint", String.valueOf(VirtualDevices.plugged(DEVICE_FILTER.FINGERPRINT_OR_CAPTURE_DEVICE)));
				usbEvent.onUsbConnStatus(status.toString());
			} catch (Exception e) {
				usbEvent.onUsbConnStatus("");
			}
		}
	}

	public void unhookUsbDetectionEvent() {
		usbEvent = null;
	}
}
