package com.qualenor.struct;

import java.util.ArrayList;

/**
 * The parsed body of a server reply: the card server's key=value fields (resultcode, sessionid,
 * pcknum, simcmd) and the platform's top-up fields. Strings start empty and both lists start
 * empty, never null.
 */
public class HexUtil {
	/** Card server result code ("00" = OK). */
	public String resultCode = "";
	/** Platform result code ("0000" = OK). */
	public String respCode = "";
	/** Card server session id, or the platform's session_id of a top-up quote. */
	public String sessionId = "";
	/** The card server session of a confirmed top-up (platform rabbit_session_id). */
	public String rabbitSessionId = "";
	/** Card server package number (pcknum). */
	public String packageNum = "";
	/** Platform pack_number. */
	public String packNumber = "";
	/** The SIM command text as received. */
	public String simCmd = "";
	public String traceId = "";
	public String tranId = "";
	public String incCustomerFee = "";
	public String totalAmount = "";
	public String productAmount = "";
	public String email = "";
	/** "yyyy-MM-dd HH:mm:ss" */
	public String txnDateTime = "";
	public ArrayList<struct_pi> piList = new ArrayList<struct_pi>();
	public ArrayList<ApduCommand> simCommands = new ArrayList<ApduCommand>();
}
