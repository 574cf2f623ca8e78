/*
 * Exercises the native handlers that web pages reach through the web view fragment's JsBridge.
 * Each handler is called directly with key-value parameters built by params(). Before each test a
 * new customer is signed in and a WebViewActivity is opened on the main menu. The tests then read
 * what the handler caused: dialogs, queued activity starts with their request codes, scripts or
 * pages the fragment loaded, and action bar state. Handlers that finish in the background are
 * awaited with waitFor. The fragment's web view client is called directly to check URL
 * interception, the host allow-list and the action buttons.
 */
package th.co.zaltefen.mpay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static th.co.zaltefen.mpay.ui.WebLoginTest.press;
import static th.co.zaltefen.mpay.ui.WebLoginTest.text;
import static th.co.zaltefen.mpay.ui.WebTestSupport.base;
import static th.co.zaltefen.mpay.ui.WebTestSupport.bridge;
import static th.co.zaltefen.mpay.ui.WebTestSupport.client;
import static th.co.zaltefen.mpay.ui.WebTestSupport.encode;
import static th.co.zaltefen.mpay.ui.WebTestSupport.lastLoaded;
import static th.co.zaltefen.mpay.ui.WebTestSupport.pageLoaded;
import static th.co.zaltefen.mpay.ui.WebTestSupport.params;
import static th.co.zaltefen.mpay.ui.WebTestSupport.signedIn;
import static th.co.zaltefen.mpay.ui.WebTestSupport.waitFor;
import static th.co.zaltefen.mpay.ui.WebTestSupport.webScreen;
import static th.co.zaltefen.mpay.ui.WebTestSupport.webView;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.brirotec.mpay.R;
import com.qualenor.RabbitApiClient;
import com.qualenor.RabbitSimManager;
import com.qualenor.screen.RabbitMainActivity;
import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.garrovo.easybillsdk.EasyBillsPaymentActivity;
import com.garrovo.easybillsdk.EasyBillsSDK;

import java.io.File;
import java.lang.reflect.Field;

import localserver.RabbitApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.simalliance.openmobileapi.SimCard;

import th.co.bribeza.kyc_lib.CheckKYCActivity;
import th.co.zaltefen.mpay.ui.WebTestSupport.Browser;

/** The native jobs that web pages ask for through the bridge (each handler with its parameters). */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    /**
     * Sign-in result: index 0 holds the customer id and index 1 the mobile number, as the handler
     * parameters and extras below use them.
     */
    private String[] customer;
    private WebViewActivity screen;
    private WebViewFragment fragment;
    private WebViewFragment.JsBridge bridge;

    @Before
    public void openPage() throws Exception {
        // Builds a mobile number from 0822220100 to 0822220998. The random part is 0 to 898 plus
        // 100, so the number varies between tests.
        customer = signedIn(new Browser(), "0822220" + (100 + (int) (Math.random() * 899)));
        screen = webScreen(WebViewActivity.class, base() + "/main_menu").get();
        fragment = screen.webViewFragment;
        bridge = bridge(fragment);
    }

    private Intent nextStarted() {
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void showsMessagesAndProgress() {
        // Parameters arrive percent-encoded, and the handler decodes %20 to a space. Idling runs
        // the dialog that was posted to the main thread.
        bridge.showMessageDialog(params("message", "Top-up%20done"));
        ShadowLooper.idleMainLooper();
        assertTrue(text(ShadowDialog.getLatestDialog()).contains("Top-up done"));

        // show=true raises a ProgressMessageDialog, and show=false hides that same dialog.
        bridge.showProgressDialog(params("show", "true", "message", "Paying"));
        ShadowLooper.idleMainLooper();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressMessageDialog && progress.isShowing());
        bridge.showProgressDialog(params("show", "false"));
        ShadowLooper.idleMainLooper();
        assertTrue(!progress.isShowing());
    }

    @Test
    public void anOlderAppMustUpgrade() {
        // A version of 1.0 raises no dialog but 99.0 does, so the app's own version lies in
        // between. Pressing the upgrade dialog opens the market details link for this package.
        bridge.checkLatestVersion(params("android", "1.0", "message", "Same"));
        assertNull(ShadowDialog.getLatestDialog());
        bridge.checkLatestVersion(params("android", "99.0", "message", "Please%20update"));
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertTrue(text(upgrade).contains("Please update"));
        press(upgrade);
        assertEquals("market://details?id=" + screen.getPackageName(), nextStarted().getData().toString());
    }

    @Test
    public void aPickedDateGoesToThePageField() {
        bridge.setDate(params("field", "birth_date", "class", "Register", "initDateMs", "638928000000"));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so updateDate(1990, 2, 5) is 5 March 1990, sent as "05/03/1990".
        // Day and month are padded to two digits, and slashes are escaped as \/ inside the script
        // string. The script is <class>.receiveDate("<field>", "<date>"), built from the class and
        // field parameters.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:Register.receiveDate(\"birth_date\", \"05\\/03\\/1990\");", lastLoaded(fragment));
    }

    @Test
    public void opensPagesAppsAndTheBrowser() throws Exception {
        // The page title reaches the action bar once the posted update runs.
        bridge.setPageTitle(params("page_title", "Top-up"));
        ShadowLooper.idleMainLooper();
        assertEquals("Top-up", screen.getSupportActionBar().getTitle().toString());

        // A relative url opens a new WebViewActivity whose url extra is that path prefixed with
        // base().
        bridge.openWebView(params("url", encode("/mcash/condition/main")));
        Intent page = nextStarted();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(base() + "/mcash/condition/main", page.getStringExtra("th.co.zaltefen.mpay.extra_url"));

        // Browser and app links are started through the application context, so they are read from
        // its shadow rather than the screen's. openApp turns an app id into a market details link.
        bridge.openBrowser(params("url", encode("https://www.example.com/help")));
        assertEquals("https://www.example.com/help", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        bridge.openApp(params("app_id", "com.example.wallet"));
        assertEquals("market://details?id=com.example.wallet",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        bridge.closeWebView();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void upFromANotificationPageGoesToTheHome() throws Exception {
        NotificationActivity notification = webScreen(NotificationActivity.class, base() + "/promotion/7").get();
        // Up from a notification page starts the main screen and closes the notification page.
        shadowOf(notification).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(notification).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(notification.isFinishing());
    }

    @Test
    public void savesAPageImageToPictures() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Counts the files already in Pictures, so the check needs only one more. The save
        // completes in the background, so waitFor polls until exactly one more file appears.
        int before = pictures.exists() ? pictures.list().length : 0;
        bridge.saveImage(params("image_url", encode("/mycode/qr.png?customer_id=" + customer[0])));
        waitFor(() -> pictures.exists() && pictures.list().length == before + 1);
    }

    @Test
    public void picksPicturesAndContacts() {
        bridge.callGallery();
        ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // Masking keeps the low 16 bits, where a fragment's own request code sits when its host
        // packs a fragment index into the upper bits. The gallery's code is 2.
        assertEquals(2, gallery.requestCode & 0xffff);

        // as on a device, public Pictures lies in the external storage the file provider serves
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        bridge.callCamera();
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertTrue(camera.intent.hasExtra(MediaStore.EXTRA_OUTPUT));

        // The contact picker's request code 5 is compared unmasked, and its result is handed to
        // the fragment with that same code.
        bridge.getContactMobileNo(params("page", "transfer"));
        ShadowActivity.IntentForResult contact = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, contact.intent.getAction());
        assertEquals(5, contact.requestCode);
        // the picked number goes to the page as a script string, quotes and all
        shadowOf(screen.getContentResolver()).setCursor(new BaseCursor() {
            // Fake contact row: every string column reads the same number text and every int
            // column reads 2. The handler therefore finds one row whatever columns it asks for.
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return "081-234-5678 (Ann's)"; }
            @Override public int getInt(int column) { return 2; }
            @Override public void close() { }
        });
        fragment.onActivityResult(5, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        ShadowLooper.idleMainLooper();
        assertTrue(lastLoaded(fragment).endsWith("(\"transfer\", \"081-234-5678 (Ann's)\");"));
    }

    @Test
    public void handsOnToTheSdkScreens() throws Exception {
        // The e-KYC request passes the page's parameters on to the KYC library's check screen.
        bridge.getEkyc(params("from", "register", "customer_id", customer[0], "mobile_no", customer[1],
                "token", "KT-1", "transaction_id", "TX-1", "id_card", "1101700203451"));
        assertEquals(CheckKYCActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // the cash-in page's address is caught and paid with the bill-payment SDK (request 1001)
        assertTrue(client(fragment).shouldOverrideUrlLoading(webView(fragment), base() + "/mcash/cash_in?amount=100"));
        ShadowActivity.IntentForResult payment = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(EasyBillsPaymentActivity.class.getName(), payment.intent.getComponent().getClassName());
        assertEquals(1001, payment.requestCode & 0xffff);
        assertTrue(payment.intent.getParcelableExtra(EasyBillsSDK.PARAMS) instanceof EasyBillsSDK);

        // a normal permission: a device grants it when the app is installed
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // With INTERNET granted, the share handler starts a screen from the sharing SDK for a
        // result.
        bridge.shareOnFacebook(params());
        Intent share = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", share.getComponent().getClassName());
    }

    @Test
    public void theScannerNeedsTheCameraPermission() throws Exception {
        // The first call finds the camera permission missing and asks for it under request 101 in
        // the low bits. waitFor allows that request to come after background work.
        bridge.getBarcodeScanner(params("type", "qr"));
        waitFor(() -> shadowOf(screen).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(101, asked.requestCode & 0xffff);
        // Both answers are denied. Any starts queued afterwards are drained and must be implicit
        // intents, so the scanner screen is not opened.
        fragment.onRequestPermissionsResult(101, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        for (ShadowActivity.IntentForResult started; (started = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
            assertNull(started.intent.getComponent());
        }

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        bridge.getBarcodeScanner(params("type", "qr"));
        ShadowActivity.IntentForResult[] scan = new ShadowActivity.IntentForResult[1];
        // Drains queued results until one names a component, skipping implicit intents. A
        // one-element array holds it because a lambda may only capture effectively final locals.
        // The scanner runs under request 4.
        waitFor(() -> {
            for (ShadowActivity.IntentForResult r; scan[0] == null && (r = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
                if (r.intent.getComponent() != null) scan[0] = r;
            }
            return scan[0] != null;
        });
        assertEquals(ZBarScannerActivity.class.getName(), scan[0].intent.getComponent().getClassName());
        assertEquals(4, scan[0].requestCode & 0xffff);
    }

    @Test
    public void theSimWalletNeedsAnNfcHandset() throws Exception {
        // Without the NFC feature or the SIM service package that the next test installs, the
        // handler loads the error page of type 1.
        bridge.openRabbitMain();
        waitFor(() -> (base() + "/rabbit/error?type=1").equals(lastLoaded(fragment)));
    }

    @Test
    public void opensTheSimWalletForARegisteredCard() throws Exception {
        // a handset with NFC and the SIM Open Mobile API service; a new SIM card
        PackageInfo oma = new PackageInfo();
        oma.packageName = "org.simalliance.openmobileapi.service";
        oma.versionName = "3.2.0";
        oma.applicationInfo = new ApplicationInfo();
        oma.applicationInfo.packageName = oma.packageName;
        shadowOf(screen.getPackageManager()).installPackage(oma);
        shadowOf(screen.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Resets the SIM card and clears the static instances of the two wallet classes, so state
        // from earlier tests cannot carry over.
        SimCard.reset();
        for (Class<?> type : new Class<?>[]{RabbitSimManager.class, RabbitApiClient.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }

        // a handset on neither list is gray: the first card met is stored and reported (error 4)
        bridge.openRabbitMain();
        waitFor(() -> (base() + "/rabbit/error?type=4").equals(lastLoaded(fragment)));
        // the same card again, not yet registered for this customer: the terms page
        bridge.openRabbitMain();
        waitFor(() -> (base() + "/rabbit").equals(lastLoaded(fragment)));

        // Registers the card number with the local server for this customer. The third call then
        // starts the wallet screen with the customer's id and mobile number and closes the web
        // screen.
        RabbitApi.registerCard(customer[0], "300012345678");
        bridge.openRabbitMain();
        Intent[] wallet = new Intent[1];
        // The condition pops the first start once and keeps it, so later polls do not discard it.
        waitFor(() -> wallet[0] != null || (wallet[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(RabbitMainActivity.class.getName(), wallet[0].getComponent().getClassName());
        assertEquals(customer[0], wallet[0].getStringExtra("com.qualenor.extra_customer_id"));
        assertEquals(customer[1], wallet[0].getStringExtra("com.qualenor.extra_mobile_no"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFailedCardCheckShowsTheCardError() throws Exception {
        // For this card number and token the check fails, and a dialog shows the card error text.
        // waitFor covers the check finishing in the background.
        bridge.getPciCreditCard(params("credit_card_no", "4111111111111112", "token_id", "T-1"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && text(ShadowDialog.getLatestDialog()).contains(screen.getString(R.string.pci_error_message)));
    }

    @Test
    public void aSecurePageStaysSecure() {
        // Puts the base host on https with a pay. prefix. The client takes over the load, and the
        // fragment loads a URL beginning with it; the loaded URL is shown if that fails. Mixed
        // content is never allowed in the web view.
        String secure = base().replace("http://", "https://pay.") + "/mcash/topup?amount=100";
        assertTrue(client(fragment).shouldOverrideUrlLoading(webView(fragment), secure));
        assertTrue(lastLoaded(fragment), lastLoaded(fragment).startsWith(secure));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(fragment).getSettings().getMixedContentMode());
    }

    @Test
    public void aHostNotOnTheAllowListIsNotLoaded() {
        // nor after a page on a listed sub-domain of the host
        pageLoaded(fragment, base().replace("://", "://pay.") + "/offer");
        // When a page on a host outside the list finishes, it is replaced by the blank asset page.
        pageLoaded(fragment, "http://pages.example.com/offer");
        assertEquals("file:///android_asset/blank.html", lastLoaded(fragment));

        // Loading such a page directly is replaced as well. When the blank page finishes, a
        // connection-failed dialog appears, and pressing it closes the screen.
        fragment.loadPageUrl("http://pages.example.com/offer");
        assertEquals("file:///android_asset/blank.html", lastLoaded(fragment));
        client(fragment).onPageFinished(webView(fragment), "file:///android_asset/blank.html");
        ShadowLooper.idleMainLooper();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(text(error).contains(screen.getString(R.string.connection_failed)));
        press(error);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theCodePagesShowTheirActionButtons() {
        // The custom action bar view holds the QR code button at index 0 and the scan button at
        // index 1.
        ViewGroup buttons = (ViewGroup) screen.getSupportActionBar().getCustomView();
        View qrCode = buttons.getChildAt(0);
        View scan = buttons.getChildAt(1);

        // The buttons follow the page being started: qrcode shows only the QR button and mycode
        // only scan. Scan then leads back to the qrcode page.
        client(fragment).onPageStarted(webView(fragment), base() + "/qrcode", null);
        assertEquals(View.VISIBLE, qrCode.getVisibility());
        assertEquals(View.GONE, scan.getVisibility());
        client(fragment).onPageStarted(webView(fragment), base() + "/mycode", null);
        assertEquals(View.GONE, qrCode.getVisibility());
        assertEquals(View.VISIBLE, scan.getVisibility());

        scan.performClick();
        assertEquals(base() + "/qrcode", lastLoaded(fragment));
    }
}
