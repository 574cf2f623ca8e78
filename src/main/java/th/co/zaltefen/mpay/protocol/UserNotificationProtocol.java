/*
 * Fetches a customer's badge count and badge menus with a GET through HttpClientHelper.getJson.
 * ProtocolResponse.parse reads the common fields first, then the badge fields are read. Any
 * failure is rethrown as a ProtocolException carrying the original exception's text.
 */
package th.co.zaltefen.mpay.protocol;

import android.content.Context;

import com.github.sahasbhop.flog.FLog;

import org.json.JSONArray;
import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;

public class UserNotificationProtocol {

    private static final String userNotificationsUrl = String.format("%s/%s", SessionManager.getInstance().getPlatform(), "rest/?method=get.user.notifications&version=1.0");

    /**
     * Parameters go into the query as given. For example, "C1", "M1" and language "en" append
     * "p_id=21041&customer_id=C1&mobile_no=M1&locale=en".
     */
    public static UserNotificationResult getUserNotifications(Context context,
                                                              String customerId, String mobileNo) throws ProtocolException {
        try {
            String param =
                    String.format("%s=%s&%s=%s&%s=%s&%s=%s", "p_id", 21041,
                            "customer_id", customerId,
                            "mobile_no", mobileNo,
                            "locale", SessionManager.getInstance().getLanguage()
                    );
            JSONObject resp = HttpClientHelper.getJson(String.format("%s&%s", userNotificationsUrl, param));
            UserNotificationResult protocolResult = new UserNotificationResult();
            protocolResult.parse(resp);
            protocolResult.parseUserNotifications(resp);
            return protocolResult;
        } catch (Exception e) {
            FLog.n("Error: %s", e.toString());
            throw new ProtocolException(e.toString());
        }
    }

    public static class UserNotificationResult extends ProtocolResponse {

        /**
         * 0 when badges is missing or cannot be read as a number.
         */
        public int badges;

        /**
         * Raw JSON array passed on unparsed; null when the reply has no badge_menus array.
         */
        public JSONArray badgeMenus;

        public void parseUserNotifications(JSONObject resp) {
            badges = resp.optInt("badges");
            badgeMenus = resp.optJSONArray("badge_menus");
        }
    }
}
