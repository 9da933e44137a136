/*
 * Stand-in for the vendor SDK's CCID driver (not the vendor's code): frames APDUs as USB CCID
 * messages (type, 4-byte little-endian length, slot, sequence, 3 parameter bytes, data).
 */
package com.allafen.ktmykaddroid.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class CCID_Driver {

	static final int HEADER = 10;
	private int sequenceNo;

	public byte[] pack(byte header, List<byte[]> apduSegments, HashMap<String, Object> data) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (apduSegments != null) {
			for (byte[] segment : apduSegments) {
				body.write(segment);
			}
		}
		byte[] payload = body.toByteArray();
		byte[] frame = new byte[HEADER + payload.length];
		frame[0] = header;
		for (int i = 0; i < 4; i++) {
			frame[1 + i] = (byte) (payload.length >>> (8 * i));
		}
		frame[6] = (byte) sequenceNo;
		sequenceNo = (sequenceNo + 1) & 0xFF;
		System.arraycopy(payload, 0, frame, HEADER, payload.length);
		return frame;
	}

	/** Returns the data block of a reader reply; a reply whose status reports an error throws. */
	public byte[] unpack(byte[] apdu, byte header) throws Exception {
		if (apdu == null || apdu.length < HEADER) {
			throw new IOException("Short CCID reply");
		}
		int length = (apdu[1] & 0xFF) | (apdu[2] & 0xFF) << 8 | (apdu[3] & 0xFF) << 16 | (apdu[4] & 0xFF) << 24;
		if ((apdu[7] & 0x40) != 0) {
			throw new IOException("Card error, slot status " + (apdu[7] & 0xFF));
		}
		byte[] data = new byte[length];
		System.arraycopy(apdu, HEADER, data, 0, length);
		return data;
	}

	public int getSequenceNo() {
		return sequenceNo;
	}
}
