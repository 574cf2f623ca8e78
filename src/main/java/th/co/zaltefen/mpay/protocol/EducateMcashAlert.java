/*
 * Sends an educate-mcash alert for a transaction to the platform and reports the result as a
 * ServerResponse. The request carries a fixed p_id with the transaction, mobile, customer and
 * service identifiers, and the locale goes in the query string.
 */
package th.co.zaltefen.mpay.protocol;

import com.github.sahasbhop.flog.FLog;
import com.qualenor.struct.ServerResponse;

import org.json.JSONException;
import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;

public class EducateMcashAlert {
	private static final String url = String.format("%s/%s", SessionManager
			.getInstance().getPlatform(),
			"rest/?method=alert.educate.mcash&version=1.0");
	public static ServerResponse educateMcash(String tranId, String mobileNo,
			String customerId, String serviceId) throws ProtocolException {
		try {
			JSONObject requestJson = new JSONObject();
			requestJson.put("p_id", 31091);
			requestJson.put("tran_id", tranId);
			requestJson.put("mobile_no", mobileNo);
			requestJson.put("customer_id", customerId);
			requestJson.put("service_id", serviceId);
			String getUrl = String.format("%s&%s=%s", url, "locale", SessionManager
					.getInstance().getLanguage());
			// The reply is only logged; nothing in it affects the returned value.
			JSONObject json = HttpClientHelper.postJson(getUrl, requestJson);
			
			FLog.l("response: %s", json);
			
			// success is set to true whenever the post returns without throwing, and desc is not
			// filled.
			ServerResponse sResp = new ServerResponse();
			sResp.success = (true);
			return sResp;
			
		} catch (JSONException e) {
			FLog.n("Error: %s", e.toString());
			throw new ProtocolException("JSON operation failed.");
		}
	}
	
}
