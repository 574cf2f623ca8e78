package com.qualenor.struct;

/**
 * Card server request 06 (card validation); balance is in satang.
 */
public class ValidateRequest {
	public String requestType;
	public String deviceToken;
	public String clientSecret;
	public String uid;
	public String simSerialNumber;
	public String rawCardId;
	public String cardStatus;
	public String cardDetails;
	public String balance;
}
