package com.allafen.ktmykaddroid.enums;

/**
 * Template formats the Morpho sensor can enroll into.
 */
public enum MORPHO_TEMPLATE_FORMAT {
	PKMAT
}
