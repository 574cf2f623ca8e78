/*
 * Uploads a customer's personal ID number and an image string to the platform, and returns the
 * reply's status and out_state. Both the reply and any error are written to FLog and to the shared
 * LogBuffer. UploadPersonalIdResult.parseResponse runs the common parse itself and reads out_state
 * only on success.
 */
package th.co.zaltefen.mpay.protocol;

import android.content.Context;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.util.LogBuffer;

import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;

public class UploadPersonalId {
	public static class UploadPersonalIdResult extends ProtocolResponse {
		/**
		 * Stays null when the reply's status is not success.
		 */
		public String outState;
		public void parseResponse(JSONObject json) {
			super.parse(json);
			
			if(success)
			outState = json.optString("out_state");
		}
	}
	private static final String url = String.format("%s/%s", SessionManager
			.getInstance().getPlatform(),
			"rest/?method=upload.user.personal.id&version=1.0");

	public static UploadPersonalIdResult uploadPersonalId(Context context,
			String customerId, String mobileNo, String personalId,
			String image) throws Exception {
		try {
			JSONObject json = new JSONObject();
			json.put("p_id", 21081);
			json.put("customer_id", customerId);
			json.put("mobile_no", mobileNo);
			json.put("personal_id", personalId);
			json.put("image", image);
			String getUrl = String.format("%s&%s=%s", url, "locale",
					SessionManager.getInstance().getLanguage());
			json = HttpClientHelper.postJson(getUrl, json);
			FLog.l("response: %s", json);
			// The full reply also goes into LogBuffer, so it can be read later from there.
			LogBuffer.getInstance().append("response: " + json);

			UploadPersonalIdResult pRes = new UploadPersonalIdResult();
			pRes.parse(json);
			pRes.parseResponse(json);
			return pRes;
		} catch (Exception e) {
			FLog.n("Error: %s", e.toString());
			LogBuffer.getInstance().append("Error: " + e.toString());
			// Rethrown as a plain Exception that carries only the original's toString, so callers
			// cannot tell failure kinds apart by class.
			throw new Exception(e.toString());
		}
	}
}
