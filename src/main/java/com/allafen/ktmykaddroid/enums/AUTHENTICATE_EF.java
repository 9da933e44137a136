package com.allafen.ktmykaddroid.enums;

/**
 * Outcome of checking a JPN elementary file against its signature.
 */
public enum AUTHENTICATE_EF {
	NOT_VERIFIED,
	EF_NULL,
	VERIFIED,
	TAMPERED
}
