/*
 * Stand-in for the push service, a host that can't be had here (the push servers and the device
 * side that receives their messages). It issues a registration token per app and sender, keeps
 * which app each token belongs to, and delivers a message sent to a token as the broadcast
 * com.google.android.c2dm.intent.RECEIVE to that app (its GcmReceiver hands it to the app's
 * service). GoogleCloudMessaging.register and GCMRegistrar.register get their tokens here.
 * State is in memory, for one process.
 */
package pushhost;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PushHost {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** "package|sender" -> token, and token -> {package, sender} */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final Map<String, String[]> owners = new ConcurrentHashMap<>();

    private PushHost() {
    }

    /** Registers the context's app for messages from a sender; the same pair keeps its token. */
    public static String register(Context context, String senderId) {
        String packageName = context.getPackageName();
        return tokens.computeIfAbsent(packageName + "|" + senderId, key -> {
            String token = "push-" + UUID.randomUUID();
            owners.put(token, new String[]{packageName, senderId});
            return token;
        });
    }

    /**
     * Sends a message (its data as extras) to the app a token belongs to; false for a token that
     * was never issued.
     */
    public static boolean send(Context context, String token, Bundle data) {
        String[] owner = token == null ? null : owners.get(token);
        if (owner == null) {
            return false;
        }
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(owner[0]);
        intent.addCategory(owner[0]);
        intent.putExtras(data);
        intent.putExtra("from", owner[1]);
        context.sendBroadcast(intent);
        return true;
    }
}
