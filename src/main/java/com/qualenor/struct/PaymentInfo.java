package com.qualenor.struct;

/**
 * A top-up payment as sent to the platform; transportCode is the quote's session id and
 * transportSerial the chosen payment instrument's seq_num.
 */
public class PaymentInfo {
	public String requestType;
	public String deviceToken;
	public String clientSecret;
	public String uid;
	public String simSerialNumber;
	public String cardId;
	public String amount;
	public String deviceId;
	public String transportCode;
	public String transportSerial;
}
