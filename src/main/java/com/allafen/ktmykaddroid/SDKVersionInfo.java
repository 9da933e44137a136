package com.allafen.ktmykaddroid;

/* Class providing SDK version information and update checks.
 */
public class SDKVersionInfo {

	static final String versionNo, sdkName, fileName;

	static
	{
		fileName = Application.decryptString("");
		versionNo = Application.decryptString("");
		sdkName = Application.decryptString("");
	}

	
	/**
	 * Gets the SDK version number
	 * @return SDK version
	 */
	public static String getVersionNo() {
		return versionNo;
	}
	/**
	 * Gets the name of the SDK.
	 * 
	 * @return SDK name
	 */
	public static String getSdkName() {
		return sdkName;
	}
	
	/**
	 * Gets the file name of the SDK
	 * 
	 * @return SDK file name
	 */
	public static String getFileName() {
		return fileName;
	}
	
	/**
	 * Checks for version updates, passing the result to the given handler.
	 * @throws Exception 
	 * 
	 */
	public static void checkVersionUpdates(VersionCheckResponseHandler verRespHandler) throws Exception
	{
		com.allafen.ktmykaddroid.internal.SDKVersionInfo.checkVersionUpdates(verRespHandler);
	}
}
