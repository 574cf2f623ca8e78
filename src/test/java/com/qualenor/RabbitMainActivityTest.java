/*
 * Tests the wallet screens of RabbitMainActivity under Robolectric. setUp prepares the handset:
 * default time zone, an installed SIM service package, NFC, the phone-state permission, telephony
 * ids, a battery broadcast and the session's customer. It then resets SimCard and nulls two static
 * singletons. start() opens the activity and stores it in the shared activity field, which text
 * and waitFor read, so those helpers need start() first. Tests use waitUntil because card and
 * server work finish on other threads and post back to the main looper. Card amounts are in
 * hundredths: 7500 shows as "75.00".
 */
package com.qualenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.robolectric.RuntimeEnvironment;

import com.brirotec.mpay.R;
import com.qualenor.screen.RabbitMainActivity;
import com.qualenor.screen.RabbitSettings;

import java.lang.reflect.Field;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import localserver.RabbitApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.simalliance.openmobileapi.SimCard;

import th.co.zaltefen.mpay.SessionManager;

/**
 * The wallet screens as the app runs them: RabbitMainActivity with the SIM stand-in (a new card:
 * 75.00 baht, three history records) and the local card and wallet servers.
 */
@RunWith(RobolectricTestRunner.class)
public class RabbitMainActivityTest {
    /**
     * Used both for the session and for looking up the wallet on RabbitApi.
     */
    private static final String CUSTOMER_ID = "100000000012345";
    private static final String MOBILE_NO = "0812345678";
    /**
     * Reported to the app as the SIM serial number.
     */
    private static final String ICCID = "8966001234567890123";

    /**
     * Set by start(); until then text(...) and waitFor(...) have no activity to search.
     */
    private Activity activity;
    /**
     * The default zone before the test, put back in tearDown.
     */
    private TimeZone timeZone;

    @Before
    public void setUp() throws Exception {
        // a handset in Thailand, as the card's clock
        timeZone = TimeZone.getDefault();
        // The history dates are read and checked in this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Bangkok"));
        Application app = RuntimeEnvironment.getApplication();
        // the handset: the SIM Open Mobile API service, NFC, phone state, a charged battery
        PackageInfo oma = new PackageInfo();
        oma.packageName = "org.simalliance.openmobileapi.service";
        oma.versionName = "3.2.0";
        oma.applicationInfo = new ApplicationInfo();
        oma.applicationInfo.packageName = oma.packageName;
        // The app can then find the service package, with a version name, through the package
        // manager.
        shadowOf(app.getPackageManager()).installPackage(oma);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("356938035643809");
        shadowOf(telephony).setSimSerialNumber(ICCID);
        shadowOf(telephony).setSubscriberId("520031234567890");
        // Sticky, so a later registration for ACTION_BATTERY_CHANGED gets this intent at once:
        // level 80 of scale 100, that is 80 percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // the logged-in customer
        SessionManager.getInstance().setSessionCustomerId(CUSTOMER_ID);
        SessionManager.getInstance().setSessionMobileNumber(MOBILE_NO);
        // a new card, and managers made for this test's application
        SimCard.reset();
        // Sets the private static field named "instance" to null in each class, so no object from
        // an earlier test is left there.
        clearStatic(RabbitSimManager.class, "instance");
        clearStatic(RabbitApiClient.class, "instance");
    }

    @After
    public void tearDown() {
        // Puts the zone back so other tests in the same JVM don't run in the Bangkok zone.
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void homeShowsBalanceTypeAndCardNumber() {
        // 5 hundredths shows as "0.05".
        SimCard.get().setBalance(5);
        start();
        assertEquals("0.05", text(R.id.text_balance));
        assertEquals("Adult", text(R.id.text_rabbit_card_type));
        // the card id and the server's check digit, grouped
        waitUntil(() -> text(R.id.text_rabbit_id).matches("300 0 12345678 \\d"));
    }

    @Test
    public void historyListsRecordsNewestFirst() {
        start();
        activity.findViewById(R.id.button_history).performClick();
        ListView list = waitFor(R.id.list_history);
        // The adapter is set once the card's records arrive, so the test waits for it to exist and
        // hold all three.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Position 0 holds the newest record; passing null as convertView makes the adapter build
        // a new row.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Transit out", rowText(newest, R.id.text_type));
        assertEquals("25.00", rowText(newest, R.id.text_amount));
        assertEquals("Station 7", rowText(newest, R.id.text_location));
        assertEquals("06/01/2024", rowText(newest, R.id.text_date));
        View oldest = list.getAdapter().getView(2, null, list);
        assertEquals("Top up", rowText(oldest, R.id.text_type));
    }

    @Test
    public void topupWithPinGivesReceiptAndNewBalance() {
        start();
        // Read before the top-up, so the debit can be checked exactly.
        long wallet = RabbitApi.walletBalance(CUSTOMER_ID);
        requestTopup();
        ((EditText) activity.findViewById(R.id.edit_pin)).setText(RabbitApi.PIN);
        activity.findViewById(R.id.button_ok).performClick();

        // the receipt
        TextView txid = waitFor(R.id.text_txid_value);
        assertEquals("100.00", text(R.id.text_topup_value));
        assertEquals("100.00", text(R.id.text_total_amount_value));
        assertEquals("mCASH", text(R.id.text_payment_value));
        String tranId = txid.getText().toString();
        // The card balance is checked only after the server marks the top-up SUCCESS.
        waitUntil(() -> "SUCCESS".equals(RabbitApi.topupStatus(tranId)));
        // 7500 on the card plus 10000 topped up gives 17500, that is "175.00".
        assertEquals(17500, SimCard.get().getBalance());
        // The wallet pays exactly the top-up: 10000 hundredths, or 100.00.
        assertEquals(wallet - 10000, RabbitApi.walletBalance(CUSTOMER_ID));

        // the e-mail receipt, then home with the new balance
        ((CheckBox) activity.findViewById(R.id.checkbox_send_email)).setChecked(true);
        ((EditText) activity.findViewById(R.id.edit_send_email)).setText("somchai@example.com");
        // On the receipt screen the same OK button sends the receipt and returns home.
        activity.findViewById(R.id.button_ok).performClick();
        waitUntil(() -> "somchai@example.com".equals(RabbitApi.receiptEmail(tranId)));
        waitFor(R.id.button_topup);
        // Home may first show the old balance, so the test polls until it reads "175.00".
        waitUntil(() -> "175.00".equals(text(R.id.text_balance)));
    }

    @Test
    public void wrongPinShowsServerMessageAndChangesNothing() {
        start();
        long wallet = RabbitApi.walletBalance(CUSTOMER_ID);
        requestTopup();
        ((EditText) activity.findViewById(R.id.edit_pin)).setText("9999");
        activity.findViewById(R.id.button_ok).performClick();
        // The dialog must show the server's text exactly, checked by contains(...).
        waitUntil(() -> dialogShows("Incorrect PIN."));
        // The card keeps its 7500 and the wallet its earlier balance.
        assertEquals(7500, SimCard.get().getBalance());
        assertEquals(wallet, RabbitApi.walletBalance(CUSTOMER_ID));
    }

    @Test
    public void topupOverTheCardLimitSaysHowMuchIsLeft() {
        // 395000 hundredths is 3950.00 on the card before the top-up.
        SimCard.get().setBalance(395000);
        start();
        activity.findViewById(R.id.button_topup).performClick();
        waitFor(R.id.spinner_topup_amount);
        // OK without changing the spinner asks for the first amount, 100.
        activity.findViewById(R.id.button_ok).performClick();
        // The expected text is the resource formatted with 50 as a float, the amount still
        // allowed.
        waitUntil(() -> dialogShows(activity.getString(R.string.error_rabbit_max_balance_exceed, 50f)));
    }

    @Test
    public void lockedCardIsRecoveredBeforeItIsShown() throws Exception {
        SimCard.get().setLocked(true);
        start();
        // start() waited for the balance to show, so the card has already been unlocked by then.
        assertFalse(SimCard.get().isLocked());
        assertEquals("75.00", text(R.id.text_balance));
        // the card reads again before the screen has shown the recovery message: it goes all the same
        OnRabbitStateChangeListener home = (OnRabbitStateChangeListener) ((FragmentActivity) activity)
                .getSupportFragmentManager().getFragments().get(0);
        Thread card = new Thread(() -> {
            // RECOVERY and NORMAL arrive one after the other from the same thread, before the main
            // looper runs either.
            home.onStateChanged(OnRabbitStateChangeListener.TopupState.RECOVERY);
            home.onStateChanged(OnRabbitStateChangeListener.TopupState.NORMAL);
        });
        card.start();
        card.join();
        // Runs on the main thread whatever the two calls posted, in the order they were posted.
        shadowOf(Looper.getMainLooper()).idle();
        // Once NORMAL has been handled, no recovery dialog may still be showing.
        assertFalse(dialogShows(activity.getString(R.string.error_rabbit_under_recovery)));
    }

    @Test
    public void cardWithoutKeyGetsItFromTheServer() {
        SimCard.get().setKeyLoaded(false);
        start();
        // start() waits for the balance, so the key has been loaded by the time the balance shows.
        assertTrue(SimCard.get().isKeyLoaded());
        assertEquals("75.00", text(R.id.text_balance));
    }

    @Test
    public void topupWithoutNetworkSaysSo() {
        start();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what ConnectivityManager reports when there is no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.button_topup).performClick();
        waitUntil(() -> dialogShows(activity.getString(R.string.error_rabbit_topup_connection_failed)));
        // The screen stays on home after the error, so the top-up button is still found.
        assertNotNull(activity.findViewById(R.id.button_topup));
    }

    @Test
    public void settingsAreSaved() {
        // Built on its own, without start(), so the activity field is not used here.
        RabbitSettings settings = Robolectric.buildActivity(RabbitSettings.class).setup().get();
        ((EditText) settings.findViewById(R.id.edit_battery_level)).setText("25");
        settings.findViewById(R.id.button_save).performClick();
        assertTrue(settings.isFinishing());
        // The default of 0 makes a missing value fail the check.
        assertEquals(25, android.preference.PreferenceManager.getDefaultSharedPreferences(settings)
                .getInt("com.qualenor.pref_battery_level", 0));
    }

    /** Opens the wallet and waits until the card has been read. */
    private void start() {
        activity = Robolectric.buildActivity(RabbitMainActivity.class).setup().get();
        // A balance of "--" counts as not yet read; the view may not exist yet, so text may return
        // null and is compared the other way round.
        waitUntil(() -> activity.findViewById(R.id.text_balance) != null && !"--".equals(text(R.id.text_balance)));
    }

    /** Home → top-up of the first amount (100) → the confirm screen. */
    private void requestTopup() {
        activity.findViewById(R.id.button_topup).performClick();
        waitFor(R.id.spinner_topup_amount);
        activity.findViewById(R.id.button_ok).performClick();
        waitFor(R.id.edit_pin);
        // The confirm screen shows the first amount, 100.00.
        assertEquals("100.00", text(R.id.text_total_amount_value));
    }

    private String text(int id) {
        TextView view = activity.findViewById(id);
        // Null when the view isn't on screen, so callers can poll with it.
        return view == null ? null : view.getText().toString();
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T waitFor(int id) {
        waitUntil(() -> activity.findViewById(id) != null);
        // Looked up again after the wait, since the lambda cannot return the view.
        return (T) activity.findViewById(id);
    }

    private static boolean dialogShows(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also lists dismissed dialogs, so only those still showing count.
            if (dialog.isShowing() && contains(dialog.getWindow().getDecorView(), message)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(View view, String text) {
        // The whole text must match, not a part of it.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            // Searches depth-first through every child, so a message nested in the dialog's layout
            // is found.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds (the card and server work on other threads). */
    private static void waitUntil(BooleanSupplier condition) {
        // 20 seconds from the first call.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Runs the main-thread work posted by other threads before each check; without it
            // their results would never reach the views.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test.
                throw new AssertionError(e);
            }
        }
        // Reached only when the condition never held within the 20 seconds.
        fail("timed out");
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Static, so no owning object is passed.
        field.set(null, null);
    }
}
