/* Stand-in for the vendor SDK's fingerprint layer (not the vendor's code). */
package com.allafen.ktmykaddroid.internal;

import com.allafen.ktmykaddroid.EnrollFingerContainer;
import com.allafen.ktmykaddroid.FingerprintHandler;
import com.allafen.ktmykaddroid.VerifyResultsContainer;
import com.allafen.ktmykaddroid.enums.FP_ENUM;
import com.allafen.ktmykaddroid.enums.MORPHO_TEMPLATE_FORMAT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fingerprint {

	/** Lowest score, in percent, that counts as the same finger. */
	static final int THRESHOLD = 80;
	private final com.allafen.ktmykaddroid.Device device;

	public Fingerprint(com.allafen.ktmykaddroid.Device device) {
		this.device = device;
	}

	public boolean forceRotateDevice() {
		return false;
	}

	public boolean wakeUpDevice() {
		return true;
	}

	public FP_ENUM.VERIFY_STATUS verifyFingerprint(List<byte[]> templates) throws Exception {
		return verifyFingerprintWithScore(templates).status;
	}

	public VerifyResultsContainer verifyFingerprintWithScore(List<byte[]> templates) throws Exception {
		List<byte[]> present = new ArrayList<>();
		for (byte[] template : templates) {
			if (template != null) {
				present.add(template);
			}
		}
		byte[] reply = device.transmit(VirtualDevices.FP_VERIFY, present, null, 0);
		if (reply[0] != 0) {
			return new VerifyResultsContainer(FP_ENUM.VERIFY_STATUS.TIMEOUT, "No finger on the sensor", 0);
		}
		int score = reply[1] & 0xFF;
		return score >= THRESHOLD
				? new VerifyResultsContainer(FP_ENUM.VERIFY_STATUS.MATCHED, "Finger matched", score)
				: new VerifyResultsContainer(FP_ENUM.VERIFY_STATUS.NOT_MATCHED, "Finger not matched", score);
	}

	public void verifyFingerprintLiveView(List<byte[]> templates, FingerprintHandler handler) throws Exception {
		handler.fingerStatusMsg("Place your finger on the sensor");
		handler.onVerifyResults(verifyFingerprintWithScore(templates));
	}

	public EnrollFingerContainer enrollFingerprint(MORPHO_TEMPLATE_FORMAT format) throws Exception {
		byte[] reply = device.transmit(VirtualDevices.FP_ENROLL, new ArrayList<byte[]>(), null, 0);
		if (reply[0] != 0) {
			return new EnrollFingerContainer(FP_ENUM.ENROLL_STATUS.FAILED, "No finger on the sensor", null);
		}
		return new EnrollFingerContainer(FP_ENUM.ENROLL_STATUS.SUCCESS, format.name(), Arrays.copyOfRange(reply, 2, reply.length));
	}

	public void enrollFingerprint(MORPHO_TEMPLATE_FORMAT format, FingerprintHandler handler) throws Exception {
		handler.fingerStatusMsg("Place your finger on the sensor");
		handler.onEnrollResults(enrollFingerprint(format));
	}

	public void closeDevice() {
		device.closeDevice();
	}
}
