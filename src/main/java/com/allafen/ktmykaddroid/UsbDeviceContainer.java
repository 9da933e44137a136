/*
 * Records an Android UsbDevice's name as devicePath, its product and vendor IDs, and the given
 * filter's value as deviceClass; neither constructor sets vendorName, versionNo or currDevice.
 */
package com.allafen.ktmykaddroid;

import android.hardware.usb.UsbDevice;

import com.allafen.ktmykaddroid.enums.DEVICE_FILTER;

public class UsbDeviceContainer {

	UsbDeviceContainer currDevice;
	public String vendorName, devicePath, versionNo;
	public byte deviceClass; // map to DEVICE_FILTER enum
	public int productId,vendorId;


	public UsbDeviceContainer()
	{
	}

	public UsbDeviceContainer(UsbDevice usbDevice,DEVICE_FILTER deviceType)
	{
		this.deviceClass= deviceType.value;
		this.devicePath = usbDevice.getDeviceName();
		this.productId = usbDevice.getProductId();
		this.vendorId = usbDevice.getVendorId();


	}


}
