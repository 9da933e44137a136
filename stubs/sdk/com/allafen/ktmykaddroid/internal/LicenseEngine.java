/*
 * Stand-in for the SDK's licence server (not the vendor's code). The server can't be had, so
 * every activation and reset is refused and no licence file exists. The device ID is computed
 * from this device.
 */
package com.allafen.ktmykaddroid.internal;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class LicenseEngine {

	public static boolean init(Context context, String orgKey, String cerKey) {
		return false;
	}

	public static boolean init(Context context, String orgKey, String cerKey, String customOrgFolderName) {
		return false;
	}

	public static boolean initViaQR(Context context, String orgKey, String cerKey, String inputLicenseFromFile) {
		return false;
	}

	public static String getLicenseFileName() {
		return null;
	}

	public static String getDeviceID(Context context) throws Exception {
		String source = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
				+ "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + context.getPackageName();
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
		StringBuilder id = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			id.append(String.format("%02X", digest[i]));
		}
		return id.toString();
	}

	public static boolean resetLicense(String customLicenseFileName) {
		return false;
	}

	public static boolean resetLicenseByCompanyKey(String companyKey) {
		return false;
	}

	public static boolean resetLicenseViaQR(String inputLicenseFromQR) {
		return false;
	}

	public static boolean resetAllLicense() {
		return false;
	}

	public static List<String> getAllLicenseFileNames() {
		return new ArrayList<>();
	}
}
