/* Stand-in for the vendor SDK's MyKad layer (not the vendor's code): applet and file APDUs. */
package com.allafen.ktmykaddroid.internal;

import com.allafen.ktmykaddroid.AID;
import com.allafen.ktmykaddroid.OnReceiveDataHandler;
import com.allafen.ktmykaddroid.RequestContainer;
import com.allafen.ktmykaddroid.enums.AUTHENTICATE_EF;
import com.allafen.ktmykaddroid.enums.CARD_TYPE;
import com.allafen.ktmykaddroid.enums.REQUEST_TYPE;

import java.util.Arrays;
import java.util.List;

public class MyKad {

	private final com.allafen.ktmykaddroid.Smartcard smartcard;
	private OnReceiveDataHandler handler;

	public MyKad(com.allafen.ktmykaddroid.Smartcard smartcard) {
		this.smartcard = smartcard;
	}

	public void setReadDataHandler(OnReceiveDataHandler handler) {
		this.handler = handler;
	}

	public CARD_TYPE getCard_type() throws Exception {
		return Extractor.extractJpnData(read(REQUEST_TYPE.DEMOGRAPHIC)).cardType;
	}

	public byte[] selectApp(AID aid) throws Exception {
		return selectApp(aid.getValue());
	}

	public byte[] selectApp(byte[] aid) throws Exception {
		byte[] apdu = new byte[5 + aid.length];
		apdu[1] = (byte) 0xA4;
		apdu[2] = 0x04;
		apdu[4] = (byte) aid.length;
		System.arraycopy(aid, 0, apdu, 5, aid.length);
		return check(smartcard.transmitAPDU(apdu));
	}

	public byte[] getChipSN() throws Exception {
		byte[] reply = check(smartcard.transmitAPDU(new byte[] { 0x00, (byte) 0xCA, 0x00, 0x00, 0x00 }));
		return Arrays.copyOf(reply, reply.length - 2);
	}

	public List<RequestContainer> readJPN(List<RequestContainer> requests) throws Exception {
		for (RequestContainer request : requests) {
			RequestContainer read = read(request.type);
			request.rawData = read.rawData;
			request.SW1 = read.SW1;
			request.SW2 = read.SW2;
			request.isVerified = AUTHENTICATE_EF.VERIFIED;
			if (handler != null) {
				handler.onReceivedData(request, true);
			}
		}
		return requests;
	}

	private RequestContainer read(REQUEST_TYPE type) throws Exception {
		byte[] reply = readBinary(type.ordinal(), 0, 0, null);
		return new RequestContainer(type, Arrays.copyOf(reply, reply.length - 2), reply[reply.length - 2], reply[reply.length - 1], AUTHENTICATE_EF.NOT_VERIFIED);
	}

	public byte[] readBinary(int P1, int P2, int LE, byte[] FID) throws Exception {
		return check(smartcard.transmitAPDU(new byte[] { 0x00, (byte) 0xB0, (byte) P1, (byte) P2, (byte) LE }));
	}

	public List<RequestContainer> verifySignature(List<RequestContainer> requests) {
		for (RequestContainer request : requests) {
			request.isVerified = request.rawData == null ? AUTHENTICATE_EF.EF_NULL : AUTHENTICATE_EF.VERIFIED;
		}
		return requests;
	}

	public boolean isCardTampered(List<RequestContainer> requests) {
		for (RequestContainer request : verifySignature(requests)) {
			if (request.isVerified == AUTHENTICATE_EF.TAMPERED) {
				return true;
			}
		}
		return false;
	}

	private static byte[] check(byte[] reply) throws Exception {
		int n = reply.length;
		if (n < 2 || reply[n - 2] != (byte) 0x90 || reply[n - 1] != 0x00) {
			throw new Exception(String.format("Card refused the command (SW %02X%02X)", n < 2 ? 0 : reply[n - 2], n < 2 ? 0 : reply[n - 1]));
		}
		return reply;
	}
}
