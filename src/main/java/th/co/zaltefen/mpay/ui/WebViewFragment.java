/*
 * Hosts a WebView that loads pages from a configured set of hosts and lets those pages call native
 * features through URLs containing "#method". The WebViewClient checks every navigation:
 * onPageStarted and onPageFinished detect session timeouts, foreign hosts, main-menu and parent
 * URLs, and hand control back to the host activity through MessageCallback.deliver. Bridge URLs
 * are turned into a parameter map by parseQueryParams, and handleBridgeMethod dispatches them to
 * the inner JsBridge, whose handlers start camera, gallery, scanner, signature, KYC, payment and
 * card flows, several of them on background threads. Results come back through onActivityResult
 * and the send* helpers, which run on the UI thread and push JavaScript into the WebView with
 * loadUrl. Fields such as mTokenId, mScanType, mPendingScanType, the busy flags and errorState
 * carry state from a request, through its background work, to the later page load.
 */
package th.co.zaltefen.mpay.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.garrovo.easybillsdk.EasyBillsPaymentActivity;
import com.garrovo.easybillsdk.EasyBillsResponse;
import com.garrovo.easybillsdk.EasyBillsSDK;
import com.github.sahasbhop.flog.FLog;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.DecodeHintType;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.brirotec.util.BitmapUtils;
import com.brirotec.util.ContactPicker;
import com.brirotec.util.CryptoHelper;
import com.brirotec.util.FacebookShare;
import com.brirotec.util.FilePathResolver;
import com.brirotec.util.ImageWatermark;
import com.brirotec.util.LogBuffer;
import com.brirotec.util.RootChecker;
import com.brirotec.util.WebViewUtil;
import com.qualenor.DeviceUtil;
import com.qualenor.HandsetCategory;
import com.qualenor.OnRabbitStateChangeListener;
import com.qualenor.RabbitApiClient;
import com.qualenor.RabbitSimManager;
import com.qualenor.TopupProgressHelper;
import com.qualenor.exception.QualeNorException;
import com.qualenor.exception.ServerException;
import com.qualenor.screen.RabbitMainActivity;

import common.dialog.date.picker.SpinnerDatePickerDialog;

import eu.janmuller.android.simplecropimage.ImageCropHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import th.co.zaltefen.mpay.DialogHelper;
import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.protocol.HttpClientHelper;
import th.co.zaltefen.mpay.protocol.MessageProtocol;
import th.co.zaltefen.mpay.protocol.ProtocolException;
import th.co.zaltefen.mpay.protocol.TokenTruncateProtocol;
import th.co.zaltefen.mpay.protocol.UploadPersonalId;
import th.co.zaltefen.mpay.protocol.model.TopupDetail;
import th.co.bribeza.kyc_lib.KycSdk;
import th.co.bribeza.kyc_lib.callback.KycResultCallback;

/**
 * Implements OnRabbitStateChangeListener so that getRabbitId can pass this fragment to
 * waitForCardId and receive state updates in onStateChanged. Implements OnImageCropListener so
 * that cropHelper, which onCreateView sets up, hands cropped gallery images back through
 * onImageCrop.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewFragment extends Fragment implements OnRabbitStateChangeListener,
        ImageCropHelper.OnImageCropListener {
    private final String logTag = "checkConfig";

    /**
     * Both are filled in by setupWebView from getActivity(). onActivityResult fills activity in
     * again if it is still null before it finishes the host after a cancelled signature.
     */
    Context appContext;
    FragmentActivity activity;

    /**
     * At most one confirm dialog and one message dialog are tracked at a time. A new one dismisses
     * the old one first, and each dismiss listener sets the field back to null, which
     * showInfoDialog and isParentUrl depend on.
     */
    private Dialog confirmDialog;
    private Dialog messageDialog;

    private SharedPreferences prefs;

    private ImageCropHelper cropHelper;

    private WebView webView;
    private JsBridge jsBridge;

    /**
     * Set by callCamera before the camera starts and read when result 1 or 65537 arrives, so it
     * names the file the camera was asked to write.
     */
    private String mPhotoPath;
    private String mCustomerId;
    private String mMobileNumber;

    /**
     * The most recent parsed bridge parameters. onRequestPermissionsResult passes them to
     * getBarcodeScanner again, so the scan the page asked for resumes after the camera permission
     * is granted.
     */
    private Map<String, String> bridgeParams;

    /**
     * Set by getSignature and passed back unchanged in sendRabbitStatus when the signature screen
     * returns result 808.
     */
    private String signatureFrom;
    private ContentResolver contentResolver;

    /**
     * Must be set before loadBlankPage runs. When blank.html finishes loading, onPageFinished
     * reads this value to choose between the connection-failed dialog and the session-timeout
     * handling.
     */
    private ErrorLoading errorState;
    private Dialog errorDialog;
    private Dialog stopLoadingDialog;
    /**
     * Recomputed in onPageStarted. While it is true, isMpayDomain accepts every URL and
     * isSessionTimeout always returns false.
     */
    private boolean isTrustedPage;
    /**
     * Scan state shared by getBarcodeScanner, getPciCreditCard, handleScanResult, fetchCardData
     * and the send helpers. fetchCardData clears mTokenId and mPendingScanType after each attempt,
     * and sendBarcodeResult and sendApiResponse clear mPendingScanType.
     */
    private String mScanType;
    private String mTokenId;
    private String mPendingScanType;
    /**
     * Copied from the fragment arguments in onCreateView. notifyType and notifyId both above zero
     * mark a screen opened from a notification, which changes how session timeouts are handled.
     */
    private String thirdPartyUrl;
    private String serviceId;
    private String sessionId;
    private int notifyId;
    private int notifyType;

    /**
     * Only CONNECTION_FAILED, DOMAIN_ERROR and SESSION_TIMEOUT change what happens when blank.html
     * finishes; NONE leads to no dialog.
     */
    private enum ErrorLoading {
        NONE,
        DOMAIN_ERROR,
        CONNECTION_FAILED,
        SESSION_TIMEOUT
    }

    /**
     * Required callback. onAttach throws if the activity does not implement it. deliver(url) or
     * deliver(null) is how every flow here hands control back to the host.
     */
    private MessageCallback host;
    /**
     * callback for tab select
     */
    private PageSelectListener tabSelector;

    /**
     * Remembers the page value set by getContactMobileNo so that onActivityResult can return it
     * with the picked number for request 5.
     */
    private ContactPicker contactHelper;

    /**
     * Created in onAttach with the activity; onStateChanged forwards each state to it.
     */
    private TopupProgressHelper rabbitHelper;
    /**
     * Taken from the extra_url argument, or replaced by SessionManager.currentUrl when a personal
     * ID upload was interrupted. isParentUrl measures every finished page against it.
     */
    private String initialUrl;

    /**
     * One map reused for every load. Its Referer entry is overwritten with currentUrl just before
     * each loadUrl call.
     */
    private Map<String, String> headers;

    /**
     * The single progress dialog shared by showProgress, hideProgress and the bridge. setupWebView
     * creates it once.
     */
    private ProgressMessageDialog progressDialog;
    /**
     * The last finished URL that passed the domain check. It starts empty in setupWebView and is
     * sent as the Referer of the next load.
     */
    private String currentUrl;
    private SslErrorPolicy sslCertChecker;

    /**
     * Each flag stops a second card request from starting while one is still running.
     * fetchCardData clears isCardCheckBusy inside its thread. isCardRequestBusy is cleared on the
     * UI thread after the card screen starts, or by showMasterCardError.
     */
    boolean isCardRequestBusy;
    boolean isCardCheckBusy;

    /**
     * Called by getPciCreditCard and by handleScanResult for card scans. It sends the card number
     * with mTokenId to TokenTruncateProtocol on a low-priority thread. On success it passes
     * apiRefID and data to the page through sendApiResponse. An empty response, a missing field or
     * any exception leads to showPciError, which shows a dialog and sends an error callback.
     */
    private void fetchCardData(final String cardNumber) {
        if (isCardCheckBusy) {
            return;
        }
        isCardCheckBusy = true;

        Runnable checkCardRunnable = new Runnable() {
            @Override
            public void run() {
                FLog.l("ENTER");
                final Activity parentActivity = getActivity();
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress();
                    }
                });

                try {
                    // send token_id and credit_card_no to the service
                    String response = TokenTruncateProtocol.requestTruncate(mTokenId, cardNumber);

                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonVal = new JSONObject(response);

                        // A missing "data" or "apiRefID" is raised as a JSONException, so it takes
                        // the same catch path as malformed JSON and ends in showPciError.
                        String dataString = jsonVal.optString("data");

                        if (TextUtils.isEmpty(dataString)) {
                            throw new JSONException("no data");
                        }

                        String apiRefID = jsonVal.optString("apiRefID");

                        if (TextUtils.isEmpty(apiRefID)) {
                            throw new JSONException("no apiRefID");
                        }

                        sendApiResponse(apiRefID, dataString, cardNumber);

                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                            }
                        });
                    } else {
                        FLog.d("Error: %s", "response == null");
                        showPciError(cardNumber);
                    }
                    // The reset runs on both paths, so a later scan or request does not reuse this
                    // token or pending scan type.
                    isCardCheckBusy = false;
                    mTokenId = null;
                    mPendingScanType = null;

                } catch (Exception e) {
                    FLog.n("Error: %s", e.toString());
                    isCardCheckBusy = false;
                    mTokenId = null;
                    mPendingScanType = null;
                    showPciError(cardNumber);
                }

                FLog.l("EXIT");
            }
        };

        Thread threadCheckCard = new Thread(checkCardRunnable);
        // MIN_PRIORITY keeps the network call from competing with UI work. Progress is shown from
        // inside the thread through runOnUiThread.
        threadCheckCard.setPriority(Thread.MIN_PRIORITY);
        threadCheckCard.start();

        FLog.b("EXIT (MasterCard)");
    }

    /**
     * Requests the MasterCard information and opens MyMasterCardActivity.
     *
     * @param params token_id, message_type_id, message_id, message_version, balance, mvc_status
     */
    private void openMasterCardView(final Map<String, String> params) {
        // Runs for /mvc/token URLs caught in onPageStarted, with params parsed from that URL. The
        // flag makes repeated page starts during one request return at once.
        if (isCardRequestBusy) {
            return;
        }

        isCardRequestBusy = true;
        final Activity parentActivity = getActivity();
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress();
            }
        });

        Runnable openMastercardRunnable = new Runnable() {
            @Override
            public void run() {
                FLog.l("ENTER");

                try {
                    String tokenId = params.get("token_id");
                    String messageTypeId = params.get("message_type_id");
                    String messageId = params.get("message_id");
                    String messageVersion = params.get("message_version");
                    String mvcType = params.get("");
                    String mvcBalance = params.get("balance");
                    String mvcTopupStatus = params.get("mvc_status");
                    // Formats the balance with grouping and two decimals. For example, "1234.5"
                    // becomes "1,234.50", and "0.5" becomes ".50", which the check below turns
                    // into "0.50". A missing balance makes BigDecimal throw, which ends in
                    // showMasterCardError("").
                    BigDecimal numberBalanceBig = new BigDecimal(mvcBalance);
                    String topupDecimalBalance = new DecimalFormat("#,###.00").format(numberBalanceBig);

                    if (topupDecimalBalance.startsWith(".")) {
                        topupDecimalBalance = "0" + topupDecimalBalance;
                    }
                    String balance = topupDecimalBalance + "";

                    MessageProtocol.MessageResult result = MessageProtocol.requestMessage(tokenId, messageTypeId, messageId, messageVersion, mvcType);

                    final TopupDetail card = result.cardData;

                    if (card != null) {
                        boolean isLock = false;

                        // The card is marked locked when either test passes, for example when
                        // mvc_status is "lock". Otherwise any status other than 1 shows the server
                        // message and stops.
                        if (result.messageCode.equals("") || mvcTopupStatus.equals("lock")) {
                            isLock = true;
                        } else if (result.status != 1) {
                            final String message = result.message;
                            FLog.d("response.status!=1 : %s", message);
                            showMasterCardError(message);
                            // showMasterCardError clears isCardRequestBusy, so returning here does
                            // not block later requests.
                            return;
                        }
                        final boolean isCardLock = isLock;

                        parentActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                hideProgress();
                                // The request may finish after the fragment has been detached, so
                                // nothing is started without an attached, running activity.
                                if (!isAdded() || parentActivity == null || parentActivity.isFinishing()) {
                                    return;
                                }

                                // Sends the WebView to the base URL so that the page behind the
                                // card screen is no longer the /mvc/token URL.
                                loadPageUrl(SessionManager.getInstance().getBaseUrl() + "");

                                Intent mastercardIntent = new Intent(parentActivity, MyMasterCardActivity.class);
                                mastercardIntent.putExtra("th.co.zaltefen.mpay.extra_card_number", card.getProductAmount());
                                mastercardIntent.putExtra("th.co.zaltefen.mpay.extra_card_name", card.getSessionId());
                                mastercardIntent.putExtra("th.co.zaltefen.mpay.extra_card_expire", card.getTotalAmount());
                                mastercardIntent.putExtra("", card.getAmount());
                                mastercardIntent.putExtra("th.co.zaltefen.mpay.extra_card_balance", balance);
                                mastercardIntent.putExtra("th.co.zaltefen.mpay.extra_card_is_lock", isCardLock);

                                startActivity(mastercardIntent);

                                isCardRequestBusy = false;
                            }
                        });
                    } else {
                        FLog.d("Error: %s", "response.mvcInfo == null");
                        showMasterCardError("");
                    }

                } catch (Exception e) {
                    FLog.d("Error: %s", e.toString());
                    showMasterCardError("");
                }

                FLog.l("EXIT");
            }
        };

        Thread threadOpenMastercard = new Thread(openMastercardRunnable);
        threadOpenMastercard.setPriority(Thread.MIN_PRIORITY);
        threadOpenMastercard.start();

        FLog.b("EXIT (MasterCard)");
    }

    private String appendUrlParams(String urlString) {
        try {
            URL url = new URL(urlString);

            String query = url.getQuery();

            boolean isVersionParamPass = (urlString.contains("&version=") || urlString
                    .contains("?version="));

            if (!isVersionParamPass) {

                if (query == null || query.trim().length() == 0) {
                    urlString = urlString + "?version=2.0";
                } else {
                    urlString = urlString + "&version=2.0";
                }

                // The query is read again so that the locale step sees the newly added version and
                // joins with "&" rather than "?".
                url = new URL(urlString);
                query = url.getQuery();

            }

            boolean isLocalParamPass = (urlString.contains("&locale=") || urlString
                    .contains("?locale="));

            if (!isLocalParamPass) {
                if (query == null || query.trim().length() == 0) {
                    urlString = urlString + "?locale=" + SessionManager.getInstance().getLanguage();
                } else {
                    urlString = urlString + "&locale=" + SessionManager.getInstance().getLanguage();
                }

            }
            String customerId = SessionManager.getInstance().getSessionCustomerId();
            String mobileNumber = SessionManager.getInstance().getSessionMobileNumber();

            if (customerId != null && customerId.trim().length() > 0) {
                urlString = String.format("", urlString, "customer_id", customerId);
            }

            if (mobileNumber != null && mobileNumber.trim().length() > 0) {
                urlString = String.format("", urlString, "mobile_no", mobileNumber);
            }
        } catch (Exception e) {
            FLog.n("Error: %s", e.toString());
        }

        // On the normal path a query exists by now, so each device parameter is joined with "&".
        // The device model already carries "%20" between maker and model.
        if (urlString.contains("/sign_in") || urlString.contains("/register/set_pin")) {
            String deviceOSName = getOsVersionName();

            urlString += "&os_name=" + deviceOSName;
            urlString += "&os_version=" + Build.VERSION.RELEASE;
            urlString += "&device_model=" + getDeviceModel();
            urlString += "&device_id=" + getAndroidId();
            urlString += "&root_flag=" + getRootFlag();
            urlString += "&app_version=" + getAppVersionName();
            urlString += "&platform=android";
        }

        // The network_type check keeps the value from being appended a second time when a page
        // link already carries it.
        if ((urlString.contains("/sign_out") || urlString.contains("")) && !urlString.contains("network_type")) {
            urlString += "&network_type=" + SessionManager.getInstance().getNetworkType(appContext);
        }

        FLog.l("EXIT (%s)", urlString);
        return urlString;
    }

    /**
     * Sends the session-timeout broadcast. The notification extras are attached only when both
     * notifyType and notifyId are positive, that is, when the screen was opened from a
     * notification.
     */
    private void broadcastSessionTimeout() {
        Intent intent = new Intent("th.co.zaltefen.mpay.action_session_timeout");

        if (notifyType > 0 && notifyId > 0) {
            intent.putExtra("th.co.zaltefen.mpay.extra_notify_type", notifyType);
            intent.putExtra("th.co.zaltefen.mpay.extra_notify_id", notifyId);
            intent.putExtra("th.co.zaltefen.mpay.extra_session", sessionId);
            intent.putExtra("th.co.zaltefen.mpay.extra_service_id", serviceId);
            intent.putExtra("th.co.zaltefen.mpay.extra_third_party_url", thirdPartyUrl);
        }

        appContext.sendBroadcast(intent);

        FLog.j("Broadcasted");
    }

    /**
     * Dispatches results by request code, but only for RESULT_OK. The one non-OK case handled is a
     * cancelled signature, 808, which finishes the host. Every result, whatever its code, is also
     * passed on to cropHelper.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FLog.b("result_ok: %s, requestCode: %d", resultCode == Activity.RESULT_OK, requestCode);

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 65537 is 65536 + 1 and 65538 is 65536 + 2, so results for requests 1 and 2 that
                // arrive with the upper 16 bits set reach the same handlers.
                case 1:
                case 65537:
                    FLog.l("ACTIVITY_REGISTER_TAKE_PHOTO");
                    handleCapturedPhoto(mPhotoPath);
                    break;
                case 2:
                case 65538:
                    FLog.l("ACTIVITY_REGISTER_SELECT_GALLERY");
                    handleGalleryResult(data);
                    break;
                case 1001:
                    FLog.l("REQUEST_CODE_EASYBILLS_NEW_PAYMENT");
                    EasyBillsResponse payment = data.getParcelableExtra(EasyBillsResponse.RESPONSE);
                    FLog.b("resCode: %s, status: %s", payment.getResCode(), payment.getStatus());
                    break;
                case 3:
                    FLog.l("ACTIVITY_PICK_PHONE_NUMBER");
                    handlePhonePicked(data);
                    break;
                case 4:
                    FLog.l("ACTIVITY_SCAN_BARCODE");
                    handleScanResult(resultCode, data);
                    break;
                case 5:
                    FLog.l("ACTIVITY_GET_CONTACT_NUMBER");
                    // The page value saved by getContactMobileNo is read back from contactHelper
                    // and returned together with the picked number.
                    handleContactPicked(data, contactHelper.getPhoneNumber());
                    break;
                case 807:
                    FLog.l("REQUEST_CODE_TAKE_PICTURE_PERSONAL_ID");
                    handlePersonalIdResult(resultCode, data);
                    break;
                case 808:
                    FLog.l("REQUEST_CODE_SIGNATURE");
                    handleSignatureResult(resultCode, data);
                    break;
                default:
                    FLog.l("DEFAULT");
                    break;
            }

        } else {
            // Any result other than OK from the signature screen closes the whole host activity
            // rather than returning to the page.
            if (requestCode == 808) {
                FLog.l("REQUEST_CODE_SIGNATURE");
                if (activity == null) {
                    activity = getActivity();
                }
                activity.finish();
            }
        }

        // The crop helper gets every result so that a gallery pick started by
        // cropHelper.openGallery can finish and reach onImageCrop.
        if (cropHelper != null) {
            cropHelper.onActivityResult(requestCode, resultCode, data);
        }
        FLog.l("ENTER");
    }

    /**
     * The host must implement MessageCallback, otherwise a ClassCastException is thrown.
     * PageSelectListener is optional; without it, tab selection from onPageStarted is skipped.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof MessageCallback)) {
            throw new ClassCastException();
        }
        host = (MessageCallback) activity;

        if (activity instanceof PageSelectListener) {
            tabSelector = (PageSelectListener) activity;
        }

        rabbitHelper = new TopupProgressHelper(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new instance starts with no pending load error.
        errorState = ErrorLoading.NONE;
    }

    /**
     * The order matters. SessionManager is initialised before any session value is read, and
     * setupWebView creates headers, jsBridge and the WebViewClient before loadPageUrl uses them. A
     * load before setup would fail on the null headers map.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FLog.l("ENTER");
        super.onCreateView(inflater, container, savedInstanceState);

        SessionManager.getInstance().init(getActivity());

        Bundle arguments = getArguments();
        boolean displayHomeAsUp = true;
        View rootView = inflater.inflate(R.layout.layout_webview, null);

        // isTrustedPage starts false, so the first load must pass the host list in isMpayDomain.
        isTrustedPage = false;

        webView = (WebView) rootView.findViewById(R.id.webview);

        sslCertChecker = new SslErrorPolicy();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        setupWebView();

        mCustomerId = SessionManager.getInstance().getSessionCustomerId();
        mMobileNumber = SessionManager.getInstance().getSessionMobileNumber();

        FLog.l("customerId: %s, mobileNo: %s", mCustomerId, mMobileNumber);

        if (arguments != null) {
            initialUrl = arguments.getString("th.co.zaltefen.mpay.extra_url");

            FLog.l("mURL: %s", initialUrl);

            displayHomeAsUp = arguments.getBoolean("th.co.zaltefen.mpay.extra_home_as_up", true);

            FLog.l("displayHomeAsUp: %s", displayHomeAsUp);

            notifyType = arguments.getInt("th.co.zaltefen.mpay.extra_notify_type");
            notifyId = arguments.getInt("th.co.zaltefen.mpay.extra_notify_id");
            sessionId = arguments.getString("th.co.zaltefen.mpay.extra_session");
            serviceId = arguments.getString("th.co.zaltefen.mpay.extra_service_id");
            thirdPartyUrl = arguments.getString("th.co.zaltefen.mpay.extra_third_party_url");
        }

        // Depends on the host being an AppCompatActivity with a support action bar;
        // getSupportActionBar casts without checking.
        if (displayHomeAsUp) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        // restore the last loaded page when the activity was recreated during personal ID upload
        if (SessionManager.getInstance().isUploadingPersonalId && !TextUtils.isEmpty(SessionManager.getInstance().currentUrl)) {
            // onDestroy saved this URL while an upload was in progress, so the recreated fragment
            // returns to that page instead of the argument URL.
            initialUrl = SessionManager.getInstance().currentUrl;
            FLog.n("Activity recreated. Webview must load lasted url: %s", initialUrl);
        }

        // Without an argument URL, the start URL gets locale and network_type joined with "&",
        // which assumes the start URL already has a query.
        if (initialUrl == null) {
            loadPageUrl(String.format("%s&locale=%s&network_type=%s", SessionManager.getInstance().getStartUrl(),
                    SessionManager.getInstance().getLanguage(), SessionManager.getInstance().getNetworkType(getActivity())));
        } else {
            loadPageUrl(initialUrl);
        }

        // The crop output of 600 by 380 matches the size used in uploadPersonalIdImage. Cropped
        // images come back through onImageCrop.
        cropHelper = new ImageCropHelper(getActivity());
        cropHelper.setOnImageCropListener(this);

        int crop_width = 600;
        int crop_height = 380;

        cropHelper.setOutput(crop_width, crop_height);

        FLog.l("EXIT");
        return rootView;
    }

    /**
     * Dismisses every tracked dialog so none stays attached to a window that is going away. During
     * a personal ID upload it also saves the current URL for onCreateView to restore;
     * sendUploadResult clears that state afterwards.
     */
    @Override
    public void onDestroy() {
        FLog.l("ENTER");
        hideProgress();

        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }

        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }

        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        if (SessionManager.getInstance().isUploadingPersonalId && webView != null) {
            SessionManager.getInstance().currentUrl = webView.getUrl();
            FLog.n("MPayInstance.getInstance().currentUrl : %s", SessionManager.getInstance().currentUrl);
        }
        super.onDestroy();
        FLog.l("EXIT");
    }

    /**
     * Only the saved file path is used: the crop result at pathSave is watermarked and uploaded,
     * and the bitmap is only logged.
     */
    @Override
    public void onImageCrop(Bitmap fullcroped, String pathSave, final ImageView setView, String img_command) {
        LogBuffer.getInstance().append("get bitmap -> width: " + fullcroped.getWidth() + " height: " + fullcroped.getHeight());

        uploadPersonalIdImage(pathSave);
    }

    @Override
    public void onImageReset(final ImageView setView, String img_command) {
    }

    /**
     * Fragment receives no key events of its own, so this runs only when the host activity calls
     * it. Returning false leaves the back key to the host.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            return handleBack();
        }
        return false;
    }

    /**
     * Request 101 comes from requestCameraPermissions. The scan is retried with the saved
     * bridgeParams only when no entry was denied, and an empty grantResults array also leads to a
     * retry, which checks the permissions again itself.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 101) {
            boolean isImitedGranted = false;
            for (int i : grantResults) {
                if (i == PackageManager.PERMISSION_DENIED) {
                    isImitedGranted = true;
                    break;
                }
            }

            if (!isImitedGranted) {
                jsBridge.getBarcodeScanner(bridgeParams);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A stop-loading confirmation left open would outlive the visible screen, so it is dismissed
     * here.
     */
    @Override
    public void onStop() {
        FLog.l("ENTER");
        super.onStop();
        if (stopLoadingDialog != null && stopLoadingDialog.isShowing()) {
            stopLoadingDialog.dismiss();
        }
        FLog.l("EXIT");
    }

    /**
     * A URL outside the host list is not loaded. DOMAIN_ERROR is recorded and blank.html is shown,
     * which onPageFinished turns into the connection-failed dialog.
     */
    public void loadPageUrl(String url) {
        FLog.j("URL: %s", url);
        if (!isMpayDomain(url)) {
            FLog.n("EXIT (Not mPAY domain)");
            errorState = ErrorLoading.DOMAIN_ERROR;
            loadBlankPage(url);
            return;
        }

        if (webView != null) {
            headers.put("Referer", currentUrl);
            webView.loadUrl(url, headers);
        }
    }

    /**
     * Called from onKeyDown for the back key.
     */
    public boolean handleBack() {
        return handleBackPress(false);
    }

    /**
     * Has three outcomes. A missing URL or a rabbit error page closes the screen. When back is
     * possible, or forceReloadHomePage is set, main-host pages reload and other hosts close the
     * screen. In every other case it returns false. The WebView's own goBack is never called.
     */
    public boolean handleBackPress(boolean forceReloadHomePage) {
        String webViewHost = null;

        if (webView != null) {
            webViewHost = webView.getUrl();
        }

        boolean isErrorLastPage = webViewHost == null
                || webViewHost.contains("rabbit/error?type");

        boolean canGoBack = webView != null && (forceReloadHomePage || webView.canGoBack());

        if (isErrorLastPage) {
            FLog.b("Close WebView");
            jsBridge.closeWebView();
            return true;
        } else if (canGoBack) {
            FLog.l("Web backStep");
            if (isMainHost(webViewHost)) {
                reloadPage();
            } else {
                FLog.l("Not our domain .. then close screen");
                jsBridge.closeWebView();
            }
            return true;
        } else {
            FLog.l("Web can't go back");
            return false;
        }
    }

    /**
     * Not a JavaScript interface: each method is called from handleBridgeMethod with the decoded
     * query map of a "#method" URL. The call runs on whichever thread delivers the WebViewClient
     * callback, so UI work is posted on.
     */
    class JsBridge {

        /**
         * Updates the title only for a non-blank page_title, styled through ActivityUtil, and only
         * while the activity is not finishing.
         */
        void setPageTitle(final Map<String, String> params) {
            final String pageTitle = params.get("page_title");

            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pageTitle != null && pageTitle.trim().length() > 0) {
                            SpannableString newTitle = ActivityUtil.getStyledText(appContext,
                                    ActivityUtil.FontStyle.NORMAL,
                                    pageTitle);
                            getSupportActionBar().setTitle(newTitle);
                        }
                    }
                });
            }
        }

        void shareOnFacebook(Map<String, String> params) {
            FacebookShare.share(getActivity());
        }

        /**
         * Button labels fall back to the ok and cancel strings, and all three texts are
         * URL-decoded. An existing confirm dialog is dismissed first. The button pressed goes back
         * to the page through sendConfirmResult.
         */
        void showConfirmDialog(final Map<String, String> params) {
            FLog.b("ENTER");

            ActivityUtil.runOnUiThread(activity, WebViewFragment.this, new Runnable() {
                @Override
                public void run() {
                    String message = "";
                    String positive = "";
                    String negative = "";

                    if (params.containsKey("message")) {
                        message = params.get("message");
                    }

                    if (params.containsKey("ok_text")) {
                        positive = params.get("ok_text");
                    } else {
                        positive = getString(R.string.ok);
                    }

                    if (params.containsKey("cancel_text")) {
                        negative = params.get("cancel_text");
                    } else {
                        negative = getString(R.string.cancel);
                    }

                    try {

                        // UTF-8 is always available, so the catch only logs. A bad percent
                        // sequence throws IllegalArgumentException, which this catch does not
                        // handle.
                        message = URLDecoder.decode(message, "UTF-8");
                        positive = URLDecoder.decode(positive, "UTF-8");
                        negative = URLDecoder.decode(negative, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        FLog.n("Decode failed");
                    }

                    FLog.b("message: %s, positive: %s, negative: %s", message, positive, negative);

                    // A dialog must not be created on a finishing activity, so the request is
                    // dropped in that case.
                    if (!activity.isFinishing()) {
                        if (confirmDialog != null && confirmDialog.isShowing()) {
                            confirmDialog.dismiss();
                        }

                        confirmDialog = DialogHelper.createDialog(activity, message,
                                positive, negative, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        sendConfirmResult(which);
                                        dialog.dismiss();
                                        confirmDialog = null;
                                    }
                                });
                        confirmDialog.show();
                    }
                }
            });
        }

        void showMessageDialog(final Map<String, String> params) {
            FLog.b("ENTER");

            ActivityUtil.runOnUiThread(activity, WebViewFragment.this, new Runnable() {
                @Override
                public void run() {
                    String message = "";

                    if (params.containsKey("message")) {
                        message = params.get("message");
                    }
                    FLog.b("message: %s", message);

                    try {
                        message = URLDecoder.decode(message, "UTF-8");
                        FLog.b("message decode: %s", message);
                    } catch (UnsupportedEncodingException e) {
                        FLog.n("Decode failed");
                    }

                    if (!activity.isFinishing()) {
                        if (messageDialog != null && messageDialog.isShowing()) {
                            messageDialog.dismiss();
                        }

                        messageDialog = DialogHelper.showSimpleDialog(activity, message);
                        messageDialog
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        dialog.dismiss();
                                        messageDialog = null;
                                    }
                                });
                        messageDialog.show();
                    }
                }
            });
        }

        /**
         * show counts only when the parameter is exactly "true". The message defaults to the
         * progress string, and a page-supplied message replaces it after URL decoding.
         */
        void showProgressDialog(final Map<String, String> params) {
            FLog.b("ENTER");

            ActivityUtil.runOnUiThread(activity, WebViewFragment.this, new Runnable() {
                @Override
                public void run() {
                    boolean show = isTrueParam(params, "show");
                    String message = DialogHelper.getFragmentStringSafe(WebViewFragment.this, R.string.message_progress);

                    if (params.containsKey("message")) {
                        message = params.get("message");
                    }

                    FLog.b("show: %s, message: %s", show, message);

                    if (message != null) {
                        try {
                            message = URLDecoder.decode(message, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            FLog.n("Decode failed");
                        }

                        if (progressDialog != null) {
                            progressDialog.setMessage(message);
                        }
                    }

                    // Does nothing until setupWebView has created progressDialog.
                    if (progressDialog != null) {
                        if (show) {
                            showProgress();
                        } else {
                            hideProgress();
                        }
                    }
                }
            });
        }

        /**
         * Shows the decoded message. On dismiss, the host logs out: WebViewActivity uses logout()
         * and MainActivity uses logout(false). Any other host gets only the dialog.
         */
        void signOut(final Map<String, String> params) {
            FLog.b("ENTER");

            ActivityUtil.runOnUiThread(activity, WebViewFragment.this, new Runnable() {
                @Override
                public void run() {
                    String message = "";

                    if (params.containsKey("message")) {
                        message = params.get("message");
                    }
                    FLog.b("message: %s", message);

                    try {
                        message = URLDecoder.decode(message, "UTF-8");
                        FLog.b("message decode: %s", message);
                    } catch (UnsupportedEncodingException e) {
                        FLog.n("Decode failed");
                    }

                    if (!activity.isFinishing()) {
                        if (messageDialog != null && messageDialog.isShowing()) {
                            messageDialog.dismiss();
                        }

                        messageDialog = DialogHelper.showSimpleDialog(activity, message);
                        messageDialog
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        dialog.dismiss();
                                        messageDialog = null;

                                        if (activity != null) {
                                            if (activity instanceof WebViewActivity) {
                                                ((WebViewActivity) activity).logout();
                                            } else if (activity instanceof MainActivity) {
                                                ((MainActivity) activity).logout(false);
                                            }
                                        }
                                    }
                                });
                        messageDialog.show();
                    }
                }
            });
        }

        void callCamera() {
            // The path must be stored before the camera starts, because the result intent does not
            // carry it and handleCapturedPhoto reads this field.
            mPhotoPath = WebViewUtil.createImagePath();

            FLog.l("path: %s", mPhotoPath);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // A file:// address may not leave the app (targetSdk 24+): the camera writes through the file provider.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".fileprovider", new File(mPhotoPath)));
            // The camera app needs write access to the content URI, otherwise it cannot save the
            // photo to mPhotoPath.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, 1);
        }

        /**
         * Clears the progress dialog first so that it does not cover the payment screen. The
         * result returns as request 1001, where only the response code and status are logged.
         */
        void handleCashIn(Map<String, String> params) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The bill-payment SDK pays the cash-in; its screen checks the values and answers 1001.
            EasyBillsSDK bill = new EasyBillsSDK();
            bill.accessKey = params.get("accessKey");
            bill.billerID = params.get("billerID");
            bill.transactionID = params.get("transactionID");
            bill.description = params.get("description");
            try {
                // A missing or non-numeric amount is logged and bill.amount keeps its default
                // value.
                bill.amount = Double.parseDouble(params.get("amount"));
            } catch (NullPointerException | NumberFormatException e) {
                FLog.n("Error: %s", e.toString());
            }
            Intent intent = new Intent(getActivity(), EasyBillsPaymentActivity.class);
            intent.putExtra(EasyBillsSDK.PARAMS, bill);
            startActivityForResult(intent, 1001);
        }

        /**
         * The chosen image returns as request 2 and goes through handleGalleryResult to the
         * personal ID upload.
         */
        void callGallery() {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, 2);
        }

        /**
         * Compares the installed versionName with the "android" value using
         * DialogHelper.isVersionNewer. When an upgrade is required, it shows the decoded message
         * in a dialog that finishes the activity when dismissed. Any failure is only logged.
         */
        void checkLatestVersion(Map<String, String> params) {
            String android = null;
            String message = "";

            if (params.containsKey("android")) {
                android = params.get("android");
            }

            if (params.containsKey("message")) {
                message = params.get("message");
            }


            FLog.l("Compare version");
            try {
                String versionName = appContext.getPackageManager().getPackageInfo(
                        appContext.getPackageName(), 0).versionName;
                boolean isOld = DialogHelper.isVersionNewer(appContext, android, versionName);


                if (!activity.isFinishing() && isOld) {
                    if (message != null) {
                        message = URLDecoder.decode(message, "UTF-8");
                    } else {
                        message = "";
                    }

                    Dialog requireUpgradeDialog = DialogHelper.showFinishOnDismissDialog(activity, message);
                    requireUpgradeDialog.show();
                    return;
                }
            } catch (Exception e) {
                FLog.n("Error: %s", e.toString());
            }

            FLog.b("Latest version: %s", android);
        }

        /**
         * Closing means delivering the main-menu URL to the host; the WebView is not torn down
         * here.
         */
        void closeWebView() {
            host.deliver(SessionManager.getInstance().getBaseUrl() + "/main_menu");
        }

        /**
         * Runs on a worker thread with a progress dialog that the caller has shown. It reads the
         * card ID and UID. If either is missing, it shows error type 2. On a GRAY handset, a UID
         * that differs from the stored one is saved and shows error type 4. Otherwise it asks
         * RabbitApiClient whether the card is registered.
         */
        void checkQualeNor(HandsetCategory category, final ProgressMessageDialog progress,
                             RabbitSimManager manager) {
            String id = null;
            String uid = null;

            if (manager != null) {
                try {
                    id = manager.waitForCardId(mCustomerId, mMobileNumber, new RabbitStateListener(WebViewFragment.this, progress));
                    uid = manager.readUid();
                    FLog.b("Rabbit ID: %s", id);
                } catch (QualeNorException e) {
                    FLog.n("Error: %s", e.toString());
                }
            }

            // A blank value counts as missing, so a QualeNorException and an empty read both end
            // in error type 2.
            if (id == null || id.trim().length() == 0 || uid == null || uid.trim().length() == 0) {
                toggleDialog(progress, false);
                showRabbitError(2);
                return;
            }

            // Example: the stored UID is "A" and the card reads "B". "B" is saved and error 4 is
            // shown; the next call with "B" matches and goes on to the registration check.
            if (category == HandsetCategory.GRAY) {
                FLog.b("GRAY");
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(appContext);
                String prefUid = prefs
                        .getString("com.qualenor.pref_gray_uid", "");
                if (!uid.equals(prefUid)) {
                    prefs.edit().putString("com.qualenor.pref_gray_uid", uid)
                            .apply();
                    FLog.b("EXIT (gray) UID: %s", uid);
                    toggleDialog(progress, false);
                    showRabbitError(4);
                    return;
                }
            }

            try {
                FLog.b("Check Is Rabbit..");

                // A network call, so it must stay off the UI thread. ServerException is caught
                // below, and other exceptions from it propagate.
                boolean result = RabbitApiClient.getInstance(
                        activity).isRegistered(true, SessionManager.getInstance().getRabbitApiUrl(), mCustomerId, mMobileNumber, id);

                FLog.b("Result: %s", result);

                final boolean registered = result;

                // A registered card opens RabbitMainActivity and releases the host with
                // deliver(null); an unregistered card loads the /rabbit terms page in this
                // WebView.
                ActivityUtil.runOnUiThread(activity, WebViewFragment.this,
                        new Runnable() {
                            @Override
                            public void run() {
                                FLog.b("ENTER");

                                if (registered) {
                                    FLog.b("Rabbit Main");
                                    Intent intent = new Intent(
                                            getActivity(),
                                            RabbitMainActivity.class);
                                    intent.putExtra(
                                            "com.qualenor.extra_customer_id",
                                            mCustomerId);
                                    intent.putExtra(
                                            "com.qualenor.extra_mobile_no",
                                            mMobileNumber);
                                    startActivity(intent);
                                    host.deliver(null);
                                } else {
                                    FLog.b("Terms & Conditions");
                                    loadPageUrl(SessionManager.getInstance()
                                            .getBaseUrl()
                                            + "/rabbit");
                                }

                                FLog.b("EXIT");
                            }
                        });

                // Posted through toggleDialog, so the dismiss happens on the UI thread even though
                // this method runs on the worker.
                toggleDialog(progress, false);
            } catch (ServerException e) {
                final ServerException ex = e;

                ActivityUtil.runOnUiThread(activity, WebViewFragment.this,
                        new Runnable() {
                            @Override
                            public void run() {
                                toggleDialog(progress, false);

                                // The server message is shown, and closing the dialog releases the
                                // host.
                                Dialog dialog = DialogHelper.showSimpleDialog(activity, ex.getMessage());
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        host.deliver(null);
                                    }
                                });
                                dialog.show();
                            }
                        });
            }

        }

        /**
         * Needs both nonce and cipher_text, otherwise it does nothing. The encrypted text goes
         * back to the page through sendEncryptedData. If encryption throws, the user is signed out
         * with the same params, so a message param would appear in that dialog.
         */
        void encryptData(Map<String, String> params) {
            String nonce = params.get("nonce");
            String message = params.get("cipher_text");

            if (nonce == null || message == null) {
                return;
            }

            try {
                String newMessage = CryptoHelper.encrypt(activity, message, nonce);
                FLog.b("encryptData message:", newMessage);
                sendEncryptedData(newMessage);
            } catch (Exception exception) {
                FLog.b("encryptData error:", exception.getLocalizedMessage());
                jsBridge.signOut(params);
            }
        }

        /**
         * If the package lookup fails, versionName stays null and sendAppVersion sends nothing.
         */
        void getApplicationVersion() {
            FLog.b("ENTER");
            String versionName = null;

            try {
                versionName = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                FLog.n("Error: %s", e.toString());
            }

            sendAppVersion(versionName);
            FLog.b("EXIT");
        }

        /**
         * Records the scan type, pending type and token on a new thread, then starts the scanner
         * as request 4 when both camera and storage permissions are held. Otherwise it requests
         * them, and onRequestPermissionsResult calls this again with the saved params.
         */
        void getBarcodeScanner(final Map<String, String> params) {
            new Thread() {
                @Override
                public void run() {

                    FLog.b("ENTER");

                    mScanType = params.get("type");
                    mPendingScanType = params.get("");
                    mTokenId = params.get("token_id");

                    if (hasCameraPermission() && hasStoragePermission()) {
                        PackageManager pm = appContext.getPackageManager();
                        pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);

                        Intent intent = new Intent(activity, ZBarScannerActivity.class);
                        startActivityForResult(intent, 4);
                    } else {
                        requestCameraPermissions();
                    }

                    FLog.b("EXIT");
                }

            }.start();

        }

        /**
         * The page value is kept in contactHelper and returned with the chosen number when result
         * 5 arrives.
         */
        void getContactMobileNo(Map<String, String> params) {
            String phoneNumber = "";
            if (params.containsKey("page")) {
                phoneNumber = params.get("page");
            }
            contactHelper.setPhoneNumber(phoneNumber);
            contactHelper.pickContact(5);
        }

        /**
         * Turns off home-as-up while KYC runs. It copies each non-null page value into KycSdk,
         * sets fixed options and starts KYC. The callback forwards only resultCode, together with
         * the identifiers captured here, through sendKycResult.
         */
        void getEkyc(Map<String, String> params) {
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            KycSdk kycSdk = new KycSdk();

            final String from = params.get("from");
            final String mobileNumber = params.get("mobile_no");
            final String customerId = params.get("customer_id");
            String tokenAccess = params.get("token_access");
            final String token = params.get("token");
            final String transactionId = params.get("transaction_id");
            final String channel = params.get("channel");
            final String idCard = params.get("id_card");
            final String firstName = params.get("first_name");
            final String lastName = params.get("last_name");
            final String birthDate = params.get("birth_date");
            final String email = params.get("email");
            final String redirectUrl = params.get("redirect_url");
            String TokenAccessPassParam = tokenAccess;
            final String NType = params.get("n_type");

            if (token != null) {
                kycSdk.setToken(token);
            }
            if (channel != null) {
                kycSdk.setChannel(channel);
            }
            if (idCard != null) {
                kycSdk.setIdCard(idCard);
            }
            if (firstName != null) {
                kycSdk.setFirstName(firstName);
            }
            if (lastName != null) {
                kycSdk.setLastName(lastName);
            }
            if (birthDate != null) {
                kycSdk.setBirthDate(birthDate);
            }
            if (email != null) {
                kycSdk.setEmail(email);
            }
            if (redirectUrl != null) {
                kycSdk.setRedirectUrl(redirectUrl);
            }
            if (transactionId != null) {
                kycSdk.setTransactionId(transactionId);
            }
            if (mobileNumber != null) {
                kycSdk.setMobileNo(mobileNumber);
            }
            if (NType != null) {
                kycSdk.setNType(NType);
            }

            kycSdk.setRequireOcrTextFail("");
            kycSdk.setRequireClassifyFail("");
            kycSdk.setRequireDopaFail("");

            kycSdk.setIntOptionC(3);
            kycSdk.setIntOptionA(2);
            kycSdk.setIntOptionB(3);

            kycSdk.setTimeoutSeconds(60);

            kycSdk.setIntOptionE(6);
            kycSdk.setNumericOption(5);

            kycSdk.setIntOptionD(5);

            String test = "serverProduction".toLowerCase();
            if (test.contains("production")) {
                kycSdk.setEnabledFlag(true);
                kycSdk.setServerUrl("PRODUCTION");
            } else {
                kycSdk.setEnabledFlag(true);
                kycSdk.setServerUrl("");
            }

            FLog.b("");

            kycSdk.startKyc(activity,
                    new KycResultCallback() {
                        @Override
                        public void onResult(Boolean resultSuccess,
                                             String resultCode,
                                             String resultMsg,
                                             String referenceNumber,
                                             String nType) {
                            sendKycResult(from, mobileNumber, customerId,
                                    transactionId, TokenAccessPassParam, resultCode,
                                    token);
                        }
                    });
        }

        /**
         * Needs both credit_card_no and token_id, otherwise it returns without a reply. The log
         * keeps only the last four digits, so "4111111111111111" is logged as "****1111".
         * mScanType is cleared so that sendApiResponse reports an empty type.
         */
        void getPciCreditCard(Map<String, String> params) {
            String cardNumber = "";
            String tokenID = "";

            if (params.containsKey("credit_card_no")) {
                cardNumber = params.get("credit_card_no");
            }

            if (TextUtils.isEmpty(cardNumber)) {
                return;
            }
            FLog.j("checkConfig", "credit_card_no: %s", cardNumber.length() > 4
                    ? "****" + cardNumber.substring(cardNumber.length() - 4) : "****");

            if (params.containsKey("token_id")) {
                tokenID = params.get("token_id");
            }

            if (TextUtils.isEmpty(tokenID)) {
                return;
            }
            FLog.j("checkConfig", "token_id: %s", "****");
            mTokenId = tokenID;
            mScanType = null;
            fetchCardData(cardNumber);

        }

        /**
         * Stores personal_id, from, customer_id and mobile_no in SessionManager and in this
         * fragment, then marks an upload as in progress so that onDestroy and onCreateView can
         * restore the page. "take" opens the ID camera as request 807 through the activity, and
         * "gallery" opens the crop helper's gallery.
         */
        void getPersonalId(Map<String, String> params) {
            String type = null;
            if (params.containsKey("type")) {
                type = params.get("type");
            }

            SessionManager.getInstance().personalId = params.containsKey("personal_id") ? params.get("personal_id") : "";
            SessionManager.getInstance().from = params.containsKey("from") ? params.get("from") : null;
            String customerId = "";
            if (params.containsKey("customer_id")) {
                customerId = params.get("customer_id");
            }
            FLog.j("customerId: %s", customerId);
            SessionManager.getInstance().setSessionCustomerId(customerId);
            mCustomerId = customerId;
            String mobileNumber = "";
            if (params.containsKey("mobile_no")) {
                mobileNumber = params.get("mobile_no");
            }
            FLog.j("mobileNumber: %s", mobileNumber);
            SessionManager.getInstance().setSessionMobileNumber(mobileNumber);
            mMobileNumber = mobileNumber;

            FLog.b("type: %s", type);
            FLog.b("personal_id: %s", SessionManager.getInstance().personalId);
            FLog.b("from: %s", SessionManager.getInstance().from);
            LogBuffer.getInstance().append("type: " + type);
            LogBuffer.getInstance().append("MPayInstance.getInstance().personalId: "
                    + SessionManager.getInstance().personalId);
            LogBuffer.getInstance().append("MPayInstance.getInstance().from: " + SessionManager.getInstance().from);

            // Set before either screen opens, so a recreated fragment during the camera or gallery
            // step reloads the saved URL.
            SessionManager.getInstance().isUploadingPersonalId = true;
            if (type.equalsIgnoreCase("take")) {
                Intent intent = new Intent(activity, CameraPersonalIDActivity.class);
                activity.startActivityForResult(intent, 807);
            } else if (type.equalsIgnoreCase("gallery")) {
                cropHelper.openGallery();
            }
        }

        void getPlatform() {
            String callbackHandler = bytesToString(new byte[]{});

            webView.loadUrl(String.format("", callbackHandler, Integer.valueOf(1)));
        }

        /**
         * Reads the token saved under the push-token preference key. With no token stored, the
         * page gets no reply.
         */
        void getPushToken() {
            String token = prefs.getString(
                    "th.co.zaltefen.mpay.pref_push_token", null);

            FLog.b("token: %s", token);

            if (token != null) {
                String callbackHandler = bytesToString(new byte[]{});

                webView.loadUrl(String.format("", callbackHandler, token));
            }
        }

        /**
         * Reads the same preference as getPushToken; only the reply sent to the page differs.
         */
        void getPushTokenForRegister() {
            String token = prefs.getString(
                    "th.co.zaltefen.mpay.pref_push_token", null);

            FLog.b("token: %s", token);

            if (token != null) {
                String callbackHandler = bytesToString(new byte[]{});

                webView.loadUrl(String.format("", callbackHandler, token));
            }
        }

        /**
         * Runs on a new thread. It needs a non-blank SE service version and an available SE
         * service, then reads the card ID with this fragment as the state listener. Spaces are
         * removed, so "1234 5678" becomes "12345678". A null ID sends no reply.
         */
        void getRabbitId() {
            new Thread() {
                @Override
                public void run() {
                    String manufacturer = DeviceUtil.getSeServiceVersion(appContext);
                    boolean isEnabled = DeviceUtil.isSeServiceAvailable();
                    String cardId = null;
                    String msg = isEnabled ? "Found" : "";

                    FLog.b("", manufacturer, msg);

                    if (manufacturer != null &&
                            manufacturer.trim().length() > 0 &&
                            isEnabled) {
                        RabbitSimManager manager = RabbitSimManager.getInstance(appContext);
                        if (manager != null) {
                            FLog.b("getCardId..");

                            try {
                                cardId = manager.waitForCardId(
                                        mCustomerId,
                                        mMobileNumber,
                                        WebViewFragment.this);
                                cardId = cardId.replace(" ", "");
                            } catch (QualeNorException e) {
                                FLog.n("Error: %s", e.toString());
                            }
                        }
                    }
                    FLog.b("cardId: %s", cardId);

                    sendCardId(cardId);
                }

            }.start();
        }

        void getSignature(Map<String, String> params) {
            // Stored for the signature result. Customer and mobile values are saved as in
            // getPersonalId before SignatureActivity starts as request 808 through the activity.
            signatureFrom = params.containsKey("from") ? params.get("from") : "";

            FLog.j("from: %s", signatureFrom);

            String customerId = "";
            if (params.containsKey("customer_id")) {
                customerId = params.get("customer_id");
            }
            FLog.j("customerId: %s", customerId);
            SessionManager.getInstance().setSessionCustomerId(customerId);
            mCustomerId = customerId;

            String mobileNumber = "";
            if (params.containsKey("mobile_no")) {
                mobileNumber = params.get("mobile_no");
            }
            FLog.j("mobileNumber: %s", mobileNumber);
            SessionManager.getInstance().setSessionMobileNumber(mobileNumber);
            mMobileNumber = mobileNumber;

            Intent intent = new Intent(activity, SignatureActivity.class);
            activity.startActivityForResult(intent, 808);
        }

        boolean hasNfc() {
            return DeviceUtil.hasNfc(activity);
        }

        void openApp(Map<String, String> params) {
            FLog.b("ENTER");
            final String key = "app_id";
            final String appId = params.get(key);
            WebViewUtil.openApp(appContext, appId);
        }

        /**
         * The url param is URL-decoded, and the external browser opens only for a non-empty
         * result.
         */
        void openBrowser(Map<String, String> params) {
            FLog.b("ENTER");
            String url = params.get("url");

            try {
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                FLog.n("Error: %s", e.toString());
            }

            FLog.b("URL: %s", url);

            if (!TextUtils.isEmpty(url)) {
                WebViewUtil.openBrowser(appContext, url);
            }
        }

        /**
         * Builds a non-cancelable progress dialog, shows it with toggleDialog and passes it to
         * SetupThread, so the worker can hide it when finished.
         */
        void openRabbitMain() {
            String message = DialogHelper.getFragmentStringSafe(WebViewFragment.this, R.string.message_progress);
            final ProgressMessageDialog progress = new ProgressMessageDialog(activity);
            progress.setCancelable(false);
            progress.setIndeterminate(true);
            progress.setMessage(message);

            toggleDialog(progress, true);

            SetupThread thread = new SetupThread(WebViewFragment.this, this, progress);
            thread.start();
        }

        /**
         * Joins the base URL with the decoded relative redirect; for example,
         * "%2Fpromotion%2Flist" becomes base + "/promotion/list". It checks that the result parses
         * as a URL, then opens it in a new WebViewActivity as its extra_url. Any exception,
         * including a missing url param, stops the open.
         */
        void openWebView(Map<String, String> params) {
            FLog.b("ENTER");
            String redirect = params.get("url");

            Activity parentActivity = WebViewFragment.this.getActivity();

            if (parentActivity != null && !parentActivity.isFinishing()) {
                boolean isUrlSafe = true;
                String url = null;

                try {
                    url = SessionManager.getInstance().getBaseUrl() + URLDecoder.decode(redirect,
                            "UTF-8");

                    FLog.b("redirectUrl: %s", url);

                    new URL(url).getPath();
                } catch (Exception e) {
                    isUrlSafe = false;
                }


                if (isUrlSafe) {
                    FLog.b("Open URL in a new WebView");
                    hideProgress();
                    Intent intent = new Intent(parentActivity, WebViewActivity.class);
                    intent.putExtra("th.co.zaltefen.mpay.extra_url", url);
                    parentActivity.startActivity(intent);
                } else {
                    FLog.b("URL is malformed");
                }
            }

            FLog.b("EXIT");
        }

        /**
         * Needs a non-empty image_url relative to the base URL. A low-priority thread downloads it
         * without a size limit and saves it as a JPEG in the public Pictures folder, named after
         * the current time in yyyy-MM-dd HH:mm:ss form.
         */
        void saveImage(final Map<String, String> params) {
            String image_url = "";
            if (params.containsKey("image_url")) {
                image_url = params.get("image_url");
            }

            if (TextUtils.isEmpty(image_url)) {
                return;
            }

            try {
                image_url = URLDecoder.decode(image_url,
                        "UTF-8");
            } catch (UnsupportedEncodingException e) {
                FLog.n("Error: %s", e.toString());
            }

            String url = SessionManager.getInstance().getBaseUrl() + image_url;

            FLog.b("Save image from url: %s", url);

            final String imageUrl = url;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        File directory = Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                        FLog.b("directory: %s", directory);

                        String filename = String.format("%s.jpg",
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                                        .format(new Date(System.currentTimeMillis())));

                        FLog.b("filename: %s", filename);

                        Bitmap bm = HttpClientHelper.loadBitmap(
                                imageUrl,
                                Integer.MAX_VALUE,
                                Integer.MAX_VALUE);

                        BitmapUtils.saveBitmap(
                                appContext,
                                bm,
                                Bitmap.CompressFormat.JPEG,
                                directory.getPath(),
                                filename);

                        FLog.b("saved");
                    } catch (ProtocolException e) {
                        FLog.n("Error: %s", e.toString());
                    }
                }
            };

            Thread thread = new Thread(runnable);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }

        /**
         * Opens a picker starting at today, and the chosen day goes back through sendDate as
         * dd/MM/yyyy.
         */
        void setBirthDate() {
            showDatePicker();
        }

        /**
         * Each millisecond string that is missing or not numeric becomes 0; for example, "abc"
         * gives 0. showDatePickerWithRange treats 0 as "now" for the start date and as "no limit"
         * for the minimum and maximum.
         */
        void setDate(Map<String, String> params) {
            String datePickerField = params.get("field");
            String dateCallingClass = params.get("class");

            String dateInitMillisString = params.get("initDateMs");
            String dateMinMillisString = params.get("minDateMs");
            String dateMaxMillisString = params.get("maxDateMs");

            String datePickerFormat = params.get("format");

            long dateInitMillis = 0;
            long dateMinMillis = 0;
            long dateMaxMillis = 0;

            if (dateInitMillisString != null) {
                try {
                    dateInitMillis = Long.parseLong(dateInitMillisString);
                } catch (NumberFormatException e) {
                    dateInitMillis = 0;
                }
            }

            if (dateMinMillisString != null) {
                try {
                    dateMinMillis = Long.parseLong(dateMinMillisString);
                } catch (NumberFormatException e) {
                    dateMinMillis = 0;
                }
            }

            if (dateMaxMillisString != null) {
                try {
                    dateMaxMillis = Long.parseLong(dateMaxMillisString);
                } catch (NumberFormatException e) {
                    dateMaxMillis = 0;
                }
            }

            showDatePickerWithRange(dateInitMillis, dateMinMillis, dateMaxMillis,
                    datePickerField, dateCallingClass, datePickerFormat);
        }
    }

    /**
     * Returns the path of the watermarked image made by ImageWatermark; that path, not the input
     * path, is encoded and later deleted.
     */
    private String applyWatermark(String image_path, int outWidth, int outHeight, Bitmap watermarkRes) {
        return ImageWatermark.addWatermark(getActivity(), image_path, watermarkRes);
    }

    /**
     * Ignores empty data. Otherwise it builds the reply on the UI thread in one of two forms,
     * depending on whether a scan type was requested, and clears mPendingScanType.
     */
    private void sendBarcodeResult(String data) {
        FLog.b("barcode: %s%s", data, TextUtils.isEmpty(mScanType) ? "" : String.format("", mScanType));

        if (TextUtils.isEmpty(data)) {
            return;
        }

        String barcode = data;

        ActivityUtil.runOnUiThread(activity, WebViewFragment.this, new Runnable() {
            @Override
            public void run() {
                String callbackHandler = bytesToString(new byte[]{});
                String url;

                if (TextUtils.isEmpty(mScanType)) {
                    url = String.format("", callbackHandler, barcode);
                } else {
                    url = String.format("", callbackHandler, mScanType, barcode);
                }

                mPendingScanType = null;

                FLog.b("checkConfig", "currentUrl: %s", webView.getUrl());
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Called on success from fetchCardData, and with "error" and empty data from the error paths.
     * A null mScanType is replaced by an empty value before formatting, and mPendingScanType is
     * cleared.
     */
    private void sendApiResponse(final String apiRefId, final String dataString, final String dataType) {
        FLog.b("checkConfig", "apiRefID: %s", apiRefId);
        FLog.b("checkConfig", "dataString: %s", dataString);

        ActivityUtil.runOnUiThread(activity, WebViewFragment.this, new Runnable() {
            @Override
            public void run() {
                String callbackHandler = bytesToString(new byte[]{});
                String url;

                if (TextUtils.isEmpty(mScanType)) {
                    mScanType = "";
                }

                url = String.format("", callbackHandler, mScanType, apiRefId, dataString);

                mPendingScanType = null;

                FLog.b("checkConfig", "currentUrl: %s", webView.getUrl());
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Upper-cases the first letter after the start or after whitespace and keeps other characters.
     * "maker x one" becomes "Maker X One". A leading non-letter does not use up the capital, so
     * "1abc" becomes "1Abc".
     */
    private static String capitalizeWords(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }

        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";

        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }

        return phrase;
    }

    public String bytesToString(byte[] array) {
        // A null or empty array returns null. Otherwise the bytes are decoded as UTF-8 and logged
        // along with their values.
        if (array == null || array.length == 0) {
            return null;
        }

        String str = new String(array, Charset.forName("UTF-8"));

        FLog.j("checkConfig", "bytes = " + Arrays.toString(array));
        FLog.j("checkConfig", "string = " + str);
        FLog.j("checkConfig", "- - - - - - -");

        return str;
    }

    public void reloadPage() {
        ActivityUtil.runOnUiThread(activity, WebViewFragment.this, new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    String url = bytesToString(new byte[]{});
                    webView.loadUrl(url);
                }
            }
        });
    }

    /**
     * Can be called from any thread because the work is posted to the UI thread. The isShowing
     * checks make a repeated show or dismiss do nothing.
     */
    final void toggleDialog(final ProgressMessageDialog dialog,
                            final boolean show) {
        ActivityUtil.runOnUiThread(activity, WebViewFragment.this, new Runnable() {
            @Override
            public void run() {
                if (show && !dialog.isShowing()) {
                    dialog.show();
                } else if (!show && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Must run after webView has been found. It fills activity and appContext, builds the progress
     * dialog once, creates headers and jsBridge, and installs the WebViewClient that drives every
     * navigation rule in this class, before setting zoom and WebSettings.
     */
    private void setupWebView() {
        activity = getActivity();
        appContext = activity.getApplicationContext();

        contentResolver = activity.getContentResolver();
        contactHelper = new ContactPicker(activity);
        currentUrl = "";

        if (progressDialog == null) {
            progressDialog = new ProgressMessageDialog(activity);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode,
                                             KeyEvent event) {
                            // Back while loading asks whether to stop. A positive answer hides the
                            // progress and releases the host with deliver(null). Returning true
                            // keeps the dialog from handling back itself.
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                                FLog.b("ENTER");

                                try {
                                    stopLoadingDialog = DialogHelper
                                            .showDialogByResId(
                                                    getActivity(),
                                                    R.string.message_confirm_stop_loading,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            dialog.dismiss();
                                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                                if (progressDialog != null &&
                                                                        progressDialog
                                                                                .isShowing()) {
                                                                    progressDialog
                                                                            .dismiss();
                                                                }
                                                                host.deliver(null);
                                                            }
                                                        }
                                                    });
                                    stopLoadingDialog.show();
                                } catch (Exception e2) {
                                    FLog.n("Error: %s", e2.toString());
                                }
                                return true;

                            }
                            return false;
                        }
                    });

            FLog.l("mProgressDialog: %s", progressDialog);
        }

        // Created here so that loadPageUrl and shouldOverrideUrlLoading can use them as soon as
        // the first load is requested.
        headers = new HashMap<>();
        jsBridge = new JsBridge();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                FLog.l("onLoadResource: ENTER (%s)", url);
                // Every resource URL goes through handleBridgeMethod, which ignores anything that
                // is not a "#method" URL on a listed host.
                handleBridgeMethod(url);
                super.onLoadResource(view, url);
            }

            // Checks run in order, and each early return skips the rest. Local files hide
            // progress, and blank.html shows the dialog for errorState. Then come the timeout and
            // domain checks, saving currentUrl and customer data, main-menu and parent-URL
            // delivery, cash-in and tab-page exits, and finally the window.close override.
            @Override
            public void onPageFinished(WebView view, String url) {
                FLog.l("onPageFinished: ENTER (%s)", url);

                if (url == null || TextUtils.isEmpty(url)) {
                    return;
                }

                // The WebView is made visible on the first finished page.
                if (webView != null && webView.getVisibility() != View.VISIBLE) {
                    webView.setVisibility(View.VISIBLE);
                }

                if (url.startsWith("file:")) {
                    hideProgress();

                    if (url.contains("blank.html")) {
                        FLog.b("onPageFinished: EXIT (%s)", errorState);

                        // Connection and domain errors show the same connection-failed dialog, and
                        // pressing its button releases the host.
                        if (errorState == ErrorLoading.CONNECTION_FAILED || errorState == ErrorLoading.DOMAIN_ERROR) {
                            if (errorDialog != null && errorDialog.isShowing()) {
                                errorDialog.dismiss();
                            }

                            Activity parentActivity = getActivity();

                            if (!isAdded() || parentActivity == null || parentActivity.isFinishing()) {
                                return;
                            }

                            String message = "";

                            // If the string lookup throws, the dialog still appears with an empty
                            // message.
                            try {
                                message = getString(R.string.connection_failed);
                            } catch (Throwable e) {
                            }

                            errorDialog = DialogHelper.showMessageDialog(parentActivity, message, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    host.deliver(null);
                                }
                            });

                            errorDialog.show();
                        } else if (errorState == ErrorLoading.SESSION_TIMEOUT) {
                            // When opened from a notification, the timeout releases the host and
                            // broadcasts the notification extras at once, without a dialog.
                            boolean isNotificationCalling = notifyType > 0 && notifyId > 0;

                            if (isNotificationCalling) {
                                if (host != null) {
                                    host.deliver(null);
                                }
                                broadcastSessionTimeout();
                                return;
                            }

                            if (errorDialog != null && errorDialog.isShowing()) {
                                errorDialog.dismiss();
                            }

                            Activity parentActivity = getActivity();

                            if (!isAdded() || parentActivity == null || parentActivity.isFinishing()) {
                                return;
                            }

                            // The message comes from the error param of a /sign_out URL captured
                            // in onPageStarted, or the session_timeout string when there is none.
                            // It is cleared after the button press so that it is not shown again.
                            String message = SessionManager.getInstance().errorMessage;

                            if (TextUtils.isEmpty(message)) {
                                message = getString(R.string.session_timeout);
                            }

                            errorDialog = DialogHelper.showMessageDialog(getActivity(), message, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    host.deliver(null);
                                    broadcastSessionTimeout();

                                    SessionManager.getInstance().errorMessage = null;
                                }
                            });

                            errorDialog.show();
                        }
                        return;
                    }
                }

                // The finished URL is checked the same way as the started one. A hit replaces the
                // page with blank.html, which the branch above turns into the timeout handling.
                if (isSessionTimeout(url)) {
                    FLog.j("onPageFinished: EXIT (session timeout)");
                    errorState = ErrorLoading.SESSION_TIMEOUT;
                    loadBlankPage(null);
                    return;
                }

                if (!isMpayDomain(url)) {
                    FLog.j("onPageFinished: EXIT (Not mPAY domain)");
                    errorState = ErrorLoading.DOMAIN_ERROR;
                    loadBlankPage(url);
                    return;
                }

                // Set only for pages on listed hosts, since it becomes the Referer of later loads.
                currentUrl = url;

                URL urlObject;
                String urlPath = null;

                try {
                    urlObject = new URL(url);
                    urlPath = urlObject.getPath();

                } catch (MalformedURLException e) {
                    urlPath = null;
                }

                /**
                 * store customer_id & mobile_no in the session
                 * after login or register success
                 */
                if (url.contains("customer_id=") && url.contains("mobile_no=") && (url.contains("cimbt=") || url.contains("anonymous="))) {
                    // saveCustomerInfo also applies the locale param of the URL.
                    FLog.j("onPageFinished: Customer info received");
                    saveCustomerInfo(url);
                }

                if (url.contains("register/passport") ||
                        url.contains("register/foreigner") ||
                        url.contains("register/personal_id")) {
                    FLog.j("Update Locale on select register th/en-US");
                    saveCustomerInfo(url);
                }

                // The anonymous preference is updated on any page that carries the flag, even
                // without customer data.
                if (url.contains("anonymous=")) {
                    boolean anonymous = "true".equalsIgnoreCase(getQueryParam(url, "anonymous"));
                    FLog.j("onPageFinished: Update anonymous: %s", anonymous);
                    prefs.edit().putBoolean("th.co.zaltefen.mpay.pref_is_anonymous", anonymous).apply();
                }

                /**
                 * Close the WebView on the main menu page
                 */
                if (urlPath != null && urlPath.endsWith("/main_menu")) {
                    // Delivery requires an attached fragment and a running activity, since the
                    // host may close the screen.
                    FLog.j("onPageFinished: Close WebView (main menu)");

                    if (isAdded() && activity != null && !activity.isFinishing()) {
                        host.deliver(url);
                    }
                }

                /**
                 * Close the WebView when the parent URL is reached
                 */
                if (isParentUrl(url) && (messageDialog == null || messageDialog.isShowing())) {
                    FLog.j("onPageFinished: Close WebView (parent URL)");

                    if (isAdded() && activity != null && !activity.isFinishing()) {
                        host.deliver(url);
                    }
                    // Returning here also skips the window.close override for this page.
                    return;
                }

                /**
                 * EasyBills cash-in page
                 */
                if (urlPath != null && urlPath.endsWith("/mcash/cash_in")) {
                    // The cash-in page keeps its progress state and gets no override, since
                    // shouldOverrideUrlLoading already gave it to the payment SDK.
                    FLog.b("onPageFinished: EXIT (EasyBills)");
                    return;
                } else if (!isMainHost(url)) {
                    hideProgress();
                }

                // The tab pages started progress in onPageStarted, so it is hidden here; pages on
                // the main host otherwise keep the dialog beyond this method.
                if (urlPath != null && (urlPath.endsWith("/mycode") || urlPath.endsWith("/mycode/shop") || urlPath.endsWith("/qrcode"))) {
                    hideProgress();
                    return;
                }

                final String currentHost = SessionManager.getInstance().getBaseUrl();
                final String backToMainMenu = currentHost + "/main_menu";
                // Replaces window.close so that a page closing itself goes to /main_menu, which
                // onPageStarted then delivers to the host.
                view.loadUrl("javascript:window.close=function(close){ window.location='" + backToMainMenu + "';};");

                super.onPageFinished(view, url);

                FLog.b("onPageFinished: EXIT");
            }

            // Hosts other than the main one set isTrustedPage from the host list. While it is set,
            // later URLs skip the domain and timeout checks until a main-host page starts. With
            // session data, some paths are taken over: main menu, the card token page, the three
            // tab pages, and sign-out, whose error message is saved.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                FLog.l("onPageStarted: ENTER (%s)", url);

                checkActivity();

                if (isMainHost(url)) {
                    isTrustedPage = false;
                } else {
                    isTrustedPage = isListedHost(url);
                }

                if (isSessionTimeout(url)) {
                    FLog.b("onPageStarted: EXIT (session timeout)");
                    errorState = ErrorLoading.SESSION_TIMEOUT;
                    loadBlankPage(null);
                    return;
                }

                // -1 clears the tab selection for ordinary pages. The tab paths below select 0, 2
                // or 1 instead.
                if (tabSelector != null) {
                    tabSelector.selectPage(-1);
                }

                if (mCustomerId != null && mMobileNumber != null) {
                    URL urlObject;
                    String urlPath = null;

                    try {
                        urlObject = new URL(url);
                        urlPath = urlObject.getPath();
                    } catch (MalformedURLException e) {
                        urlPath = null;
                    }

                    if (urlPath != null && urlPath.endsWith("/main_menu")) {
                        host.deliver(url);
                        FLog.b("onPageStarted: EXIT (main menu)");
                        return;
                    } else if (urlPath != null && urlPath.endsWith("/mvc/token")) {
                        Map<String, String> params = parseQueryParams(url);
                        if (params == null) {
                            return;
                        }

                        // The card request replaces the normal load handling, so no progress is
                        // shown here; openMasterCardView shows its own.
                        openMasterCardView(params);
                        return;
                    } else if (urlPath != null && urlPath.endsWith("/mycode")) {
                        showProgress();
                        if (tabSelector != null) {
                            tabSelector.selectPage(0);
                        }
                        return;
                    } else if (urlPath != null && urlPath.endsWith("/mycode/shop")) {
                        showProgress();
                        if (tabSelector != null) {
                            tabSelector.selectPage(2);
                        }
                        return;
                    } else if (urlPath != null && urlPath.endsWith("/qrcode")) {
                        showProgress();
                        if (tabSelector != null) {
                            tabSelector.selectPage(1);
                        }
                        return;
                    } else if (urlPath != null && urlPath.endsWith("/sign_out")) {
                        Map<String, String> params = parseQueryParams(url);
                        // Saved for the session-timeout dialog in onPageFinished; a sign-out
                        // without an error param clears any earlier message.
                        SessionManager.getInstance().errorMessage = params.containsKey("error") ? params.get("error") : null;

                        FLog.j("onPageStarted: Error Message: %s", SessionManager.getInstance().errorMessage);
                    }
                }

                // Ordinary pages show progress until onPageFinished or the page itself hides it.
                showProgress();

                super.onPageStarted(view, url, favicon);
                FLog.l("onPageStarted: EXIT");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                FLog.l("onReceivedError: >> %d-%s (%s)", errorCode, description, failingUrl);

                hideProgress();

                // A failed load is shown as blank.html with CONNECTION_FAILED, which leads to the
                // connection-failed dialog.
                errorState = ErrorLoading.CONNECTION_FAILED;
                loadBlankPage(failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {

                if (!sslCertChecker.shouldAllowSslError(handler)) {
                    super.onReceivedSslError(view, handler, error);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                FLog.l("shouldOverrideUrlLoading: ENTER (%s)", url);
                // Only listed hosts, or any URL while isTrustedPage is set, are handled here.
                // Returning false for others lets the WebView load them, and onPageFinished then
                // replaces them with blank.html.
                if (isMpayDomain(url) && webView != null) {
                    String urlPath = null;

                    try {
                        URL urlObject = new URL(url);
                        urlPath = urlObject.getPath();

                        if (urlPath != null
                                && urlPath.contains("")
                                && urlObject.getProtocol().equals("https")) {
                            if (!url.contains("network_type")) {
                                url = url + "&network_type=" + SessionManager.getInstance().getNetworkType(appContext);
                            }
                        }
                    } catch (Exception e) {
                    }

                    // Bridge URLs are never loaded as pages. openWebView, setPageTitle and
                    // saveImage are dispatched here; other "#method" navigations are only
                    // cancelled.
                    if (isBridgeUrl(url)) {
                        FLog.l("shouldOverrideUrlLoading: method: %s", url);

                        if (url.contains("method=openWebView") || url.contains("method=setPageTitle") || url.contains("method=saveImage")) {
                            handleBridgeMethod(url);
                        }
                        FLog.b("shouldOverrideUrlLoading: EXIT (Handle method)");
                        return true;
                    } else if (urlPath != null && urlPath.endsWith("/mcash/cash_in")) {
                        // The cash-in query goes to the EasyBills payment screen instead of being
                        // loaded.
                        Map<String, String> params = parseQueryParams(url);
                        jsBridge.handleCashIn(params);
                        FLog.b("shouldOverrideUrlLoading: EXIT (EasyBills)");
                        return true;
                    } else {
                        headers.put("Referer", currentUrl);
                        FLog.l("shouldOverrideUrlLoading: >> ref:%s", currentUrl);

                        // Every remaining navigation is loaded again through loadUrl with the
                        // Referer header, so returning true cancels the WebView's own load.
                        // Main-host URLs first get the version, locale and device params.
                        if (isMainHost(url)) {
                            url = appendUrlParams(url);
                        }
                        FLog.l("shouldOverrideUrlLoading: >> url:%s", url);

                        webView.loadUrl(url, headers);
                        return true;
                    }
                }
                return false;
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenSize = (appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        FLog.l("Screen size: %d", screenSize);
        FLog.l("Screen density: %d dpi", metrics.densityDpi);

        WebSettings.ZoomDensity zoom;

        // For example, a 240 dpi normal-size phone uses FAR, while a 320 dpi phone or a large
        // screen uses MEDIUM.
        if (metrics.densityDpi <= 240 && screenSize < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            zoom = WebSettings.ZoomDensity.FAR;
        } else {
            zoom = WebSettings.ZoomDensity.MEDIUM;
        }

        WebSettings settings = webView.getSettings();
        String userAgent = settings.getUserAgentString();
        settings.setUserAgentString(String.format("", userAgent, ""));
        settings.setDefaultZoom(zoom);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(true);
            settings.setAllowFileAccessFromFileURLs(true);
        }

        // Called through reflection, so a failure is only logged. MIXED_CONTENT_NEVER_ALLOW stops
        // https pages from loading http subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                final Class<?> webSettingsClass = Class.forName(WebSettings.class.getName());
                Method method = webSettingsClass.getDeclaredMethod("setMixedContentMode", int.class);
                method.invoke(settings, WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            } catch (Exception e) {
                FLog.n("Error: %s", e.toString());
            }
        }
    }

    /**
     * Starts at today's date. The chosen day goes through Time with the 0-based month from
     * DatePicker; for example, 5 March 2000 becomes set(5, 2, 2000) at local midnight, which
     * sendDate sends as "05/03/2000".
     */
    private void showDatePicker() {
        if (isAdded() && activity != null && !activity.isFinishing()) {
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(new Date(System.currentTimeMillis()));

            DatePickerDialog dialog = new SpinnerDatePickerDialog(activity,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            Time time = new Time();
                            time.set(dayOfMonth, monthOfYear, year);
                            long millis = time.toMillis(true);

                            sendDate(millis);
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DATE));

            dialog.setTitle(null);
            dialog.show();
        }
    }

    /**
     * A start value of 0 or less means now. The minimum and maximum are applied only when they are
     * positive, so a 0 leaves that side open.
     */
    private void showDatePickerWithRange(long initTimeInMillis, long minTimeInMillis, long maxTimeInMillis,
            final String datePickerField, final String dateCallingClass, final String datePickerFormat) {
        if (isAdded() && activity != null && !activity.isFinishing()) {
            if (initTimeInMillis <= 0) {
                initTimeInMillis = System.currentTimeMillis();
            }

            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(initTimeInMillis);

            DatePickerDialog dialog = new SpinnerDatePickerDialog(activity,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                Time time = new Time();
                                time.set(dayOfMonth, monthOfYear, year);
                                long millis = time.toMillis(true);

                                sendDateToField(millis, datePickerField, dateCallingClass, datePickerFormat);
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE));

            dialog.setTitle(null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                DatePicker dialogView = dialog.getDatePicker();

                if (dialogView != null) {
                    if (minTimeInMillis > 0) {
                        dialogView.setMinDate(minTimeInMillis);
                    }

                    if (maxTimeInMillis > 0) {
                        dialogView.setMaxDate(maxTimeInMillis);
                    }
                }
            }
            dialog.show();
        }
    }

    private void checkActivity() {
        Activity localActivity = getActivity();
        if (localActivity == null) {
            return;
        }
    }

    /**
     * Values are taken raw from the URL by getQueryParam, without decoding. cimbt and anonymous
     * are true only for "true" in any case; for example, "cimbt=TRUE" gives true and "cimbt=1"
     * gives false. Finally the URL's locale is applied.
     */
    private void saveCustomerInfo(String url) {
        FLog.j("ENTER");

        SharedPreferences.Editor prefsEditor = prefs.edit();

        String customerId = getQueryParam(url, "customer_id");

        if (customerId != null) {
            FLog.j("customerId: %s", customerId);
            SessionManager.getInstance().setSessionCustomerId(customerId);
        }

        String mobileNumber = getQueryParam(url, "mobile_no");

        if (mobileNumber != null) {
            FLog.j("mobileNumber: %s", mobileNumber);
            SessionManager.getInstance().setSessionMobileNumber(mobileNumber);
        }

        if (url.contains("cimbt=")) {
            boolean cimbt = "true".equalsIgnoreCase(getQueryParam(url, "cimbt"));
            FLog.j("cimbt: %s", cimbt);
            prefsEditor.putBoolean("th.co.zaltefen.mpay.pref_is_cimbt_user", cimbt);
        }

        if (url.contains("anonymous=")) {
            boolean anonymous = "true".equalsIgnoreCase(getQueryParam(url, "anonymous"));
            FLog.j("anonymous: %s", anonymous);
            prefsEditor.putBoolean("th.co.zaltefen.mpay.pref_is_anonymous", anonymous);
        }

        prefsEditor.apply();

        FLog.j("Information saved");

        FLog.j("Process server language");
        applyLocaleFromUrl(url);

        FLog.j("EXIT");
    }

    /**
     * The page loaded here makes handleBackPress close the screen. Type 2 comes from a missing
     * card ID or UID, and type 4 from a changed UID on a GRAY handset.
     */
    final void showRabbitError(int errorType) {
        final int type = errorType;

        ActivityUtil.runOnUiThread(activity, WebViewFragment.this, new Runnable() {
            @Override
            public void run() {
                loadPageUrl(SessionManager.getInstance()
                        .getBaseUrl() + "/rabbit/error?type=" + type);
            }
        });
    }

    /**
     * Must run on the UI thread; background callers post it with runOnUiThread.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();

            FLog.l("Dismiss progress dialog (%s)", progressDialog);
        }
    }

    private boolean isBridgeUrl(String url) {
        // A plain substring test, so "#method" anywhere in the URL, including its query, marks a
        // bridge call.
        return (url.contains("#method"));
    }

    private void showInfoDialog(String message) {
        // Shows the message only when no message dialog exists; while another is tracked, this
        // message is dropped.
        if (!activity.isFinishing() && messageDialog == null) {
            messageDialog = DialogHelper.showSimpleDialog(activity, message);
            messageDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialog.dismiss();
                            messageDialog = null;
                        }
                    });

            messageDialog.show();
        }
    }

    /**
     * Reads the part of the URL after its path and keeps only pieces that split into exactly two
     * parts on "="; for example, "a=b=c" or a bare flag is dropped. Values are URL-decoded, keys
     * are not. Never returns null: a malformed URL gives an empty map.
     */
    private Map<String, String> parseQueryParams(String url) {
        Map<String, String> maps = new HashMap<String, String>();

        String urlPath = null;

        try {
            URL urlObject = new URL(url);
            urlPath = urlObject.getPath();

            int startIndex = url.indexOf(urlPath) + urlPath.length();
            String paramPart = url.substring(startIndex);
            String[] pairs = paramPart.split("");

            for (String s : pairs) {
                String[] pair = s.split("=");

                if (pair.length == 2) {
                    maps.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
                }
            }
        } catch (IOException e) {
        }

        return maps;
    }

    private void handleBridgeMethod(String url) {
        FLog.l("url: %s", url);

        // Both checks must pass before any method runs, so a "#method" URL from an unlisted host
        // is ignored.
        if (!isListedHost(url)) {
            return;
        }

        if (!isBridgeUrl(url)) {
            return;
        }

        Map<String, String> params = parseQueryParams(url);
        // Kept so that onRequestPermissionsResult can repeat a scanner request after permission is
        // granted.
        bridgeParams = params;

        if (params != null && params.containsKey("method")) {
            String method = bridgeParams.get("method");

            if ("showProgressDialog".equals(method)) {
                FLog.b("showProgressDialog");
                jsBridge.showProgressDialog(bridgeParams);
            } else if ("showMessageDialog".equals(method)) {
                FLog.b("showMessageDialog");
                jsBridge.showMessageDialog(bridgeParams);
            } else if ("showConfirmDialog".equals(method)) {
                FLog.b("showConfirmDialog");
                jsBridge.showConfirmDialog(bridgeParams);
            } else if ("checkLatestVersion".equals(method)) {
                FLog.b("checkLatestVersion");
                jsBridge.checkLatestVersion(bridgeParams);
            } else if ("setMobileNo".equals(method)) {
                FLog.b("setMobileNo");
            } else if ("callGallery".equals(method)) {
                FLog.b("callGallery");
                jsBridge.callGallery();
            } else if ("callCamera".equals(method)) {
                FLog.b("callCamera");
                jsBridge.callCamera();
            } else if ("getPersonalId".equals(method)) {
                FLog.b("getPersonalId");
                LogBuffer.getInstance().append("--- START GET PERSONAL ID ---");
                jsBridge.getPersonalId(bridgeParams);
            } else if ("getSignature".equals(method)) {
                FLog.b("getSignature");
                jsBridge.getSignature(bridgeParams);
            } else if ("getApplicationVersion".equals(method)) {
                FLog.b("getApplicationVersion");
                jsBridge.getApplicationVersion();
            } else if ("hasNfc".equals(method)) {
                FLog.b("hasNfc");
                jsBridge.hasNfc();
            } else if ("getRabbitId".equals(method)) {
                FLog.b("getRabbitId");
                jsBridge.getRabbitId();
            } else if ("setBirthDate".equals(method)) {
                FLog.b("setBirthDate");
                jsBridge.setBirthDate();
            } else if ("setDate".equals(method)) {
                FLog.b("setDate");
                jsBridge.setDate(bridgeParams);
            } else if ("openWebView".equals(method)) {
                FLog.b("openWebView");
                jsBridge.openWebView(bridgeParams);
            } else if ("openRabbitMain".equals(method)) {
                FLog.b("openRabbitMain");
                jsBridge.openRabbitMain();
            } else if ("getContactMobileNo".equals(method)) {
                FLog.b("getContactMobileNo");
                jsBridge.getContactMobileNo(bridgeParams);
            } else if ("getPushToken".equals(method)) {
                FLog.b("getPushToken");
                jsBridge.getPushToken();
            } else if ("getPushTokenForRegister".equals(method)) {
                FLog.b("getPushTokenForRegister");
                jsBridge.getPushTokenForRegister();
            } else if ("getPlatform".equals(method)) {
                FLog.b("getPlatform");
                jsBridge.getPlatform();
            } else if ("closeWebView".equals(method)) {
                FLog.b("closeWebView");
                jsBridge.closeWebView();
            } else if ("getBarcodeScanner".equals(method)) {
                FLog.b("getBarcodeScanner");
                jsBridge.getBarcodeScanner(bridgeParams);
            } else if ("shareOnFacebook".equals(method)) {
                FLog.b("shareOnFacebook");
                jsBridge.shareOnFacebook(bridgeParams);
            } else if ("openApp".equals(method)) {
                FLog.b("openApp");
                jsBridge.openApp(bridgeParams);
            } else if ("openBrowser".equals(method)) {
                FLog.b("openBrowser");
                jsBridge.openBrowser(bridgeParams);
            } else if ("setPageTitle".equals(method)) {
                FLog.b("setPageTitle");
                jsBridge.setPageTitle(bridgeParams);
            } else if ("saveImage".equals(method)) {
                FLog.b("saveImage");
                jsBridge.saveImage(bridgeParams);
            } else if ("getPciCreditCard".equals(method)) {
                FLog.b("getPciCreditCard");
                jsBridge.getPciCreditCard(bridgeParams);
            } else if ("signOut".equals(method) || "sign_out".equals(method)) {
                FLog.b("signOut");
                jsBridge.signOut(bridgeParams);
            } else if ("getekyc".equals(method)) {
                FLog.b("");
                jsBridge.getEkyc(bridgeParams);
            } else if ("encryptData".equals(method)) {
                FLog.b("encryptData");
                jsBridge.encryptData(bridgeParams);
            }
        }
    }

    /**
     * Posts the KYC outcome and the identifiers captured when KYC started to the page on the UI
     * thread.
     */
    private void sendKycResult(final String from, final String mobileNumber,
                               final String customerId, final String transactionId,
                               final String tokenAccess, final String resultCode, final String token) {
        ActivityUtil.runOnUiThread(activity, WebViewFragment.this,
                new Runnable() {
                    @Override
                    public void run() {
                        String callbackHandler = bytesToString(new byte[]{});
                        String url = String.format("", callbackHandler,
                                from, mobileNumber, customerId, transactionId,
                                tokenAccess, resultCode, token);

                        webView.loadUrl(url);
                    }
                });
    }

    /**
     * Called from the card thread. The string is read there, and the dialog is built on the UI
     * thread. Pressing the button releases the host, and the page also gets an "error" API reply
     * with empty data.
     */
    private void showPciError(final String cardNumber) {
        final String message = getString(R.string.pci_error_message);
        final Activity parentActivity = getActivity();

        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();

                errorDialog = DialogHelper.showMessageDialog(parentActivity, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        host.deliver(null);
                    }
                });
                errorDialog.show();

                sendApiResponse("error", "", cardNumber);
            }
        });
    }

    /**
     * Clears isCardRequestBusy so that another card request can start. An empty message is
     * replaced by the pci_error_message string for the dialog, while the page reply keeps the
     * message as passed.
     */
    private void showMasterCardError(final String message) {
        final Activity parentActivity = getActivity();
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();

                isCardRequestBusy = false;

                String msg = message;

                if (TextUtils.isEmpty(msg)) {
                    msg = getString(R.string.pci_error_message);
                }

                errorDialog = DialogHelper.showMessageDialog(parentActivity, msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        host.deliver(null);
                    }
                });
                errorDialog.show();

                sendApiResponse("error", "", message);
            }
        });
    }

    /**
     * A result without RESULT_PATH still replies to the page, with status -1 and "skip", which
     * also ends the upload-restore state.
     */
    private void handlePersonalIdResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        final String path = data.getStringExtra("RESULT_PATH");
        if (!TextUtils.isEmpty(path)) {
            uploadPersonalIdImage(path);
        } else {
            sendUploadResult(-1, "", "skip");
        }
    }

    /**
     * Tries WebViewUtil.getRealPath first and uses it only if the file exists, then falls back to
     * FilePathResolver. Without a usable path, nothing is uploaded and the page gets no reply.
     */
    private void handleGalleryResult(Intent data) {
        if (data == null || data.getData() == null || contentResolver == null) {
            return;
        }

        String path;

        path = WebViewUtil.getRealPath(contentResolver, data.getData());
        if (path != null && new File(path).exists()) {
            uploadPersonalIdImage(path);
            return;
        }

        path = FilePathResolver.resolvePath(getActivity(), data.getData());
        if (TextUtils.isEmpty(path)) {
            return;
        }

        uploadPersonalIdImage(path);
    }

    /**
     * Watermarks the image, encodes the watermarked file and uploads it. The resulting path is the
     * one deleted once the upload finishes.
     */
    private void uploadPersonalIdImage(String path) {
        String image_path = path;
        int outWidth = 600;
        int outHeight = 380;

        Bitmap watermarkRes = BitmapFactory.decodeResource(getResources(),
                R.drawable.watermark);


        image_path = applyWatermark(image_path, outWidth, outHeight, watermarkRes);

        String encodedImage = WebViewUtil.encodeImage(image_path);

        uploadEncodedImage(encodedImage, image_path);
    }

    private void handleCapturedPhoto(String photoPath) {
        FLog.b("path: %s", photoPath);

        // A missing or absent photo file stops here, so the page gets no upload reply.
        if (photoPath != null && new File(photoPath).exists()) {
            uploadPersonalIdImage(photoPath);
        }
    }

    /**
     * For an "Image" result, SCAN_RESULT is a file path that is decoded with the Vision barcode
     * detector; when several codes are found, the last one wins. A null or empty value shows
     * data_not_found. Otherwise mPendingScanType decides between returning the text as a barcode
     * and sending it to fetchCardData as a card number.
     */
    private void handleScanResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String type = data.getStringExtra("SCAN_RESULT_TYPE");
            String qrCodeText = data.getStringExtra("SCAN_RESULT");

            if (type != null && type.equals("Image")) {
                Hashtable<DecodeHintType, String> options = new Hashtable<DecodeHintType, String>();
                options.put(DecodeHintType.CHARACTER_SET, "utf-8");

                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;

                String path = qrCodeText;
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                Frame frame = new Frame.Builder()
                        .setBitmap(bitmap).build();
                BarcodeDetector detector = new BarcodeDetector.Builder(getContext())
                        .setBarcodeFormats(305).build();

                SparseArray<Barcode> barcodes;
                if (detector.isOperational() && (barcodes = detector.detect(frame)) != null && barcodes.size() > 0) {
                    qrCodeText = null;
                    for (int index = 0; index < barcodes.size(); index++) {
                        Barcode thisCode = barcodes.valueAt(index);
                        qrCodeText = thisCode.rawValue;
                    }
                } else {
                    qrCodeText = null;
                }

                // An empty raw value is treated like no barcode, so it ends in the not-found
                // dialog rather than an empty reply.
                if (qrCodeText != null && qrCodeText.equals("")) {
                    qrCodeText = null;
                }
            }

            if (qrCodeText != null) {
                if (TextUtils.isEmpty(mPendingScanType)) {
                    sendBarcodeResult(qrCodeText);
                } else {
                    qrCodeText = qrCodeText.replaceAll("", " ");
                    if (mPendingScanType.equals("")) {
                        sendBarcodeResult(qrCodeText);
                    } else {
                        fetchCardData(qrCodeText);
                    }
                }

            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showInfoDialog(getString(R.string.data_not_found));
                    }
                });
            }

        } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
            // A cancelled scan with an ERROR_INFO extra shows that text as a toast; a cancel
            // without data is silent.
            String error = data.getStringExtra("ERROR_INFO");
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing status extra becomes -1, which makes sendRabbitStatus use its short form with only
     * the from value.
     */
    private void handleSignatureResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        int statusCode = data.getIntExtra("th.co.zaltefen.mpay.extra_status", -1);

        String desc = data.getStringExtra("th.co.zaltefen.mpay.extra_description");

        sendRabbitStatus(statusCode, desc, signatureFrom);
    }

    /**
     * While isTrustedPage is set, every URL is accepted; otherwise the host must match the
     * configured list.
     */
    private boolean isMpayDomain(String url) {
        if (isTrustedPage) {
            return true;
        }

        return isListedHost(url);
    }

    /**
     * Compares without case. "example.com" matches "example.com" and "pay.example.com" but not
     * "badexample.com". A leading dot, as in ".example.com", matches any subdomain and the bare
     * "example.com". A blank host or domain never matches.
     */
    private static boolean hostMatches(String host, String domain) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(domain)) {
            return false;
        }

        String h = host.toLowerCase(Locale.US);
        String d = domain.trim().toLowerCase(Locale.US);

        if (d.length() == 0) {
            return false;
        }

        if (d.startsWith(".")) {
            return h.endsWith(d) || h.equals(d.substring(1));
        }

        return h.equals(d) || h.endsWith("." + d);
    }

    private boolean isListedHost(String url) {
        boolean isInDomain = false;

        try {
            // The URL is decoded before parsing, so an encoded URL is judged by its decoded host.
            // Any exception leaves the result false.
            url = URLDecoder.decode(url, "UTF-8");

            URL urlObject = new URL(url);
            String host = urlObject.getHost();

            FLog.b("host = %s", host);

            SessionManager session = SessionManager.getInstance();
            // Checks the host against each of the sixteen SessionManager hosts, from main to
            // sixteenth, with hostMatches.
            isInDomain = hostMatches(host, session.getMainHost())
                    || hostMatches(host, session.getSecondHost())
                    || hostMatches(host, session.getThirdHost())
                    || hostMatches(host, session.getFourthHost())
                    || hostMatches(host, session.getFifthHost())
                    || hostMatches(host, session.getSixthHost())
                    || hostMatches(host, session.getSeventhHost())
                    || hostMatches(host, session.getEighthHost())
                    || hostMatches(host, session.getNinthHost())
                    || hostMatches(host, session.getTenthHost())
                    || hostMatches(host, session.getEleventhHost())
                    || hostMatches(host, session.getTwelfthHost())
                    || hostMatches(host, session.getThirteenthHost())
                    || hostMatches(host, session.getFourteenthHost())
                    || hostMatches(host, session.getFifteenthHost())
                    || hostMatches(host, session.getSixteenthHost())
                    || hostMatches(host, "")
                    || hostMatches(host, "");

            if (!isInDomain) {
                FLog.b("host not proceed = %s", host);
            }

        } catch (Exception e) {
            FLog.n("Malformed URL: %s", url);
        }

        return isInDomain;
    }

    private boolean isMainHost(String url) {
        boolean isInDomain;

        try {
            url = URLDecoder.decode(url, "UTF-8");

            URL urlObject = new URL(url);
            String host = urlObject.getHost();

            FLog.b("host = %s", host);

            // Requires an exact, case-sensitive host match, with no subdomains, unlike
            // isListedHost.
            isInDomain = host.equals(SessionManager.getInstance().getMainHost());

            if (!isInDomain) {
                FLog.b("host not proceed = %s", host);
            }
        } catch (Exception e) {
            // Any failure, such as a null or unparsable URL, counts as the main host.
            isInDomain = true;
            FLog.n("Malformed URL: %s", url);
        }

        return isInDomain;
    }

    /**
     * Returns "/" plus the first path segment; for example, "/topup/select" gives "/topup". A path
     * of "/" or an empty path gives null, and so does a parse failure.
     */
    private String getFirstPathSegment(String url) {
        String segment = null;

        try {
            String path = new URL(url).getPath();

            if (path != null) {
                String[] parts = path.split("/");

                if (parts.length > 1) {
                    segment = "/" + parts[1];
                }
            }
        } catch (Exception e) {
        }

        return segment;
    }

    /**
     * True only when the finished path equals the first segment of initialUrl but not initialUrl's
     * full path, is not "/rabbit", and the module is not "/promotion". Example: initialUrl
     * "/topup/select" gives "/topup"; a page at "/topup" returns true, while "/topup/select"
     * returns false. A null initialUrl always gives false.
     */
    private boolean isParentUrl(String url) {
        boolean isMainVersion = false;
        boolean isRabbitBack = false;
        boolean hasModuleInitialUrl = false;
        boolean isPromotionModule = false;

        if (initialUrl != null) {
            String initialModuleUrl = getFirstPathSegment(initialUrl);

            try {
                URL urlObject = new URL(url);
                String urlPath = urlObject.getPath();

                hasModuleInitialUrl = urlPath.equalsIgnoreCase(initialModuleUrl);
                isMainVersion = urlPath.equals(new URL(initialUrl).getPath());
                isRabbitBack = "/rabbit".equals(urlPath);

                if (initialModuleUrl != null && initialModuleUrl.equals("/promotion")) {
                    isPromotionModule = true;
                }

            } catch (Exception e) {

            }
        }

        return !((isRabbitBack || isPromotionModule) || isMainVersion || !hasModuleInitialUrl);
    }

    /**
     * Only main-host URLs count, and only with session data or a notification session present.
     * Matching paths, such as "/" and "/sign_in", return true and clear the user preferences each
     * time; this method runs on both page start and page finish.
     */
    private boolean isSessionTimeout(String url) {
        if (isTrustedPage) {
            return false;
        }

        URL urlObject;
        String urlPath = null;
        String urlHost = null;

        try {
            urlObject = new URL(url);
            urlPath = urlObject.getPath();
            urlHost = urlObject.getHost();
        } catch (Exception e) {

        }

        boolean isInDomain = urlHost != null && urlHost.equals(SessionManager.getInstance().getMainHost());
        if (!isInDomain) {
            return false;

        }

        if (urlPath == null) {
            return false;
        }

        boolean hasInfo = mCustomerId != null && mMobileNumber != null;
        boolean isNotificationCalling = notifyType > 0 && notifyId > 0 && sessionId != null;

        FLog.l("hasSessionInfo: %s", hasInfo);
        FLog.l("isNotificationCalling: %s", isNotificationCalling);

        if (!hasInfo && !isNotificationCalling) {
            return false;
        }

        if (urlPath.equals("/") || urlPath.equals("") || urlPath.equals("/sign_in") || urlPath.equals("")) {
            FLog.j("Session Time Out");
            SessionManager.getInstance().clearUserPreferences();

            return true;
        } else {
            return false;
        }
    }

    private void sendEncryptedData(final String data) {
        ActivityUtil.runOnUiThread(activity, WebViewFragment.this, new Runnable() {
            @Override
            public void run() {
                String callbackHandler = bytesToString(new byte[]{});
                String url = String.format("", callbackHandler, data);
                webView.loadUrl(url);
            }
        });
    }

    /**
     * A null version, from a failed package lookup, sends nothing.
     */
    private void sendAppVersion(final String version) {
        if (version != null) {
            ActivityUtil.runOnUiThread(activity, WebViewFragment.this, new Runnable() {
                @Override
                public void run() {
                    String callbackHandler = bytesToString(new byte[]{});
                    webView.loadUrl(callbackHandler + "('" + version + "');");
                }
            });
        }
    }

    /**
     * The page always receives the date as dd/MM/yyyy.
     */
    private void sendDate(final long millis) {
        ActivityUtil.runOnUiThread(activity, WebViewFragment.this, new Runnable() {
            @Override
            public void run() {
                String callbackHandler = bytesToString(new byte[]{});
                webView.loadUrl(callbackHandler + "('" +
                        DateFormat.format("dd/MM/yyyy", millis) + "');");
            }
        });
    }

    /**
     * A blank format falls back to dd/MM/yyyy. The field and the formatted date pass through
     * JSONObject.quote so quotes cannot break the script string, while dateCallingClass is
     * inserted as given. Example: field "dob" and class "form" give
     * javascript:form.receiveDate("dob", "05/03/2000");
     */
    private void sendDateToField(final long millis, final String field,
            final String dateCallingClass, final String dateTextFormat) {
        ActivityUtil.runOnUiThread(activity, WebViewFragment.this, new Runnable() {
            @Override
            public void run() {
                String dateFormat = dateTextFormat;

                if (dateFormat == null || dateFormat.trim().length() == 0) {
                    dateFormat = "dd/MM/yyyy";
                }

                String url = "javascript:" + dateCallingClass + ".receiveDate("
                        + JSONObject.quote(String.valueOf(field)) + ", "
                        + JSONObject.quote(String.valueOf(DateFormat.format(dateFormat, millis))) + ");";

                FLog.l("url: %s", url);

                webView.loadUrl(url);
            }
        });
    }

    private void sendConfirmResult(final int which) {
        ActivityUtil.runOnUiThread(activity, WebViewFragment.this, new Runnable() {
            @Override
            public void run() {
                String callbackHandler = bytesToString(new byte[]{});
                // Only the positive button counts as confirm; every other button reports "cancel".
                String result = which == Dialog.BUTTON_POSITIVE ? "" : "cancel";
                webView.loadUrl(String.format(callbackHandler + "", result));
            }
        });
    }

    /**
     * A null ID sends nothing, so the page gets no reply when no card could be read.
     */
    private void sendCardId(final String id) {
        if (id != null) {
            ActivityUtil.runOnUiThread(activity, WebViewFragment.this, new Runnable() {
                @Override
                public void run() {
                    String callbackHandler = bytesToString(new byte[]{});
                    webView.loadUrl(callbackHandler + "('" + id + "');");
                }
            });
        }
    }

    /**
     * Returns the raw text after the first "key=" up to the next "&", or up to the end. For
     * example, "?customer_id=42&mobile_no=m1" gives "42" for customer_id and "m1" for mobile_no.
     * The match can fall inside a longer key, and the value is not URL-decoded.
     */
    private String getQueryParam(String url, String key) {
        if (url.contains(key + "=")) {
            int indexOfValue;
            int indexOfParamSep;
            int length;

            indexOfValue = url.indexOf(key + "=");
            indexOfParamSep = indexOfValue + key.length() + 1;
            length = url.indexOf("&", indexOfParamSep);
            length = length < 0 ? url.length() : length;

            return url.substring(indexOfParamSep, length);
        }

        return null;
    }

    private boolean isTrueParam(Map<String, String> params, String key) {
        // Case-sensitive, so "TRUE" is false here, unlike the equalsIgnoreCase checks in
        // saveCustomerInfo.
        return params.containsKey(key) && "true".equals(params.get(key));
    }

    /**
     * The url argument is only logged. The blank asset is what makes onPageFinished read
     * errorState, so callers set errorState first.
     */
    private void loadBlankPage(String url) {
        FLog.l("", url);
        webView.loadUrl("file:///android_asset/blank.html");
    }

    /**
     * Throws ClassCastException if the host is not an AppCompatActivity, and sets the title shown
     * on every call.
     */
    private ActionBar getSupportActionBar() {
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        ActionBar newActionBar = appCompatActivity.getSupportActionBar();
        newActionBar.setDisplayShowTitleEnabled(true);
        return newActionBar;
    }

    /**
     * A null description sends nothing. A status of 0 or more sends status, description and from,
     * and -1 sends only from.
     */
    private void sendRabbitStatus(int status, String description, String from) {
        FLog.b("status: %s", status);
        FLog.b("desc: %s", description);

        if (description != null) {
            final String desc = description;
            final String from2 = from;
            final int status2 = status;
            ActivityUtil.runOnUiThread(activity, WebViewFragment.this, new Runnable() {
                @Override
                public void run() {
                    FLog.b("currentUrl = %s", webView.getUrl());
                    String noop = bytesToString(new byte[]{});
                    String url;

                    if (status2 > -1) {
                        url = String.format("", noop, Integer.valueOf(status2), desc, from2);
                    } else {
                        url = String.format("", noop, from2);
                    }

                    webView.loadUrl(url);
                }
            });
        }
    }

    /**
     * Sends the upload outcome like sendRabbitStatus, then clears isUploadingPersonalId and the
     * saved URL, which ends the restore behaviour of onCreateView and onDestroy. A null
     * description sends nothing and leaves that state set.
     */
    private void sendUploadResult(int status, String description, String extra) {
        FLog.b("status: %s", status);
        FLog.b("desc: %s", description);

        LogBuffer.getInstance().append(" -- START JS RECEIVE UPLOAD PERSONAL ID --");
        LogBuffer.getInstance().append("    status: " + status);
        LogBuffer.getInstance().append("    desc: " + description);

        if (description != null) {
            final String desc = description;
            final String extra2 = extra;
            final int status2 = status;

            ActivityUtil.runOnUiThread(activity, WebViewFragment.this, new Runnable() {
                @Override
                public void run() {
                    FLog.b("currentUrl = %s", webView.getUrl());

                    String noop = bytesToString(new byte[]{});
                    String url;

                    if (status2 > -1) {
                        url = String.format("", noop,
                                Integer.valueOf(status2), desc, extra2);
                    } else {
                        url = String.format("", noop, extra2);
                    }

                    webView.loadUrl(url);

                    FLog.n("CLEAR STATE UPLOAD PERSONAL ID");
                    SessionManager.getInstance().isUploadingPersonalId = false;
                    SessionManager.getInstance().currentUrl = null;
                }
            });
        }
    }

    private void handlePhonePicked(Intent data) {
        // The value returned by the contact's getName is used as the number, and JSONObject.quote
        // escapes it for the script.
        String msisdn = contactHelper.readContact(data).getName();

        if (msisdn != null) {
            final String phoneNumber = msisdn;
            ActivityUtil.runOnUiThread(activity, WebViewFragment.this, new Runnable() {
                @Override
                public void run() {
                    String callbackHandler = bytesToString(new byte[]{});
                    String url = callbackHandler + "(" + JSONObject.quote(phoneNumber) + ");";
                    webView.loadUrl(url);
                }
            });
        }
    }

    private void handleContactPicked(Intent data, final String page) {
        // Same as handlePhonePicked, but the page value saved by getContactMobileNo is sent as the
        // first argument.
        String msisdn = contactHelper.readContact(data).getName();

        if (msisdn != null) {
            final String phoneNumber = msisdn;
            ActivityUtil.runOnUiThread(activity, WebViewFragment.this, new Runnable() {
                @Override
                public void run() {
                    String callbackHandler = bytesToString(new byte[]{});
                    String url = callbackHandler + "(" + JSONObject.quote(page) + ", " + JSONObject.quote(phoneNumber) + ");";
                    webView.loadUrl(url);
                }
            });
        }
    }

    /**
     * Reads the locale param, applies the parsed language through SessionManager and stores it
     * under pref_language. An empty locale, a detached fragment or missing resources change
     * nothing. The local variable host hides the MessageCallback field here.
     */
    private void applyLocaleFromUrl(String url) {
        FragmentActivity host = getActivity();

        if (!isAdded() || host == null) {
            return;
        }

        Resources resource = getResources();

        if (resource == null) {
            return;
        }

        String localeValue = parseQueryParams(url).get("locale");

        FLog.b("localeLanguage: %s", localeValue);

        if (TextUtils.isEmpty(localeValue)) {
            return;
        }

        ActivityUtil.Language language = ActivityUtil.parseLanguage(localeValue);

        FLog.b("Override language: %s", language);

        SessionManager.getInstance().applyLanguage(host, language);
        SharedPreferences.Editor editor = prefs.edit();
        String value = ActivityUtil.getLanguageValue(resource, language);

        editor
                .putString(getString(R.string.pref_language), value)
                .apply();
    }

    /**
     * Shows progress on the calling thread, which must be the UI thread, then uploads on a new
     * thread. A non-null result is sent to the page through sendUploadResult. The finally block
     * deletes the file at path whether the upload succeeds or fails.
     */
    private void uploadEncodedImage(final String encodedImage, final String path) {
        FLog.b("encodedImage: %s", encodedImage);
        FLog.b("path: %s", path);


        LogBuffer.getInstance().append(" -- START UPLOAD PERSONAL ID --");
        LogBuffer.getInstance().append("    mMobileNumber: " + mMobileNumber);
        LogBuffer.getInstance().append("    MPayInstance.getInstance().personalId: "
                + SessionManager.getInstance().personalId);
        LogBuffer.getInstance().append("    encodedImage: " + encodedImage);

        showProgress();

        if (encodedImage != null) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        FLog.l("Uploading..");

                        LogBuffer.getInstance().append("Uploading..");

                        final UploadPersonalId.UploadPersonalIdResult result = UploadPersonalId.uploadPersonalId(
                                appContext,
                                mCustomerId,
                                mMobileNumber,
                                SessionManager.getInstance().personalId,
                                encodedImage);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                            }
                        });

                        if (result != null) {
                            sendUploadResult(result.status, result.desc, result.outState);
                        }
                    } catch (final Exception e) {
                        FLog.n("Upload failed!! %s", e.toString());

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                            }
                        });
                    } finally {
                        File temp = new File(path);
                        if (temp.exists() && temp.delete()) {
                            FLog.b("Delete file success: %s", path);
                        }
                    }
                }
            }.start();
        }
    }

    private String getAndroidId() {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        FLog.j("androidId : %s", androidId);
        return androidId;
    }

    /**
     * When the model starts with the maker's name, only the model is used; otherwise they are
     * joined with "%20" for the URL. For example, maker "maker" and model "X1" give "Maker%20X1".
     */
    public String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + "%20" + model;
        }
    }

    /**
     * Returns the name of the Build.VERSION_CODES field whose value equals SDK_INT; when several
     * match, the one that comes last in getFields order wins. Fields that cannot be read as int
     * stay at -1, and with no match the result stays empty.
     */
    private String getOsVersionName() {
        Field[] fields = Build.VERSION_CODES.class.getFields();
        String osName = "";
        for (Field field : fields) {
            String fieldName = field.getName();
            int fieldValue = -1;

            try {
                // These fields are static, so the receiver object passed to getInt is ignored.
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            if (fieldValue == Build.VERSION.SDK_INT) {
                osName = fieldName;
            }
        }
        return osName;
    }

    /**
     * A failed package lookup leaves the version empty instead of throwing.
     */
    private String getAppVersionName() {
        String app_version = "";
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0);
            app_version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return app_version;
    }

    private String getRootFlag() {
        String root_flag;

        if (RootChecker.isDeviceRooted()) {
            root_flag = "";
        } else {
            root_flag = "";
        }
        return root_flag;
    }

    /**
     * Must run on the UI thread, and does nothing while the activity is finishing or the dialog is
     * already showing.
     */
    private void showProgress() {
        if (activity.isFinishing()) {
            return;
        }

        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();

            FLog.l("Show progress dialog (%s)", progressDialog);
        }
    }

    /**
     * Forwards card-reader progress from waitForCardId to the helper created in onAttach.
     */
    @Override
    public void onStateChanged(OnRabbitStateChangeListener.TopupState state) {
        rabbitHelper.updateState(state, this);
    }

    /**
     * Requests only the permissions still missing, under code 101, and requests nothing when both
     * are already granted.
     */
    void requestCameraPermissions() {
        ArrayList<String> permissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.CAMERA);
        }

        if (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (permissions.size() > 0) {
            requestPermissions(permissions.toArray(new String[permissions.size()]),
                    101);
        }
    }

    /**
     * getBarcodeScanner needs this and hasStoragePermission both true before it starts the
     * scanner.
     */
    boolean hasCameraPermission() {
        if (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    boolean hasStoragePermission() {
        if (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    @Override
    public void onWallpaperSelect(int position) {

    }

}
