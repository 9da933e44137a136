/* Stand-in for the vendor SDK's extractor (not the vendor's code): JPN files to a JpnContainer. */
package com.allafen.ktmykaddroid.internal;

import com.allafen.ktmykaddroid.JpnContainer;
import com.allafen.ktmykaddroid.RequestContainer;
import com.allafen.ktmykaddroid.enums.CARD_TYPE;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Extractor {

	public static JpnContainer extractJpnData(List<RequestContainer> requests) throws Exception {
		JpnContainer jpn = new JpnContainer();
		for (RequestContainer request : requests) {
			fill(jpn, request);
		}
		return jpn;
	}

	public static JpnContainer extractJpnData(RequestContainer request) throws Exception {
		return extractJpnData(Collections.singletonList(request));
	}

	private static void fill(JpnContainer jpn, RequestContainer request) throws Exception {
		byte[] raw = request.rawData;
		if (raw == null) {
			return;
		}
		switch (request.type) {
			case PHOTO:
				jpn.image = raw;
				break;
			case FINGERRPRINT:
				int length1 = (raw[0] & 0xFF) << 8 | (raw[1] & 0xFF);
				jpn.thumb1 = Arrays.copyOfRange(raw, 2, 2 + length1);
				int at = 2 + length1;
				int length2 = (raw[at] & 0xFF) << 8 | (raw[at + 1] & 0xFF);
				jpn.thumb2 = Arrays.copyOfRange(raw, at + 2, at + 2 + length2);
				jpn.authEF3 = request.isVerified;
				break;
			case ADDRESS:
				JSONObject address = new JSONObject(new String(raw, StandardCharsets.UTF_8));
				jpn.address1 = address.getString("address1");
				jpn.address2 = address.getString("address2");
				jpn.address3 = address.getString("address3");
				jpn.postCode = address.getString("postCode");
				jpn.city = address.getString("city");
				jpn.state = address.getString("state");
				jpn.authEF2 = request.isVerified;
				break;
			default:
				JSONObject data = new JSONObject(new String(raw, StandardCharsets.UTF_8));
				jpn.idNumber = data.getString("idNumber");
				jpn.name = data.getString("name");
				jpn.birthDate = data.getString("birthDate");
				jpn.gender = data.getString("gender");
				jpn.citizenship = data.getString("citizenship");
				jpn.race = data.getString("race");
				jpn.cardType = CARD_TYPE.valueOf(data.getString("cardType"));
				jpn.authEF1 = request.isVerified;
		}
	}
}
