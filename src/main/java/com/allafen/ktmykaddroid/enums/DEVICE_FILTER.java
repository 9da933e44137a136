package com.allafen.ktmykaddroid.enums;

/**
 * Kinds of USB device to look for. The value is the USB interface class that a reader of that
 * kind reports: 0x0B for a CCID smart-card reader, 0xFF (vendor specific) for the fingerprint
 * sensor.
 */
public enum DEVICE_FILTER {
	SMARTCARD((byte) 0x0B),
	FINGERPRINT_OR_CAPTURE_DEVICE((byte) 0xFF);

	public byte value;

	DEVICE_FILTER(byte value) {
		this.value = value;
	}
}
