package com.allafen.ktmykaddroid.enums;

/**
 * The JPN elementary files that MyKad.readJPN can read.
 */
public enum REQUEST_TYPE {
	DEMOGRAPHIC,
	PHOTO,
	FINGERRPRINT,
	ADDRESS
}
