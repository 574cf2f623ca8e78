/*
 * Holds the status fields shared by platform replies.
 */
package th.co.zaltefen.mpay.protocol;

import org.json.JSONObject;

public class ProtocolResponse {
	public boolean success;
	public int status;
	public int pId;
	public String desc;

	public void parse(JSONObject json) {
		status = json.optInt("status");
		// A missing status reads as 0, so a reply without a status counts as success.
		success = (status == 0);
		pId = json.optInt("p_id");
		desc = json.optString("desc");
	}
}
