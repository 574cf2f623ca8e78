package com.qualenor.struct;

import java.util.ArrayList;

/**
 * Every field except payload starts non-null. ready starts false.
 */
public class ServerResponse {
	
	public boolean ready = false;
	public BcdUtil header = new BcdUtil();
	public ArrayList<ApduCommand> entries = new ArrayList<ApduCommand>();
	public HexUtil meta = new HexUtil();
	public String payload;
}
