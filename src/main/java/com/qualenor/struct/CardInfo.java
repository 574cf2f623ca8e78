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

	/** The value read: a card ID, a joined chunk payload, or a command trace. */
	public String value;
	/** The card data as read, after the tag and length. */
	public String raw = "";

}
