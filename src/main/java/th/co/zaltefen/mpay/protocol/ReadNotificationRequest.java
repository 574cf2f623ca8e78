/*
 * Tells the platform that a user notification was read: readNotification posts the notification id
 * and mobile number with the session locale and returns the reply parsed into a ProtocolResponse.
 */
package th.co.zaltefen.mpay.protocol;

import android.content.Context;

import com.github.sahasbhop.flog.FLog;

import org.json.JSONException;
import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;

public class ReadNotificationRequest {

    /**
     * Built once at class load from the platform SessionManager returns then.
     */
    private static final String notificationUrl = String.format("%s/%s", SessionManager.getInstance().getPlatform(), "rest/?method=read.user.notification&version=1.0");

    public static ProtocolResponse readNotification(Context baseContext, int notifyId, String mobileNo) throws ProtocolException {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("p_id", 21061);
            jsonData.put("notify_id", notifyId);
            jsonData.put("mobile_no", mobileNo);

            // The method's query string already exists, so locale follows an "&".
            String urlWithParams = String.format("%s&%s=%s", notificationUrl, "locale", SessionManager.getInstance().getLanguage());
            JSONObject jsonResponse = HttpClientHelper.postJson(urlWithParams, jsonData);
            FLog.l("response: %s", jsonResponse);

            ProtocolResponse firstResponse = new ProtocolResponse();
            firstResponse.parse(jsonResponse);

            FLog.l("response: %s", jsonResponse);

            ProtocolResponse protocolResponse = new ProtocolResponse();
            protocolResponse.parse(jsonResponse);

            return protocolResponse;
        } catch (JSONException e) {
            FLog.n("Error: %s", e.toString());
            // A JSONException from building the body is logged and replaced by a ProtocolException
            // with a fixed message.
            throw new ProtocolException("JSON operation failed.");
        }
    }
}
