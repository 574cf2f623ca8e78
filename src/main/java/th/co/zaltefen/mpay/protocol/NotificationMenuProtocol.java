/*
 * Fetches notification menu entries for a customer with a GET through HttpClientHelper.getJson and
 * turns each object in the notification_menus array into a NotificationItem.
 * ProtocolResponse.parse reads the common reply fields before the menu list is built. Any failure
 * is rethrown as a ProtocolException carrying the original exception's text.
 */
package th.co.zaltefen.mpay.protocol;

import android.content.Context;

import com.github.sahasbhop.flog.FLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.protocol.model.NotificationItem;

public class NotificationMenuProtocol {

    /**
     * The base URL already carries a '?' query, so request parameters are appended after '&'. The
     * URL is fixed at class load from the platform value in SessionManager.
     */
    private static final String notificationMenusUrl = String.format("%s/%s", SessionManager.getInstance().getPlatform(), "rest/?method=get.notification.menus&version=1.0");

    /**
     * API get notification menus (p_id=41051)
     *
     * @param context    Activity or Service context
     * @param customerId User customer id
     * @param mobileNo   User mobile no.
     * @throws ProtocolException
     */
    public static NotificationMenuResult getNotificationMenus(Context context,
                                                   String customerId, String mobileNo) throws ProtocolException {
        try {
            // For example, customer "C1", mobile "M1" and language "en" give
            // "p_id=41051&customer_id=C1&mobile_no=M1&locale=en".
            String param =
                    String.format("%s=%s&%s=%s&%s=%s&%s=%s", "p_id", 41051,
                            "customer_id", customerId,
                            "mobile_no", mobileNo,
                            "locale", SessionManager.getInstance().getLanguage()
                    );
            JSONObject resp = HttpClientHelper.getJson(String.format("%s&%s", notificationMenusUrl, param));
            NotificationMenuResult protocolResult = new NotificationMenuResult();
            protocolResult.parse(resp);
            protocolResult.parseNotificationMenus(resp);
            return protocolResult;
        } catch (Exception e) {
            FLog.n("Error: %s", e.toString());
            throw new ProtocolException(e.toString());
        }
    }

    public static class NotificationMenuResult extends ProtocolResponse {

        /**
         * Created empty by the constructor, so callers get an empty list rather than null when the
         * reply has no menu array.
         */
        public List<NotificationItem> notificationItems;

        public NotificationMenuResult() {
            notificationItems = new ArrayList<NotificationItem>();
        }

        /**
         * Appends to the existing list, so parsing twice into one result doubles the items.
         */
        public void parseNotificationMenus(JSONObject resp) {

            JSONArray notifications = resp.optJSONArray("notification_menus");
            if (notifications == null) {
                return;
            }

            for (int i = 0; i < notifications.length(); i++) {
                JSONObject notification = notifications.optJSONObject(i);
                // Entries that are not JSON objects are skipped instead of failing the whole list.
                if (notification != null) {
                    NotificationItem notiItem = new NotificationItem();
                    notiItem.fromJson(notification);
                    notificationItems.add(notiItem);
                }
            }
        }
    }
}
