/*
 * Drives push messages end to end under Robolectric. register starts the account helper's push
 * setup and waits for the stored token. deliver sends a message through the test push host, finds
 * the GcmIntentService start that the receiver made and runs that service by hand on the test
 * thread. Tests then check the shown notifications, the banner on a resumed screen, the started
 * activities and the local push API. setUp resets the process-wide event bus and the session,
 * which both outlive a single test. await polls with the main looper because registration and
 * server calls run on other threads.
 */
package com.brirotec.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.PushApi;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import pushhost.PushHost;
import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.ui.LoginActivity;
import th.co.zaltefen.mpay.ui.MainActivity;
import th.co.zaltefen.mpay.ui.NotificationLoginActivity;
import th.co.zaltefen.mpay.ui.PushNotificationActivity;
import th.co.zaltefen.mpay.ui.QuickStartActivity;

/** Push messages: registration, a message as a notification or an in-app banner, the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The session number that logIn sets; the read check of the landing screen is made for this
     * number.
     */
    private static final String MOBILE = "0891112222";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // EventBus.getDefault() lives for the whole process: screens of earlier tests stay subscribed
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // Nulling the static field makes the next EventBus.getDefault() build a fresh bus with no
        // subscribers.
        bus.set(null, null);
        // Every test starts logged out; logIn sets both values when a test needs a session.
        SessionManager.getInstance().setSessionCustomerId(null);
        SessionManager.getInstance().setSessionMobileNumber(null);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Waits up to ten seconds and runs posted main-thread work between checks. The final
        // assertion fails the test if the condition never held.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private String storedToken() {
        // The empty default lets callers treat an empty string as no token stored yet.
        return prefs().getString("th.co.zaltefen.mpay.pref_push_token", "");
    }

    /** Registers as the login screen does when no token is stored, and returns the token. */
    private String register() throws InterruptedException {
        SessionManager.getInstance().getAccountHelper().initPushSender();
        await(() -> !storedToken().isEmpty());
        return storedToken();
    }

    private static void logIn() {
        SessionManager.getInstance().setSessionCustomerId("200000000000777");
        SessionManager.getInstance().setSessionMobileNumber(MOBILE);
    }

    /** The last start of that service (the Facebook SDK starts others of its own). */
    private Intent startedService(Class<?> type) {
        Intent started = null;
        // The last matching start wins, so each delivery uses its own intent. Clearing the list
        // afterwards stops the next call from matching an old start.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                started = intent;
            }
        }
        shadowOf(app).clearStartedServices();
        assertNotNull(started);
        return started;
    }

    /** The push host sends a message; the app's receiver starts GcmIntentService, which handles it. */
    private void deliver(String token, Bundle data) {
        assertTrue(PushHost.send(app, token, data));
        ShadowLooper.idleMainLooper();
        Intent started = startedService(GcmIntentService.class);
        // The service is only created here; onHandleIntent is called directly, so the message is
        // handled before deliver returns.
        GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class, started).create().get();
        service.onHandleIntent(started);
        ShadowLooper.idleMainLooper();
    }

    private void deliver(String token, String payload) {
        Bundle data = new Bundle();
        data.putString("payload", payload);
        deliver(token, data);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The screen a notification opens: the last intent of its pending intent's stack. */
    private static Intent target(Notification notification) {
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        // The pending intent carries a back stack, and the screen that opens is the one on top,
        // the last intent.
        return intents[intents.length - 1];
    }

    @Test
    public void loginRegistersForPushAndTheServerGetsTheToken() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();

        await(() -> !storedToken().isEmpty());
        String token = storedToken();
        await(() -> PushApi.hasToken(token));
        await(() -> GCMRegistrar.isRegisteredOnServer(app));
        assertEquals(token, SessionManager.getInstance().getAccountHelper().getPushToken());
        login.destroy();
    }

    @Test
    public void messageWhileLoggedOutNotifiesAndOpensLoginThenTheNotification() throws Exception {
        String token = register();
        deliver(token, "{\"text\":\"Your bill is due\",\"notify_id\":7,\"notify_type\":1,\"session\":\"s-7\"}");

        Notification notification = notifications().get(0);
        assertEquals("Your bill is due", shadowOf(notification).getContentText().toString());
        Intent opened = target(notification);
        assertEquals(NotificationLoginActivity.class.getName(), opened.getComponent().getClassName());

        NotificationLoginActivity login = Robolectric.buildActivity(NotificationLoginActivity.class, opened).setup().get();
        // The session is set before the login screen hands over, so it forwards to
        // PushNotificationActivity with the message's notify_id of 7.
        logIn();
        login.deliver("/main_menu");
        Intent landing = shadowOf(login).getNextStartedActivity();
        assertEquals(PushNotificationActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals(7, landing.getIntExtra("th.co.zaltefen.mpay.extra_notify_id", -1));

        // Creating the landing screen sends the read request on a background thread; await polls
        // the push API until number MOBILE has notification 7 marked as read.
        Robolectric.buildActivity(PushNotificationActivity.class, landing).setup();
        await(() -> PushApi.isRead(MOBILE, 7));
    }

    @Test
    public void messageWhileTheAppIsOpenShowsTheBannerThatOpensItsPage() throws Exception {
        String token = register();
        logIn();
        // With a resumed screen the message appears as an in-app banner, whose text view has the
        // id android.R.id.message in that screen's window.
        ActivityController<QuickStartActivity> screen = Robolectric.buildActivity(QuickStartActivity.class).setup();

        deliver(token, "{\"text\":\"Settings changed\",\"notify_id\":8,\"notify_type\":3,\"page_name\":\"setting\"}");

        TextView message = screen.get().getWindow().getDecorView().findViewById(android.R.id.message);
        assertEquals("Settings changed", message.getText().toString());
        ((View) message.getParent()).performClick();
        Intent opened = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("setting", opened.getStringExtra("th.co.zaltefen.mpay.extra_page_name"));
        screen.destroy();
    }

    @Test
    public void bootStartsTheRegistrationCheckThatRegistersThenTellsTheServer() throws Exception {
        // The boot broadcast makes the receiver start GcmService, and startedService picks up that
        // start.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent started = startedService(GcmService.class);

        // After the first start command a registration id exists, but the push API does not know
        // it yet.
        Robolectric.buildService(GcmService.class, started).create().startCommand(0, 1);
        String regId = GCMRegistrar.getRegistrationId(app);
        assertFalse(regId.isEmpty());
        assertFalse(PushApi.hasToken(regId));

        // The second start command with the same intent tells the server, after which the id is
        // also the stored push token.
        Robolectric.buildService(GcmService.class, started).create().startCommand(0, 2);
        await(() -> PushApi.hasToken(regId));
        await(() -> GCMRegistrar.isRegisteredOnServer(app));
        assertEquals(regId, storedToken());
    }

    @Test
    public void onlyPlainMessagesWithAPayloadNotifyAndTheWakeLockIsAlwaysReleased() throws Exception {
        String token = register();
        Bundle deleted = new Bundle();
        // A deleted-messages notice shows nothing even though it carries a payload, and the wake
        // lock taken for the delivery has been released.
        deleted.putString("message_type", "deleted_messages");
        deleted.putString("payload", "{\"text\":\"gone\",\"notify_id\":1,\"notify_type\":1}");
        deliver(token, deleted);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(wakeLock);
        assertFalse(wakeLock.isHeld());

        // A payload that is not JSON, or an empty one, shows no notification, and the wake lock is
        // still released.
        deliver(token, "not json");
        deliver(token, "");
        assertTrue(notifications().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aNotificationOpensWhatItsTypeAndPageName() throws Exception {
        String token = register();
        logIn();
        deliver(token, "{\"text\":\"a\",\"notify_id\":11,\"notify_type\":2,\"page_name\":\"mcash\"}");
        deliver(token, "{\"text\":\"b\",\"notify_id\":12,\"notify_type\":2}");
        deliver(token, "{\"text\":\"c\",\"notify_id\":13,\"notify_type\":3,\"external_url\":\"shop.example.com/deal\"}");
        deliver(token, "{\"text\":\"d\",\"notify_id\":14,\"notify_type\":4,\"package_name\":\"com.example.absent\"}");

        List<Notification> shown = notifications();
        assertEquals(4, shown.size());
        String[] seen = new String[4];
        for (Notification n : shown) {
            Intent intent = target(n);
            String text = shadowOf(n).getContentText().toString();
            // Notifications are matched by the first letter of their text, so their order doesn't
            // matter: "c" minus 'a' is slot 2. Intents with a component are compared by class
            // name; the others by their data URI.
            seen[text.charAt(0) - 'a'] = intent.getComponent() != null
                    ? intent.getComponent().getClassName() : intent.getDataString();
        }
        assertEquals(MainActivity.class.getName(), seen[0]);
        assertEquals(PushNotificationActivity.class.getName(), seen[1]);
        assertEquals("http://shop.example.com/deal", seen[2]);
        assertEquals("market://details?id=com.example.absent", seen[3]);
    }

    @Test
    public void bannerIsDroppedWhileTheScreenIsPaused() throws Exception {
        String token = register();
        ActivityController<QuickStartActivity> screen = Robolectric.buildActivity(QuickStartActivity.class).setup();
        // A paused screen drops the banner, but the message is still shown as a system
        // notification.
        screen.pause();

        deliver(token, "{\"text\":\"Later\",\"notify_id\":9,\"notify_type\":1}");

        assertNull(screen.get().getWindow().getDecorView().findViewById(android.R.id.message));
        assertEquals(1, notifications().size());
        screen.stop().destroy();
    }

    @Test
    public void aTokenFromAnOlderAppVersionCountsAsNone() throws Exception {
        String token = register();
        PushRegistrar registrar = SessionManager.getInstance().getAccountHelper();
        assertEquals(token, registrar.getPushToken());

        // An app version of 0 makes the stored token look like one saved by another app version,
        // so getPushToken returns an empty string.
        prefs().edit().putInt("th.co.zaltefen.mpay.pref_app_version", 0).commit();
        assertEquals("", registrar.getPushToken());
    }
}
