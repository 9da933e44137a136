/*
 * Stand-in for the USB hardware behind the vendor SDK (not the vendor's code): a CCID smart-card
 * reader holding a MyKad and a fingerprint sensor with a finger on it. The card and the finger
 * come from data files chosen by system properties, so that a run can insert another card,
 * place another finger or unplug a device:
 *   reader.card      card file (JSON), or "none" for an empty reader   default stubs/reader/card.json
 *   reader.finger    finger template (hex), or "none" for no finger    default stubs/reader/finger.hex
 *   reader.unplugged comma list of "smartcard" and "fingerprint"       default none
 */
package com.allafen.ktmykaddroid.internal;

import com.allafen.ktmykaddroid.AID;
import com.allafen.ktmykaddroid.enums.CCID_ENUM;
import com.allafen.ktmykaddroid.enums.DEVICE_FILTER;
import com.allafen.ktmykaddroid.enums.REQUEST_TYPE;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

final class VirtualDevices {

	static final byte FP_VERIFY = 0x20, FP_ENROLL = 0x21;
	static final byte[] OK = { (byte) 0x90, 0x00 };

	private static byte[] selected;

	static boolean plugged(DEVICE_FILTER filter) {
		String unplugged = System.getProperty("reader.unplugged", "");
		String name = filter == DEVICE_FILTER.SMARTCARD ? "smartcard" : "fingerprint";
		return !Arrays.asList(unplugged.split(",")).contains(name);
	}

	private static String read(String property, String fallback) throws IOException {
		String path = System.getProperty(property, fallback);
		if (path.equals("none")) {
			return null;
		}
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).trim();
	}

	static JSONObject card() throws Exception {
		String text = read("reader.card", "stubs/reader/card.json");
		return text == null ? null : new JSONObject(text);
	}

	static byte[] finger() throws IOException {
		String text = read("reader.finger", "stubs/reader/finger.hex");
		return text == null ? null : hex(text);
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/** Answers one message sent to the device that was opened. */
	static byte[] transmit(DEVICE_FILTER device, byte[] frame) throws IOException {
		if (device == null || !plugged(device)) {
			throw new IOException("Device not connected");
		}
		try {
			return device == DEVICE_FILTER.SMARTCARD ? reader(frame) : sensor(frame);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static byte[] reader(byte[] frame) throws Exception {
		JSONObject card = card();
		byte type = frame[0];
		byte[] data = new byte[0];
		byte reply = CCID_ENUM.MSGTYPE_RDR_to_PC_DataBlock;
		int status = card == null ? 0x42 : 0x00;
		if (type == CCID_ENUM.MSGTYPE_PC_to_RDR_IccPowerOn) {
			selected = null;
			if (card != null) {
				data = new byte[] { 0x3B, 0x67, 0x00, 0x00, 0x29, 0x20, 0x00, 0x6F, 0x78, (byte) 0x90, 0x00 };
			}
		} else if (type == CCID_ENUM.MSGTYPE_PC_to_RDR_XfrBlock && card != null) {
			data = apdu(card, Arrays.copyOfRange(frame, CCID_Driver.HEADER, frame.length));
		} else {
			reply = CCID_ENUM.MSGTYPE_RDR_to_PC_SlotStatus;
			status = card == null ? 0x02 : 0x00;
		}
		byte[] out = new byte[CCID_Driver.HEADER + data.length];
		out[0] = reply;
		for (int i = 0; i < 4; i++) {
			out[1 + i] = (byte) (data.length >>> (8 * i));
		}
		out[6] = frame[6];
		out[7] = (byte) status;
		System.arraycopy(data, 0, out, CCID_Driver.HEADER, data.length);
		return out;
	}

	private static byte[] apdu(JSONObject card, byte[] apdu) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int ins = apdu[1] & 0xFF;
		if (ins == 0xA4) {
			byte[] aid = Arrays.copyOfRange(apdu, 5, apdu.length);
			for (AID known : new AID[] { AID.JPN, AID.JPJ, AID.JIM }) {
				if (Arrays.equals(known.getValue(), aid)) {
					selected = aid;
					return OK;
				}
			}
			return new byte[] { 0x6A, (byte) 0x82 };
		}
		if (ins == 0xCA) {
			out.write(card.getString("idNumber").replaceAll("\\D", "").getBytes(StandardCharsets.US_ASCII));
		} else if (ins == 0xB0 && selected != null && Arrays.equals(selected, AID.JPN.getValue())) {
			out.write(ef(card, REQUEST_TYPE.values()[apdu[2]]));
		} else if (ins == 0xB0) {
			return new byte[] { 0x69, (byte) 0x86 };
		} else {
			return new byte[] { 0x6D, 0x00 };
		}
		out.write(OK);
		return out.toByteArray();
	}

	/** The content of one JPN file, as the card stand-in stores it. */
	private static byte[] ef(JSONObject card, REQUEST_TYPE type) throws Exception {
		String[] keys;
		switch (type) {
			case PHOTO:
				return card.has("photo") ? android.util.Base64.decode(card.getString("photo"), android.util.Base64.DEFAULT) : new byte[0];
			case FINGERRPRINT:
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				for (String key : new String[] { "thumb1", "thumb2" }) {
					byte[] t = hex(card.getString(key));
					out.write(t.length >>> 8);
					out.write(t.length);
					out.write(t);
				}
				return out.toByteArray();
			case ADDRESS:
				keys = new String[] { "address1", "address2", "address3", "postCode", "city", "state" };
				break;
			default:
				keys = new String[] { "idNumber", "name", "birthDate", "gender", "citizenship", "race", "cardType" };
		}
		JSONObject ef = new JSONObject();
		for (String key : keys) {
			ef.put(key, card.optString(key, ""));
		}
		return ef.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] sensor(byte[] frame) throws IOException {
		byte[] finger = finger();
		if (finger == null) {
			return new byte[] { 1, 0 };
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (frame[0] == FP_ENROLL) {
			out.write(0);
			out.write(100);
			out.write(finger);
			return out.toByteArray();
		}
		int best = 0;
		for (int pos = 2; pos + 1 < frame.length; ) {
			int length = (frame[pos] & 0xFF) << 8 | (frame[pos + 1] & 0xFF);
			byte[] template = Arrays.copyOfRange(frame, pos + 2, pos + 2 + length);
			best = Math.max(best, similarity(finger, template));
			pos += 2 + length;
		}
		out.write(0);
		out.write(best);
		return out.toByteArray();
	}

	/** Percentage of the finger's template that the stored template repeats. */
	private static int similarity(byte[] finger, byte[] template) {
		int same = 0;
		for (int i = 0; i < Math.min(finger.length, template.length); i++) {
			if (finger[i] == template[i]) {
				same++;
			}
		}
		return same * 100 / Math.max(finger.length, template.length);
	}
}
