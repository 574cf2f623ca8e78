package com.qualenor.struct;

import java.util.ArrayList;

/**
 * Every field except payload and resultCode starts non-null. success starts false.
 */
public class ServerResponse {
	
	public boolean success = false;
	public BcdUtil header = new BcdUtil();
	public ArrayList<ApduCommand> entries = new ArrayList<ApduCommand>();
	public HexUtil data = new HexUtil();
	/** The same body as data, under the name the platform protocols fill it by. */
	public HexUtil detail = data;
	public String payload;
	/** The platform's message (desc). */
	public String desc = "";
	/** The card server's result code of a top-up. */
	public String resultCode;
}
