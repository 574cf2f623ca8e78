/*
 * Stand-in for the platform's push-related REST methods: register.push.token (the device's push
 * token, sent by com.brirotec.mpay.GcmRegistrationStore) and read.user.notification (a push
 * notification opened, sent by ReadNotificationRequest). State in memory: the registered tokens
 * and, per mobile number, the notification ids read.
 */
package localserver;

import com.sun.net.httpserver.HttpServer;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class PushApi {
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static final Map<String, Set<Integer>> readNotifications = new ConcurrentHashMap<>();

    private PushApi() {
    }

    public static void register(HttpServer s) {
        LocalServer.rest("register.push.token", PushApi::registerToken);
        LocalServer.rest("read.user.notification", PushApi::readNotification);
    }

    /** Whether a device has registered this push token. */
    public static boolean hasToken(String token) {
        return tokens.contains(token);
    }

    /** Whether the user with this mobile number has read this notification. */
    public static boolean isRead(String mobileNo, int notifyId) {
        Set<Integer> read = readNotifications.get(mobileNo);
        return read != null && read.contains(notifyId);
    }

    private static String registerToken(Map<String, String> query, JSONObject request) throws Exception {
        String token = request.optString("push_token");
        if (token.isEmpty()) {
            return CoreApi.reply(query, request, 1, "push_token is missing").toString();
        }
        tokens.add(token);
        return CoreApi.reply(query, request, 0, "Success").toString();
    }

    private static String readNotification(Map<String, String> query, JSONObject request) throws Exception {
        int notifyId = request.optInt("notify_id");
        String mobileNo = request.optString("mobile_no");
        if (notifyId <= 0 || mobileNo.isEmpty()) {
            return CoreApi.reply(query, request, 1, "notify_id and mobile_no are required").toString();
        }
        readNotifications.computeIfAbsent(mobileNo, k -> ConcurrentHashMap.newKeySet()).add(notifyId);
        return CoreApi.reply(query, request, 0, "Success").toString();
    }
}
