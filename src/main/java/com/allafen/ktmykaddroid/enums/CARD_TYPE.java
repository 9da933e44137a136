package com.allafen.ktmykaddroid.enums;

/**
 * Kinds of Malaysian identity card that the reader recognises.
 */
public enum CARD_TYPE {
	NONE,
	MYKAD,
	MYPR,
	MYKAS,
	MYTENTERA
}
