/*
 * Asks the platform to clear a customer's notifications of one menu type and returns the reply's
 * common status. The notification type is sent as menu_id. The reply is parsed by
 * ProtocolResponse, where status 0 means success.
 */
package th.co.zaltefen.mpay.protocol;

import android.content.Context;

import com.github.sahasbhop.flog.FLog;

import org.json.JSONException;
import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;

public class ClearUserNotification {

	private static final String url = String.format("%s/%s", SessionManager.getInstance().getPlatform(),
			"rest/?method=clear.user.notification&version=1.0");

	public static ProtocolResponse clearNotifications(Context context, String customerId, String mobileNo, int notificationType)
			throws ProtocolException {
		try {
			JSONObject json = new JSONObject();
			json.put("p_id", 21051);
			json.put("customer_id", customerId);
			json.put("mobile_no", mobileNo);
			json.put("menu_id", notificationType);

			String getUrl = String.format("%s&%s=%s", url, "locale",
					SessionManager.getInstance().getLanguage());
			// The request object is no longer needed after the post, so the same variable is
			// reused to hold the reply.
			json = HttpClientHelper.postJson(getUrl, json);
			FLog.l("response: %s", json);

			ProtocolResponse pRes = new ProtocolResponse();
			pRes.parse(json);

			return pRes;
		} catch (JSONException e) {
			FLog.n("Error: %s", e.toString());
			throw new ProtocolException("JSON operation failed.");
		}
	}
}
