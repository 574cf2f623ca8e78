/*
 * Fetches the menu groups for the current session with a GET and keeps only groups that contain at
 * least one service. The customer ID, mobile number and locale are read from SessionManager at
 * call time. The result carries the common status from parse and the filtered group list from
 * parseResponse.
 */
package th.co.zaltefen.mpay.protocol;

import android.content.Context;

import com.github.sahasbhop.flog.FLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.protocol.model.MPayServiceGroupInfo;

public class GetMenus {
	public static class GetMenusResult extends ProtocolResponse {
		public ArrayList<MPayServiceGroupInfo> menus;

		public void parseResponse(JSONObject json) {
			// menus stays null when the reply has no menus array or the array is empty, and ends
			// up as an empty list when every group is skipped; callers must handle both cases.
			JSONArray array = json.optJSONArray("menus");
			if (null != array && array.length() > 0) {
				menus = new ArrayList<MPayServiceGroupInfo>();
				for (int i = 0; i < array.length(); i++) {
					// An entry that is not an object gives null here and is skipped.
					JSONObject item = array.optJSONObject(i);
					if (null != item) {
						MPayServiceGroupInfo group = new MPayServiceGroupInfo();
						group.fromJson(item);
						// Example: for three groups with 2, 0 and 1 services, only the first and
						// third are kept, in the order they appear in the reply.
						if (group.getServices() != null && group.getServices().size() > 0) {
							menus.add(group);
						}
					}
				}
			}
		}
	}

	private static final String url = String.format("%s/%s", SessionManager
			.getInstance().getPlatform(), "rest/?method=get.menus&version=2.0");

	public static GetMenusResult getMenus(Context context)
			throws ProtocolException {
		try {
			String getUrl = String.format("%s&%s=%s&%s=%s&%s=%s&%s=%s", url,
					"p_id", (41011), "locale", SessionManager.getInstance()
							.getLanguage(), "customer_id", SessionManager
							.getInstance().getSessionCustomerId(), "mobile_no",
					SessionManager.getInstance().getSessionMobileNumber());
			JSONObject json = HttpClientHelper.getJson(getUrl);
			GetMenusResult result = new GetMenusResult();
			result.parse(json);
			result.parseResponse(json);
			return result;
		} catch (ProtocolException e) {
			FLog.n("Error: %s", e.toString());
			throw new ProtocolException(e.toString());
		}

	}


}
