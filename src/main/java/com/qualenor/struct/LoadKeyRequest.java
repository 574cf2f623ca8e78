/*
 * Plain carrier for the request: each field is a public String, null until set, and filling and
 * sending them is left to the caller.
 */
package com.qualenor.struct;

/**
 * Card server request 01 (load key).
 */
public class LoadKeyRequest {
	public String requestType;
	public String deviceToken;
	public String clientSecret;
	public String uid;
	public String networkState;
	public String simSerialNumber;
	public String buildDisplay;
	public String deviceModel;
	public String deviceId;
	public String radioVersion;
}
