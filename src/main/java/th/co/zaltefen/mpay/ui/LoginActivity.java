/*
 * Runs the login flow in a WebViewFragment that loads a URL built from the session's MSISDN URL,
 * language and network type, and receives the outcome through deliver(). onCreate applies the
 * saved language, adds or restores the fragment, clears the stored user preferences, registers for
 * push when Play Services is available and no token is stored, and starts the SSL pinning service.
 * deliver() treats login as done when the session holds both a mobile number and a customer id: it
 * then starts a background key exchange and opens the home screen; otherwise it clears the session
 * and restarts this activity. Subclasses change the flow by overriding getLoginUrl and
 * getHomeIntent.
 */
package th.co.zaltefen.mpay.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.facebook.appevents.AppEventsLogger;
import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.PushRegistrar;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.brirotec.util.CryptoHelper;

import th.co.zaltefen.mpay.DialogHelper;
import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.SslPinIntentService;
import th.co.zaltefen.mpay.protocol.ExchangeKey;
import th.co.zaltefen.mpay.ui.base.BaseActivity;

public class LoginActivity extends BaseActivity implements MessageCallback {

  private WebViewFragment webViewFragment;
  private Dialog dialog;

  /**
   * Returns true only for result code 0. A user-recoverable problem shows Play Services' own error
   * dialog; any other problem shows a simple dialog with the error string, or a fallback text when
   * that string is empty. Either dialog is skipped while the dialog kept in this.dialog is still
   * showing.
   */
  private boolean checkPlayServices() {
    int resultCode = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    if (resultCode != 0) {
      if (com.google.android.gms.common.GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        Dialog current = this.dialog;
        if (current == null || !current.isShowing()){
          com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
        }
      } else {
        String errorString = com.google.android.gms.common.GooglePlayServicesUtil.getErrorString(resultCode);

        if (TextUtils.isEmpty(errorString)) {
          errorString = "No valid Google Play Services APK found!";
        }

          Dialog current = this.dialog;
          if (current == null || !current.isShowing()){
              this.dialog = DialogHelper.showSimpleDialog(this, errorString);
              this.dialog.show();
          }
      }
      return false;
    }
    return true;
  }

  /**
   * Request exchange key (initial) and save while user is committing login
   */
  private void exchangeKey() {
    // The exchange runs on a low-priority background thread so the network call does not hold up
    // the login screen or the switch to the home screen.
    Runnable run = new Runnable() {

      @Override
      public void run() {
          FLog.b("ENTER");
        try {
            FLog.b("Requesting..(exchange key)");

          // A fresh key pair is made on each call; its encoded public key is sent, and the
          // server's key is saved together with the new secret key only when the result reports
          // success.
          com.goterl.lazysodium.utils.KeyPair kk = CryptoHelper.generateKeyPair();
            byte[] pubKeyBytes = kk.getPublicKey().getAsBytes();
          String publicKey = CryptoHelper.encodeKey(pubKeyBytes);
          ExchangeKey.ExchangeKeyResult result = ExchangeKey.exchangeKey(publicKey);
          if (result.success) {
            String serverPublicKey = result.data;
            CryptoHelper.saveKeys(LoginActivity.this, serverPublicKey, kk.getSecretKey());
          }
        } catch (Exception e) {
        }

        FLog.b("EXIT");
      }
    };

    Thread thread = new Thread(run);
    thread.setPriority(Thread.MIN_PRIORITY);
    thread.start();
  }

  /**
   * Target of a successful login; overridable so subclasses can open a different screen.
   */
  protected Intent getHomeIntent() {
    return new Intent(this, MainActivity.class);
  }

  /**
   * Appends to the session's MSISDN URL with '&', so that URL must already contain a query part;
   * for example "U?a=1" with language L and network type N becomes
   * "U?a=1&locale=L&network_type=N".
   */
  protected String getLoginUrl() {
    return String.format("%s&locale=%s&network_type=%s",
        SessionManager.getInstance().getMsisdnUrl(),
        SessionManager.getInstance().getLanguage(),
        SessionManager.getInstance().getNetworkType(this));
  }

  @Override
  public void deliver(String message) {
    // A null or empty message ends the activity without touching the session.
    if (TextUtils.isEmpty(message)) {
      finish();
      return;
    }

    String mobileNumber = SessionManager.getInstance().getSessionMobileNumber();
    String customerId = SessionManager.getInstance().getSessionCustomerId();

    // Login counts as complete only when both the customer id and mobile number are stored in the
    // session.
    boolean haveUserinfo = !TextUtils.isEmpty(mobileNumber) && !TextUtils.isEmpty(customerId);

    if (haveUserinfo) {
        FLog.b("Login success");

      // Request new exchange key
      exchangeKey();

      // The home screen starts before this activity finishes; the isFinishing check avoids
      // finishing it twice.
      startActivity(getHomeIntent());
      if (!isFinishing()) {
        finish();
      }
    } else {
      // Starting a fresh instance of this activity reloads the login page; because the user
      // preferences are cleared first, the new instance starts with no session data.
      Intent intent = new Intent(LoginActivity.this, LoginActivity.class);

        FLog.b("Reset session");
      SessionManager.getInstance().clearUserPreferences();

        FLog.b("startActivity: %s", intent);
      startActivity(intent);
      finish();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The superclass and the fragment below both get the real resultCode.
    super.onActivityResult(requestCode, resultCode, data);
    FLog.l("ENTER");

    // The result is forwarded only when the content frame holds a WebViewFragment.
    final Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
    if (contentFragment != null && (contentFragment instanceof WebViewFragment)) {
      contentFragment.onActivityResult(requestCode, resultCode, data);
    }

    FLog.l("EXIT");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    FLog.l("ENTER");
      // Applied before super.onCreate and setContentView so the layout and title resolve strings
      // in the saved language.
      SessionManager.getInstance().applySavedLanguage(this);

      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_webview);
      FLog.l("Set content view");

    getSupportActionBar().setTitle(ActivityUtil.createStyledText(this, ActivityUtil.FontStyle.NORMAL,
            getString(R.string.log_in)));
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);

      // On first creation the fragment is built with the login URL and Up enabled; after
      // recreation the restored fragment is found again by its "content" tag so that
      // webViewFragment points to the live instance.
      if (savedInstanceState == null) {
          FLog.l("Create fragment");

          final Bundle bundle = new Bundle();
          bundle.putString("th.co.zaltefen.mpay.extra_url", getLoginUrl());
          bundle.putBoolean("th.co.zaltefen.mpay.extra_home_as_up", true);

          webViewFragment = new WebViewFragment();
          webViewFragment.setArguments(bundle);

          // Replace current content view
          FLog.l("Replace fragment");
          getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, webViewFragment, "content").
                  commit();
      } else {
          webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag("content");
      }

// Clear session
      FLog.l("Reset session");
      // The session is cleared on every creation, recreation included, so deliver() sees only user
      // data stored after this point.
      SessionManager.getInstance().clearUserPreferences();

      // GCM
      if (checkPlayServices()) {
          PushRegistrar accountHelper = SessionManager.getInstance().getAccountHelper();
          // Push registration is started only when no token has been stored yet.
          if (TextUtils.isEmpty(accountHelper.getPushToken())) {
              FLog.b("Register with GCM..");
              accountHelper.initPushSender();
          }
      }

// Fire SSL pinning
      FLog.b("Fire SSL pinning check");
      final Intent intent = new Intent(this, SslPinIntentService.class);
      intent.putExtra("th.co.zaltefen.mpay.extra_skip_pinning_pci", true);    // SKIP!!!
      startService(intent);

      FLog.l("EXIT");
  }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys go to the web view fragment first and reach the default handling only when the
        // fragment does not consume them.
        return (webViewFragment != null && webViewFragment.onKeyDown(keyCode, event))
                || super.onKeyDown(keyCode, event);
    }

    @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    int id = item.getItemId();

    FLog.l("ID: %d", id);

    switch (id) {
      // Up acts like Back inside the web view; the activity finishes only when the fragment does
      // not handle the synthetic back key.
      case android.R.id.home:
          boolean handled = false;
          if (webViewFragment != null) {
              handled = webViewFragment.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK));
          }
          if (!handled) {
              finish();
          }
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Facebook
      FLog.b("Facebook activate app");
    // Called on each resume so the Facebook SDK records an app activation.
    AppEventsLogger.activateApp(getApplication());
  }
}
