/*
 * Runs TLS public-key pin checks as a started service. onStartCommand may first turn repeating
 * checks on, with a 30-second alarm that restarts the service with a ping extra, or off,
 * cancelling both alarms. Unless a check began under 5 seconds ago, it then queues runPinCheck on
 * a single-thread executor. Each check not started by the ping alarm pushes a one-shot stop alarm
 * 10 minutes ahead. The first failure other than a handshake rejection stores an endpoint tag in
 * SessionManager.failedPinEndpoint for DialogHelper to show.
 */
package th.co.zaltefen.mpay;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.util.LogBuffer;
import com.brirotec.util.PublicKeyPinningTrustManager;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Checks TLS public-key pinning against the session's endpoints on a single background thread and
 * reports each result as a "th.co.zaltefen.mpay.action_ssl_pin_checked" broadcast with an "isOk" extra.
 */
public class SslPinIntentService extends Service {
    /**
     * Single thread, so checks run one at a time in arrival order. It is created in onCreate and
     * shut down in onDestroy.
     */
    private ExecutorService executor;
    /**
     * Start time of the last queued check. It is 0 at first, so the first request runs unless the
     * device booted less than 5 seconds ago.
     */
    private long lastCheckTimeMs;

    /**
     * Rebuilds the PendingIntents with the scheduled request codes, 805 for the ping and 806 for
     * the stop, so they match; extras play no part in the match. Both the PendingIntent and its
     * alarm are cancelled.
     */
    private void cancelAlarms() {
        Context context = getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent intent = new Intent(this, SslPinIntentService.class);
        PendingIntent ping = PendingIntent.getService(context, 805, intent, PendingIntent.FLAG_MUTABLE);
        ping.cancel();
        alarmManager.cancel(ping);

        Intent intent2 = new Intent(this, SslPinIntentService.class);
        PendingIntent stop = PendingIntent.getService(context, 806, intent2, PendingIntent.FLAG_MUTABLE);
        stop.cancel();
        alarmManager.cancel(stop);
    }

    /**
     * Records only the first failing endpoint: once failedPinEndpoint holds a tag, later failures leave it
     * unchanged. An endpoint that matches none of the four session values records nothing.
     */
    private void recordFailedEndpoint(String endpoint) {
        if (!TextUtils.isEmpty(SessionManager.getInstance().failedPinEndpoint)) {
            return;
        }

        // Compares by exact string equality against the current session URLs in this order, and
        // the first match wins.
        if (endpoint.equals(SessionManager.getInstance().getRabbitApiUrl())) {
            SessionManager.getInstance().failedPinEndpoint = "(PAR)";
        } else if (endpoint.equals(SessionManager.getInstance().getPlatform())) {
            SessionManager.getInstance().failedPinEndpoint = "(GAT)";
        } else if (endpoint.equals(SessionManager.getInstance().getBssUrl())) {
            SessionManager.getInstance().failedPinEndpoint = "(RAB)";
        } else if (endpoint.equals(SessionManager.getInstance().getPciUrl())) {
            SessionManager.getInstance().failedPinEndpoint = "(PCI)";
        }
    }

    /**
     * The TLS context trusts only through PublicKeyPinningTrustManager and uses the default key
     * managers and random source. On API 14 to 20 the factory is wrapped in TlsSocketFactory. Any
     * exception is logged and gives null.
     */
    public static SSLSocketFactory createPinnedSocketFactory(String[] publicKeyPins) {
        // initialize SSLSocketFactory object using the trust manager
        try {
            TrustManager[] trustManagers = new TrustManager[]{
                    new PublicKeyPinningTrustManager(publicKeyPins)
            };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers, null);

            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) ? new TlsSocketFactory(context.getSocketFactory()) : context.getSocketFactory();
        } catch (Exception ex) {
            FLog.n("Error: %s", ex.toString());
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the executor thread. A request without the ping extra reschedules the stop alarm, so
     * the alarm fires 10 minutes after the last such request.
     */
    private void runPinCheck(final Intent intent) {
        if (intent == null) return;

        if (intent.hasExtra("ping")) {
            FLog.l("Ping");
        } else {
            FLog.l("Update ping timeout");
            scheduleStopTimeout();
        }

        // The mock extra skips all network work and always reports failure.
        if (intent.getBooleanExtra("mock", false)) {
            Intent event = new Intent("th.co.zaltefen.mpay.action_ssl_pin_checked");
            event.putExtra("isOk", false);
            FLog.l("Broadcast SslPinEvent (NOT OK - MOCK)");
            sendBroadcast(event);
            return;
        }

        boolean validationBss = intent.getBooleanExtra("th.co.zaltefen.mpay.extra_pinning_bss", false);
        boolean isValid = validatePinning(validationBss, intent);

        Intent event = new Intent("th.co.zaltefen.mpay.action_ssl_pin_checked");
        if (isValid) {
            event.putExtra("isOk", true);
            FLog.l("Broadcast SslPinEvent (OK)");
            sendBroadcast(event);
        } else {
            event.putExtra("isOk", false);
            FLog.l("Broadcast SslPinEvent (NOT OK)");
            sendBroadcast(event);
        }
    }

    /**
     * true schedules the repeating ping; false cancels both the ping and the stop alarm.
     */
    private void toggleRepeatingCheck(boolean enabled) {
        if (enabled) {
            FLog.l("Start repeating check");
            scheduleRepeatingPing();
        } else {
            FLog.l("Stop repeating check");
            cancelAlarms();
        }
    }

    /**
     * Sends one HEAD request through a pinned client with 30-second timeouts and returns the HTTP
     * status. Any status counts as success to checkEndpoint, since only an exception marks
     * failure. An empty URL or null pins return -1 without any network call.
     */
    private int probeEndpoint(String url, String[] pins) throws IOException {
        if (TextUtils.isEmpty(url) || pins == null) {
            return -1;
        }

        OkHttpClient client = new OkHttpClient();
        OkHttpClient.Builder builder = client.newBuilder();
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);

        SSLSocketFactory sslSocketFactory = createPinnedSocketFactory(pins);
        PublicKeyPinningTrustManager trustManager = new PublicKeyPinningTrustManager(pins);
        builder.sslSocketFactory(sslSocketFactory, trustManager);
        client = builder.build();

        Request request = new Request.Builder()
                .head()
                .url(url)
                .build();

        Call call = client.newCall(request);
        Response response = call.execute();
        try {
            return response.code();
        } finally {
            response.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        // A check already queued still finishes, but no new ones are accepted.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * The first ping comes 30 seconds from now, then roughly every 30 seconds, since inexact
     * alarms may be batched. ELAPSED_REALTIME does not wake the device.
     */
    private void scheduleRepeatingPing() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, SslPinIntentService.class);
        intent.putExtra("ping", true);
        PendingIntent pingPending = PendingIntent.getService(getApplicationContext(), 805, intent, PendingIntent.FLAG_MUTABLE);

        long start = SystemClock.elapsedRealtime() + 30000;
        FLog.j("Set repeating ping");
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, start, 30000, pingPending);
    }

    /**
     * A matching PendingIntent replaces the earlier alarm, so only one stop time exists. When it
     * fires, its repeat extra is false, which cancels both alarms and skips the check.
     */
    private void scheduleStopTimeout() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, SslPinIntentService.class);
        intent.putExtra("th.co.zaltefen.mpay.extra_ssl_repeat_enabled", false);
        PendingIntent stopPending = PendingIntent.getService(getApplicationContext(), 806, intent, PendingIntent.FLAG_MUTABLE);

        long stopAt = SystemClock.elapsedRealtime() + 600_000/*10 min*/;
        FLog.j("Stop at: %d ms", stopAt);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, stopAt, stopPending);
    }

    /**
     * BSS mode checks only the BSS URL. Otherwise slot 0 is the platform and slot 1 is PCI, with
     * the first primary and first backup PCI pins together. With the skip flag, slot 1 stays null,
     * probeEndpoint returns -1 and that slot counts as valid. The loop stops at the first invalid
     * endpoint.
     */
    private boolean validatePinning(boolean bss, Intent intent) {
        boolean isValid = true;

        String[] urls;
        String[][] publicKeys;

        if (bss) {
            FLog.l("Validate BSS");
            LogBuffer.getInstance().append("Validate BSS");
            urls = new String[1];
            publicKeys = new String[1][];

            urls[0] = SessionManager.getInstance().getBssUrl();
            publicKeys[0] = SessionManager.getInstance().getBssPins();
        } else {
            FLog.l("Validate PTSD");
            LogBuffer.getInstance().append("Validate PTSD");
            urls = new String[2];
            publicKeys = new String[2][];

            urls[0] = SessionManager.getInstance().getPlatform();
            publicKeys[0] = SessionManager.getInstance().getPlatformPins();

            if (!intent.getBooleanExtra("th.co.zaltefen.mpay.extra_skip_pinning_pci", false)) {
                FLog.l("Validate PCI");
                LogBuffer.getInstance().append("Validate PCI");
                urls[1] = SessionManager.getInstance().getPciUrl();

                List<String> list = new ArrayList<>();
                list.add(SessionManager.getInstance().getPciPins()[0]);
                list.add(SessionManager.getInstance().getPciBackupPins()[0]);
                String[] array = new String[list.size()];
                array = list.toArray(array);
                publicKeys[1] = array;
            }
        }

        for (int i = 0; i < urls.length; i++) {
            isValid = checkEndpoint(urls[i], publicKeys[i]);
            if (!isValid) break;
        }
        return isValid;
    }

    /**
     * Returns true whenever probeEndpoint returns, whatever the status. SocketException and
     * SSLHandshakeException both extend IOException, so they are caught before it. A handshake
     * rejection returns false without recording, while other I/O errors record the endpoint and
     * then return false.
     */
    private boolean checkEndpoint(String url, String[] keys) {
        try {
            probeEndpoint(url, keys);
            return true;
        }
        catch (SocketException e) {
            FLog.n("SocketException (%s): %s", url, e.getMessage());
            recordFailedEndpoint(url);
        }
        catch (SSLHandshakeException e) {
            FLog.n("SSLHandshakeException (%s): %s", url, e.getMessage());
            return false;
        }
        catch (IOException e) {
            FLog.n("IOException (%s): %s", url, e.getMessage());
            recordFailedEndpoint(url);
        }
        return false;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, does no work. Every path returns the base class's
        // default start mode.
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        boolean repeatEnabled = true;
        // Without this extra, the repeat state is left as it is and the check still runs.
        if (intent.hasExtra("th.co.zaltefen.mpay.extra_ssl_repeat_enabled")) {
            repeatEnabled = intent.getBooleanExtra("th.co.zaltefen.mpay.extra_ssl_repeat_enabled", false);
            toggleRepeatingCheck(repeatEnabled);
        }

        if (repeatEnabled) {
            long time = SystemClock.elapsedRealtime();
            // Drops a request that comes less than 5 seconds after the last queued check, e.g.
            // last at 100,000 ms and now 103,000 ms. A dropped request leaves lastCheckTimeMs
            // unchanged.
            if (time - lastCheckTimeMs < 5000) {
                return super.onStartCommand(intent, flags, startId);
            }
            lastCheckTimeMs = time;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    runPinCheck(intent);
                }
            });
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
