/*
 * Sends the client's public key to the platform for the current session's mobile number and
 * customer ID, and returns the server's reply. ExchangeKeyResult takes the common status fields
 * through parse and the data field through parseResponse, so both calls are needed for a complete
 * result.
 */
package th.co.zaltefen.mpay.protocol;

import com.github.sahasbhop.flog.FLog;

import org.json.JSONException;
import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;

public class ExchangeKey {
	public static class ExchangeKeyResult extends ProtocolResponse {
		public String data;
		/**
		 * Reads only data, giving an empty string when it is absent; it sets no status fields, so
		 * parse must also be run.
		 */
		public void parseResponse(JSONObject json) {
			data = json.optString("data");
			
		}
	}
	
	private static final String url = String.format("%s/%s", SessionManager
			.getInstance().getPlatform(),
			"rest/?method=exchange.key&version=1.0");
	
	public static ExchangeKeyResult exchangeKey(String publicKey) throws ProtocolException {
		try {
			String getUrl = String.format("%s&%s=%s", url, "locale",
					SessionManager.getInstance().getLanguage());
			JSONObject json = new JSONObject();
			json.put("p_id", 71031);
			json.put("public_key", publicKey);
			json.put("mobile_no", SessionManager.getInstance().getSessionMobileNumber());
			json.put("customer_id", SessionManager
					.getInstance().getSessionCustomerId());
			json = HttpClientHelper.postJson(getUrl, json);
			
			ExchangeKeyResult eResponse = new ExchangeKeyResult();
			eResponse.parse(json);
			eResponse.parseResponse(json);
			return eResponse;
		} catch (JSONException e) {
			FLog.n("Error: %s", e.toString());
			// The new exception's message keeps the original exception's text.
			throw new ProtocolException(e.toString());
		}
	}
}
