/*
 * Uploads a customer's signature image string to the platform and returns the reply's status and
 * out_state. The result type runs the common parse inside parseResponse and reads out_state only
 * when the status is success, so outState is null on failure. Any exception is rethrown as a plain
 * Exception that holds the original's toString text.
 */
package th.co.zaltefen.mpay.protocol;

import com.github.sahasbhop.flog.FLog;

import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;

public class UploadSignature {
	public static class UploadSignatureResult extends ProtocolResponse {
		public String outState;
		public void parseResponse(JSONObject json) {
			super.parse(json);
			
			if(success)
			outState = json.optString("out_state");
		}
	}
	
	private static final String url = String.format("%s/%s", SessionManager
			.getInstance().getPlatform(),
			"rest/?method=upload.user.signature&version=1.0");
	
		public static UploadSignatureResult uploadSignature(String customerId,
			String mobileNo, String image) throws Exception {
		try {
			JSONObject json = new JSONObject();
			json.put("p_id", 21141);
			json.put("customer_id", customerId);
			json.put("mobile_no", mobileNo);
			json.put("image", image);

			String getUrl = String.format("%s&%s=%s", url, "locale",
					SessionManager.getInstance().getLanguage());
			json = HttpClientHelper.postJson(getUrl, json);
			FLog.l("response: %s", json);

			UploadSignatureResult pRes = new UploadSignatureResult();
			pRes.parse(json);
			pRes.parseResponse(json);
			return pRes;
		} catch (Exception e) {
			FLog.n("Error: %s", e.toString());
			throw new Exception(e.toString());
		}
	}
}
