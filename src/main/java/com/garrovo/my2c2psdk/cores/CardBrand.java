/*
 * Card brand told from the card number's first digits in My3DSActivity; it decides the length
 * the number must have.
 */
package com.garrovo.my2c2psdk.cores;

public enum CardBrand {
	NONE, VISA, MASTER, DINNERS_CLUB, AMERICAN_EXPRESS, JCB, DISCOVER
}
