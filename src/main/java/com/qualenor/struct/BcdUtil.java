package com.qualenor.struct;

/**
 * The headers of a card server reply that are kept; each is null when the reply lacks it.
 */
public class BcdUtil {
	public String iccid;
	public String contentType;
	public String server;
	public String setCookie;
	public String aspNetVersion;
	public String poweredBy;
	public String date;
	public String contentLength;
	public String cacheControl;
	public String sessionId;
}
