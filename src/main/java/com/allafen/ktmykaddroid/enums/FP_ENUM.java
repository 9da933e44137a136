package com.allafen.ktmykaddroid.enums;

/**
 * Results reported by the fingerprint sensor.
 */
public class FP_ENUM {

	public enum VERIFY_STATUS {
		MATCHED,
		NOT_MATCHED,
		TIMEOUT,
		FAILED
	}

	public enum ENROLL_STATUS {
		SUCCESS,
		FAILED
	}
}
