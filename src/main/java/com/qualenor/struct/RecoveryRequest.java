/*
 * Plain carrier of public Strings that start null; beyond the fields LoadKeyRequest has, it adds
 * traceId and txDatetime.
 */
package com.qualenor.struct;

/**
 * Card server request 05 (recovery).
 */
public class RecoveryRequest {
	public String requestType;
	public String deviceToken;
	public String clientSecret;
	public String uid;
	public String traceId;
	public String txDatetime;
	public String networkState;
	public String simSerialNumber;
	public String buildDisplay;
	public String deviceModel;
	public String deviceId;
	public String radioVersion;
}
