/* Stand-in for the vendor SDK's smart-card layer (not the vendor's code): CCID commands. */
package com.allafen.ktmykaddroid.internal;

import com.allafen.ktmykaddroid.enums.CCID_ENUM;

import java.io.IOException;
import java.util.Collections;

public class Smartcard {

	public Object protocolData;
	private final com.allafen.ktmykaddroid.Device device;

	public Smartcard(com.allafen.ktmykaddroid.Device device) {
		this.device = device;
	}

	/** Powers the card on and returns its ATR. */
	public byte[] cardConnect() throws Exception {
		return device.transmit(CCID_ENUM.MSGTYPE_PC_to_RDR_IccPowerOn, 0);
	}

	public byte[] getSlotStatus() throws Exception {
		return device.transmit(CCID_ENUM.MSGTYPE_PC_to_RDR_GetSlotStatus, 0);
	}

	public void cardDisconnect() throws IOException {
		try {
			device.transmit(CCID_ENUM.MSGTYPE_PC_to_RDR_IccPowerOff, 0);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public byte[] transmitAPDU(byte[] apduCmd) throws Exception {
		return device.transmit(CCID_ENUM.MSGTYPE_PC_to_RDR_XfrBlock, Collections.singletonList(apduCmd), null, 0);
	}

	public void closeDevice() {
		device.closeDevice();
	}
}
