/*
 * Asks the platform to email a transaction receipt to an address and reports whether the server
 * accepted it. Success means resp_code equals 0000, ignoring case. Any other code returns false
 * instead of throwing, while JSON errors become a ProtocolException.
 */
package th.co.zaltefen.mpay.protocol;

import com.github.sahasbhop.flog.FLog;
import com.qualenor.struct.ServerResponse;

import org.json.JSONException;
import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;

public class SendEmailReceipt {

	private static final String url = String.format("%s/%s", SessionManager
			.getInstance().getPlatform(),
			"rest/?method=send.email.receipt&version=1.0");

	public static boolean sendEmailReceipt( String tranId, String email) throws ProtocolException {
		boolean sent = false;
		try {
			JSONObject requestJson = new JSONObject();
			requestJson.put("p_id", 31111);
			requestJson.put("tran_id", tranId);
			requestJson.put("email", email);
			String getUrl = String.format("%s&%s=%s", url, "locale", SessionManager
					.getInstance().getLanguage());
			JSONObject json = HttpClientHelper.postJson(getUrl, requestJson);
			FLog.l("response: %s", json);
			ServerResponse serverResponse = new ServerResponse();
			// serverResponse also receives the desc, but only the boolean leaves this method.
			boolean s = serverResponse.success = "0000"
					.equalsIgnoreCase(json.optString("resp_code"));
			serverResponse.desc = json.optString("desc");
			if (s) {
				sent = true;
			}
			FLog.b("sent: %s", sent);
		} catch (JSONException e) {
			FLog.n("Error: %s", e.toString());
			throw new ProtocolException("JSON operation failed.");
		}

		// sent is still false when the reply has no resp_code or has any other code.
		return sent;
	}
}
