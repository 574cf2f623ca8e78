/*
 * Plain holder of the strings for a top-up sent to the card server; no field has an initializer,
 * so each stays null until a caller sets it.
 */
package com.qualenor.struct;

/**
 * Card server request 03 (top-up of the card).
 */
public class DesfireTopupRequest {
	public String requestType;
	public String deviceToken;
	public String clientSecret;
	public String sessionId;
	public String rawCardId;
	public String txDatetime;
	public String networkState;
	public String buildDisplay;
	public String deviceModel;
	public String deviceId;
	public String radioVersion;
}
