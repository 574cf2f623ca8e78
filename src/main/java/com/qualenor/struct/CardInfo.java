package com.qualenor.struct;

/**
 * Defaults describe a failure: success false, code 0, empty data and text.
 */
public class CardInfo {
	public boolean success = false;
	public String message = "";
	public int code = 0;
	
	public byte[] data = new byte[0];
	public String reference = "";
	public String description = "";

}
