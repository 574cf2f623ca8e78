/*
 * Fetches three content strings from the platform with a GET, passing the fixed p_id, the locale
 * and the session mobile number in the query string. The result holds the common status from parse
 * and content_1 to content_3 from parseResponse; a missing key becomes an empty string. The
 * context argument is not used.
 */
package th.co.zaltefen.mpay.protocol;

import android.content.Context;

import com.github.sahasbhop.flog.FLog;

import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;

public class GetContents {
	public static class GetContentsResult extends ProtocolResponse {
		public String content1;
		public String content2;
		public String content3;

		/**
		 * Reads the content keys whatever the status, so on a failed reply they are usually empty
		 * strings.
		 */
		public void parseResponse(JSONObject json) {
			content1 = json.optString("content_1");
			content2 = json.optString("content_2");
			content3 = json.optString("content_3");
		}
	}

	private static final String url = String.format("%s/%s", SessionManager
			.getInstance().getPlatform(),
			"rest/?method=get.contents&version=1.0");

	public static GetContentsResult getContents(Context context)
			throws ProtocolException {
		try {
			String getUrl = String.format("%s&%s=%s&%s=%s&%s=%s", url,
					"p_id", (21071), "locale",
					SessionManager.getInstance().getLanguage(), "mobile_no", SessionManager
							.getInstance().getSessionMobileNumber());

			JSONObject json = HttpClientHelper.getJson(getUrl);
			FLog.l("response: %s", json);
			GetContentsResult result = new GetContentsResult();
			result.parse(json);
			result.parseResponse(json);
			return result;
		} catch (Exception e) {
			FLog.n("Error: %s", e.toString());
			throw new ProtocolException(e.toString());
		}

	}

}
