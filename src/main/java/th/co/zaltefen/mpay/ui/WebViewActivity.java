/*
 * Hosts a WebViewFragment under an action bar whose custom view holds two image buttons: one loads
 * the platform's /mycode page and the other its /qrcode page, each also setting the toolbar title.
 * selectPage, called through PageSelectListener, picks which button is visible for a page index.
 * On first launch the fragment is created with an optional title and URL from the starting intent;
 * after recreation it is found again by its "content" tag. Key presses and the home button go to
 * the fragment first, and the activity finishes when the fragment does not consume them. A
 * session-timeout broadcast, deliver and logout each finish the activity, and logout also clears
 * user preferences and opens LogoutActivity.
 */
package th.co.zaltefen.mpay.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;

import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.SslPinIntentService;
import th.co.zaltefen.mpay.ui.base.BaseActivity;

public class WebViewActivity extends BaseActivity implements MessageCallback, PageSelectListener
{
    /**
     * Set in onCreate, either newly created or looked up by the "content" tag.
     */
    protected WebViewFragment webViewFragment;
    private FrameLayout menuContainer;
    private ImageView qrCodeButton;
    private ImageView scanCodeButton;
    private BroadcastReceiver sessionTimeoutReceiver;

    /**
     * Builds both buttons hidden inside a FrameLayout aligned to the end of the toolbar;
     * selectPage later decides which one shows.
     */
    private void setupMenuButtons()
    {
        final ActionBar actionBar = this.getSupportActionBar();

        Toolbar.LayoutParams params = new Toolbar.LayoutParams(
                Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END;

        menuContainer = new FrameLayout(this);
        menuContainer.setLayoutParams(params);

        qrCodeButton = new ImageView(this);
        qrCodeButton.setImageResource(R.drawable.qrcode);
        FrameLayout.LayoutParams qrCodeButtonParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        qrCodeButtonParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        qrCodeButton.setLayoutParams(qrCodeButtonParams);
        qrCodeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Margins are raw pixels, not density-independent units.
        qrCodeButtonParams.setMargins(10, 10, 20, 10);
        qrCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SpannableString ss = ActivityUtil.getStyledText(getBaseContext(), ActivityUtil.FontStyle.NORMAL, WebViewActivity.this.getString(R.string.my_code));
                actionBar.setTitle(ss);
                // The URL is the platform base from SessionManager with /mycode appended, loaded
                // into the existing fragment instead of a new screen.
                String url = SessionManager.getInstance().getPlatform() + "/mycode";
                webViewFragment.loadPageUrl(url);
            }
        });
        qrCodeButton.setVisibility(View.GONE);
        menuContainer.addView(qrCodeButton);

        scanCodeButton = new ImageView(this);
        scanCodeButton.setImageResource(R.drawable.scan_ic);
        FrameLayout.LayoutParams scanCodeButtonParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        scanCodeButtonParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        scanCodeButton.setLayoutParams(scanCodeButtonParams);
        scanCodeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        scanCodeButtonParams.setMargins(10, 10, 20, 10);
        scanCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SpannableString ss = ActivityUtil.getStyledText(getBaseContext(), ActivityUtil.FontStyle.NORMAL, WebViewActivity.this.getString(R.string.scan_code));
                actionBar.setTitle(ss);
                String url = SessionManager.getInstance().getPlatform() + "/qrcode";
                webViewFragment.loadPageUrl(url);
            }
        });
        scanCodeButton.setVisibility(View.GONE);
        menuContainer.addView(scanCodeButton);

        // Custom view display must be enabled, or the container is not drawn in the action bar.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(menuContainer);
    }

    /**
     * Finishes this screen when the app-wide session-timeout action is broadcast.
     */
    private void registerSessionTimeoutReceiver()
    {
        IntentFilter filter = new IntentFilter("th.co.zaltefen.mpay.action_session_timeout");
        sessionTimeoutReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                FLog.b( "Session Timeout!!");
                try
                {
                    // Self-unregistration clears the field so onDestroy does not unregister the
                    // receiver again.
                    unregisterReceiver(this);
                    sessionTimeoutReceiver = null;
                } catch (Exception e) {}

                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (!isFinishing())
                        {
                            FLog.b( "onReceive # Finish");
                            WebViewActivity.this.finish();
                        }
                    }
                });
            }
        };

        // From API 33 a receiver for app-private actions must state whether it is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(sessionTimeoutReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(sessionTimeoutReceiver, filter);
        }
    }

    /**
     * Clears the session, opens the given screen and closes this one.
     */
    private synchronized void resetSessionAndStart(Intent intent) {
        // Once finish has run, isFinishing is true, so a second call does nothing and the session
        // is not cleared twice.
        if (!isFinishing())
        {
            FLog.b("Reset session");

            // Cleared before startActivity, so the session is already gone when the next screen
            // starts.
            SessionManager.getInstance().clearUserPreferences();

            FLog.b("startActivity: %s", intent);
            startActivity(intent);

            FLog.b("finish()");
            finish();
        }
    }

    public void logout()
    {
        resetSessionAndStart(new Intent(this, LogoutActivity.class));
    }

    @Override
    public void deliver(String message)
    {
        // Any message finishes the screen; its content is not used.
        finish();
    }

    @Override
    public void selectPage(int index) {

        // Index 0 shows only the scan button, 1 shows only the my-code button, and 2 or any other
        // index hides both.
        switch (index) {
            case 0:
                qrCodeButton.setVisibility(View.GONE);
                scanCodeButton.setVisibility(View.VISIBLE);
                break;
            case 1:
                qrCodeButton.setVisibility(View.VISIBLE);
                scanCodeButton.setVisibility(View.GONE);
                break;
            case 2:
                qrCodeButton.setVisibility(View.GONE);
                scanCodeButton.setVisibility(View.GONE);
                break;
            default:
                qrCodeButton.setVisibility(View.GONE);
                scanCodeButton.setVisibility(View.GONE);
                break;
        }


    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        FLog.b("ENTER");

        super.onActivityResult(requestCode, resultCode, intent);

        // Apply saved language
        SessionManager.getInstance().applySavedLanguage(this);

        if (webViewFragment != null)
            webViewFragment.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FLog.l( "ENTER");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        // Apply saved language
        SessionManager.getInstance().applySavedLanguage(this);

        FLog.l( "Set content view");

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // A null bundle means a first launch, so a new fragment is created. After recreation the
        // fragment manager restores it, and it is only looked up by tag.
        if (savedInstanceState == null)
        {
            FLog.l( "Create fragment");

            // Filled with the optional URL extra below before the fragment transaction is
            // committed.
            Bundle bundle = new Bundle();

            webViewFragment = new WebViewFragment();
            webViewFragment.setArguments(bundle);

            Intent intent = getIntent();
            if (intent != null)
            {
                String title = intent.getStringExtra("th.co.zaltefen.mpay.extra_title");
                String debugUrl = intent.getStringExtra("th.co.zaltefen.mpay.extra_url");

                if (title != null)
                {
                    SpannableString ss = ActivityUtil.getStyledText(getApplicationContext(), ActivityUtil.FontStyle.NORMAL, title);
                    getSupportActionBar().setTitle(ss);
                }

                // The URL is passed only when the caller supplies it; otherwise the bundle stays
                // empty.
                if (debugUrl != null)
                {
                    bundle.putString("th.co.zaltefen.mpay.extra_url", debugUrl);
                }
            }

            FLog.l( "Replace fragment");
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, webViewFragment, "content")
                    .commit();
        }
        else {
            webViewFragment = (WebViewFragment)getSupportFragmentManager().findFragmentByTag("content");
        }

        /** Session Timeout */
        FLog.l( "Set session timeout receiver");
        // Registered on every create, including recreation, and unregistered in onDestroy.
        registerSessionTimeoutReceiver();
        setupMenuButtons();

        // Start the SSL pinning check when requested by the caller
        Intent intent = getIntent();
        // The pinning flag defaults to false, so the service starts only when the caller asks for
        // it.
        if (intent.getBooleanExtra("th.co.zaltefen.mpay.extra_pinning_bss", false)) {
            Intent sslPinIntent = new Intent(this, SslPinIntentService.class);
            sslPinIntent.putExtra("th.co.zaltefen.mpay.extra_pinning_bss", true);
            this.startService(sslPinIntent);
        }
        FLog.l( "EXIT");
    }

    @Override
    public void onDestroy()
    {
        if (sessionTimeoutReceiver != null)
        {
            try
            {
                unregisterReceiver(sessionTimeoutReceiver);
            }
            catch (Throwable e)
            {
			/* ignore */
            }
            sessionTimeoutReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment gets each key first, and only keys it does not consume go to the default
        // handler.
        return webViewFragment.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        FLog.l( "ID: %d", id);

        if (id == android.R.id.home) {
            // Home acts as Back in the web view: a synthetic back key-down goes to the fragment,
            // and the activity finishes only if the fragment does not consume it or does not
            // exist.
            if (webViewFragment == null || !webViewFragment.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))) {
                finish();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
