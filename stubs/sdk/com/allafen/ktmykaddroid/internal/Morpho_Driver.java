/*
 * Stand-in for the vendor SDK's Morpho sensor driver (not the vendor's code). A request is the
 * function id, the number of parameters, then each parameter with a 2-byte length; a reply is
 * a status byte, a score byte and any template.
 */
package com.allafen.ktmykaddroid.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class Morpho_Driver {

	public byte[] unpack(byte[] data) throws IOException {
		if (data == null || data.length < 2) {
			throw new IOException("Short sensor reply");
		}
		return data;
	}

	public byte[] pack(byte functionId, List<byte[]> params, HashMap<String, Object> options) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(functionId);
		out.write(params == null ? 0 : params.size());
		if (params != null) {
			for (byte[] param : params) {
				out.write(param.length >>> 8);
				out.write(param.length);
				out.write(param);
			}
		}
		return out.toByteArray();
	}

	public byte[] unpack(byte[] data, byte functionId) throws IOException {
		return unpack(data);
	}

	public void unpackStream(byte functionId, byte[] data, RawStreamHandler handler) throws IOException {
		handler.onRawData(unpack(data));
	}
}
