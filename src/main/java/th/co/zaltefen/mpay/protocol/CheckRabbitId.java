/*
 * Posts a rabbit-ID check for a customer to the platform and returns the server's rabbit_id_n
 * value. The request body carries a fixed p_id plus the three caller values, and the locale is
 * added to the query string at call time.
 */
package th.co.zaltefen.mpay.protocol;

import com.github.sahasbhop.flog.FLog;

import org.json.JSONException;
import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;

public class CheckRabbitId {
	/**
	 * Built once at class load from the platform base, so a later change of platform is not picked
	 * up here.
	 */
	private static final String url = String.format("%s/%s", SessionManager
			.getInstance().getPlatform(),
			"rest/?method=check.rabbit.id&version=1.0");

	public static String checkRabbitId(String rabbitId, String mobileNo,
			String customerId) throws ProtocolException {
		try {
			JSONObject requestJson = new JSONObject();
			requestJson.put("p_id", 31081);
			requestJson.put("rabbit_id", rabbitId);
			requestJson.put("mobile_no", mobileNo);
			requestJson.put("customer_id", customerId);
			String getUrl = String.format("%s&%s=%s", url, "locale",
					SessionManager.getInstance().getLanguage());
			JSONObject json = HttpClientHelper.postJson(getUrl, requestJson);
			FLog.l("response: %s", json);
			// Status fields are not inspected, and optString gives an empty string rather than
			// null when rabbit_id_n is missing.
			return json.optString("rabbit_id_n");

		} catch (JSONException e) {
			FLog.n("Error: %s", e.toString());
			throw new ProtocolException("JSON operation failed.");
		}
	}
}
