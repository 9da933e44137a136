/*
 * Stand-in for the vendor SDK's device (not the vendor's code): packs with the driver, sends
 * through the transmission and unpacks the reply.
 */
package com.allafen.ktmykaddroid.internal;

import com.allafen.ktmykaddroid.IDriver;
import com.allafen.ktmykaddroid.ITransmissionType;
import com.allafen.ktmykaddroid.enums.CCID_ENUM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Device {

	private final IDriver driver;
	private final ITransmissionType transmission;

	public Device(IDriver driver, ITransmissionType transmission) {
		this.driver = driver;
		this.transmission = transmission;
	}

	public byte[] transmit(byte cla, int FP_STATE) throws Exception {
		return transmit(cla, new ArrayList<byte[]>(), null, FP_STATE);
	}

	public byte[] transmit(byte[] bytes) throws Exception {
		return transmission.transmit(bytes, 0, 0);
	}

	public byte[] wakeup() throws Exception {
		return transmit(CCID_ENUM.MSGTYPE_WAKE_UP, 0);
	}

	public byte[] transmit(byte functionId, List<byte[]> params, HashMap<String, Object> options, int FP_STATE) throws Exception {
		byte[] reply = transmission.transmit(driver.pack(functionId, params, options), FP_STATE, 0);
		return driver.unpack(reply, functionId);
	}

	public byte[] transmit(byte functionId, HashMap<String, Object> options, int FP_STATE) throws Exception {
		return transmit(functionId, new ArrayList<byte[]>(), options, FP_STATE);
	}

	public void transmit(byte functionId, List<byte[]> params, HashMap<String, Object> options, int FP_STATE, RawStreamHandler handler) throws Exception {
		byte[] reply = transmission.transmit(driver.pack(functionId, params, options), FP_STATE, 0);
		driver.unpackStream(functionId, reply, handler);
	}

	public void closeDevice() {
		transmission.closeDevice();
	}
}
