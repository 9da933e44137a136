package com.allafen.ktmykaddroid;

/**
 * Applet identifiers on the MyKad chip.
 */
public class AID {
	public static final AID JPN = new AID(new byte[] { (byte) 0xA0, 0x00, 0x00, 0x00, 0x74, 0x4A, 0x50, 0x4E, 0x00, 0x10 });
	public static final AID JPJ = new AID(new byte[] { (byte) 0xA0, 0x00, 0x00, 0x00, 0x74, 0x4A, 0x50, 0x4A, 0x00, 0x10 });
	public static final AID JIM = new AID(new byte[] { (byte) 0xA0, 0x00, 0x00, 0x00, 0x74, 0x4A, 0x49, 0x4D, 0x00, 0x10 });

	private final byte[] value;

	private AID(byte[] value) {
		this.value = value;
	}

	public byte[] getValue() {
		return value.clone();
	}
}
