/*
 * Sends a customer's ordered list of service IDs to the platform and returns the common status of
 * the reply. Each service becomes an object holding its service_id and an order number taken from
 * its list position, counting from 1. Every exception, runtime ones included, is rewrapped as a
 * ProtocolException that carries the original's toString text.
 */
package th.co.zaltefen.mpay.protocol;

import android.content.Context;

import com.github.sahasbhop.flog.FLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.protocol.model.MPayServiceInfo;

public class UpdateUserServices {

	private static final String url = String.format("%s/%s", SessionManager
			.getInstance().getPlatform(),
			"rest/?method=update.user.services&version=1.0");

	public static ProtocolResponse updateUserServices(Context context,
			String customerId, String mobileNo,
			List<MPayServiceInfo> services) throws ProtocolException {
		try {
			JSONArray jarray = new JSONArray();
			// A null or empty list still sends one empty object, so the services array is never
			// empty.
			if (null != services && services.size() > 0) {
				for (int i = 0; i < services.size(); i++) {
					MPayServiceInfo service = services.get(i);
					JSONObject json = new JSONObject();
					json.put("service_id", service.getServiceId());
					// Example: a list of three services sends orders 1, 2 and 3, following list
					// order.
					json.put("order", (i + 1));
					jarray.put(json);
				}
			} else {
				JSONObject json = new JSONObject();
				jarray.put(json);
			}

			JSONObject json = new JSONObject();
			json.put("p_id", 21111);
			json.put("customer_id", customerId);
			json.put("mobile_no", mobileNo);
			json.put("services", jarray);
			String getUrl = String.format("%s&%s=%s", url, "locale",
					SessionManager.getInstance().getLanguage());
			json = HttpClientHelper.postJson(getUrl, json);
			FLog.l("response: %s", json);

			ProtocolResponse pRes = new ProtocolResponse();
			pRes.parse(json);
			return pRes;
		} catch (Exception e) {
			FLog.n("Error: %s", e.toString());
			throw new ProtocolException(e.toString());
		}
	}
}
