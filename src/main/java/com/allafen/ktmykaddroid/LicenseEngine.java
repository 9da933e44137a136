package com.allafen.ktmykaddroid;

import android.content.Context;

import java.util.List;

/**
 * <b>License Engine to enable the usage of the library's classes.</b>
 */
public class LicenseEngine {
    /**
     * <b>Validate license.</b>
     *
     * Validates license using application's context, company ID, and license ID.
     * Please keep the obtained information as confidential as possible to prevent misuse of developer's license.
     *
     * @param context
     *       The application's context.
     * @param orgKey
     *       Company ID.
     * @param cerKey
     *       License ID.
     * @return Validation result in true/false.
     */
    public static boolean init (Context context, String orgKey, String cerKey) throws Exception {
        return com.allafen.ktmykaddroid.internal.LicenseEngine.init(context, orgKey, cerKey);
    }

    /**
     * <b>Validate license.</b>
     *
     * Validates license using application's context, company ID, license ID and company's folder name.
     * Please keep the obtained information as confidential as possible to prevent misuse of developer's license.
     *
     * @param context
     *       The application's context.
     * @param orgKey
     *       Company ID.
     * @param cerKey
     *       License ID.
     * @param customOrgFolderName
     *       Company's folder name.
     * @return Validation result in true/false.
     */
    public static boolean init (Context context, String orgKey, String cerKey, String customOrgFolderName) throws Exception {
        return com.allafen.ktmykaddroid.internal.LicenseEngine.init(context, orgKey, cerKey, customOrgFolderName);
    }

    /**
     * <b>Validate license via QR.</b>
     *
     * Validates license using application's context, company ID, license ID and the given license data.
     *
     * @param context
     *       The application's context.
     * @param orgKey
     *       Company ID.
     * @param cerKey
     *       License ID.
     * @param inputLicenseFromFile
     *       License data.
     * @return Validation result in true/false.
     */
    public static boolean initViaQR (Context context, String orgKey, String cerKey, String inputLicenseFromFile) throws Exception {
        // The license data is passed in as a string here, not read from a file by name.
        return com.allafen.ktmykaddroid.internal.LicenseEngine.initViaQR(context, orgKey, cerKey, inputLicenseFromFile);
    }

    /**
     * <b>Check name of the license file being used.</b>
     *
     * Retrieve the license filename being used by the license engine.
     *
     * @return The license filename as <code>String</code> type.
     * @see LicenseEngine#init(Context, String, String)
     * @see LicenseEngine#init(Context, String, String, String)
     * @see LicenseEngine#initViaQR(Context, String, String, String)
     */
    public static String getLicenseFileName () throws Exception {
        return com.allafen.ktmykaddroid.internal.LicenseEngine.getLicenseFileName();
    }

    /**
     * <b>Check the device's checksum ID.</b>
     *
     * @param context
     *       The application's context.
     *
     * @return The device ID as <code>String</code> type.
     */
    public static String getDeviceID (Context context) throws Exception {
        return com.allafen.ktmykaddroid.internal.LicenseEngine.getDeviceID(context);
    }

    /**
     * <b>Reset license using license filename.</b>
     *
     * @param customLicenseFileName
     *       User defined license file name.
     * @return Operation result in true/false.
     */
    public static boolean resetLicense (String customLicenseFileName) {
        // The reset methods other than resetAllLicense declare no checked exception and report
        // their outcome only through the boolean.
        return com.allafen.ktmykaddroid.internal.LicenseEngine.resetLicense(customLicenseFileName);
    }

    /**
     * <b>Reset license using license (company key).</b>
     *
     * @param companyKey
     *      Company key of the licensed app.
     * @return Operation result in true/false.
     */
    public static boolean resetLicenseByCompanyKey (String companyKey) {
        return com.allafen.ktmykaddroid.internal.LicenseEngine.resetLicenseByCompanyKey(companyKey);
    }

    /**
     * <b>Reset license via QR code.</b>
     *
     * @param inputLicenseFromQR
     *       License information from QR code.
     * @return Operation result in true/false.
     */
    public static boolean resetLicenseViaQR (String inputLicenseFromQR) {
        return com.allafen.ktmykaddroid.internal.LicenseEngine.resetLicenseViaQR(inputLicenseFromQR);
    }

    /**
     * <b>Reset all licenses.</b>
     *
     * @return Operation result in true/false.
     */
    public static boolean resetAllLicense () throws Exception {
        // Unlike the other reset methods, this one declares Exception, so callers must catch or
        // rethrow it.
        return com.allafen.ktmykaddroid.internal.LicenseEngine.resetAllLicense();
    }

    /**
     * <b>Retrieve all licenses filenames.</b>
     *
     * @return The license filenames as <code>List<String></code> of type.
     */
    public static List<String> getAllLicenseFileNames () throws Exception {
        return com.allafen.ktmykaddroid.internal.LicenseEngine.getAllLicenseFileNames();
    }
}
