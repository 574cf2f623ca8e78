package com.qualenor.struct;

/**
 * One server SIM command "num,apdu,length": the length is sent as the Le byte.
 */
public class ApduCommand {
	public String commandNumber = "";
	public String apdu = "";
	public String dataLength = "";
	/** The whole command text. */
	public String raw = "";
}
