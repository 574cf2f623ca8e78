package com.qualenor.struct;

/**
 * The card's answers to one APDU and its follow-up: the first response, the one after a 61 fetch
 * or data read (r2) or after a 6C resend (r3), each with its status word; lastResult and lastSw
 * are the final ones. Hex strings, upper case.
 */
public class ApduResponse {
	public boolean success = false;
	public String fullResult = "";
	public String sw = "";
	public String r2 = "";
	public String sw2 = "";
	public String r3 = "";
	public String sw3 = "";
	public String lastResult = "";
	public String lastSw = "";
}
