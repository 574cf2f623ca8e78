/*
 * Thrown by My2c2pConfig.initPK when the merchant key handed in by the caller is missing.
 */
package com.garrovo.my2c2psdk.common;

public class InvalidPrivateKeyException extends Exception {

	public InvalidPrivateKeyException(String message) {
		super(message);
	}
}
