/*
 * Holds one card-content request's fields, with empty-string defaults. toString prints every field
 * except detail.
 */
package com.qualenor.struct;

public class CardContentRequest {
	public boolean ok = false;
	public String reqType = "";
	public String repackNum = "";
	public String pckNum = "";
	public String resimCmd = "";
	public HexUtil detail = new HexUtil();
	
	@Override
	public String toString() {
		return String.format("result: %s, reqtype: %s, repacknum: %s, pcknum: %s, resimcmd: %s", 
				ok, reqType, repackNum, pckNum, resimCmd);
	}

}
