package th.co.zaltefen.mpay.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.brirotec.util.RootChecker;

import java.util.concurrent.CountDownLatch;

import th.co.zaltefen.mpay.DialogHelper;
import th.co.zaltefen.mpay.SessionManager;

/**
 * Launch screen: waits at least 1.5 seconds, stops on rooted devices, and otherwise opens the next
 * screen for the session and preferences.
 */
public class SplashScreenActivity extends AppCompatActivity {

    private boolean backPressed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null)
        {
            int flags = intent.getFlags();
            boolean isBroughtToFront = ((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0);

            FLog.l("flags: %d", flags);
            FLog.l("isBroughtToFront: %s", isBroughtToFront);

            // When the task is only brought to the front, the existing screens are kept and this
            // splash closes without routing.
            if (isBroughtToFront)
            {
                finish();
                return;
            }
        }

        // Apply saved language
        SessionManager.getInstance().applySavedLanguage(this);

        setContentView(R.layout.activity_splash);

        TextView label = (TextView) findViewById(R.id.textView1);
        ActivityUtil.setFontStyle(this, label, ActivityUtil.FontStyle.NORMAL);

        // Released by the delay thread; the second thread waits on it before routing, which keeps
        // the minimum display time.
        final CountDownLatch latch = new CountDownLatch(1);

        // Minimum splash delay
        new Thread()
        {
            public void run()
            {
                SystemClock.sleep(1500);

                FLog.l("Finish delay");
                latch.countDown();
            }
        }.start();

        // Wait for the delay, then decide which screen to open
        new Thread()
        {
            public void run()
            {
                try
                {
                    latch.await();
                }
                catch (InterruptedException e)
                {
                    // ignore
                }

                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        FLog.l("All processes are finished");

                        // A back press during the delay cancels routing, so no next screen is
                        // opened.
                        if (backPressed)
                        {
                            return;
                        }

                        boolean isRooted = RootChecker.isDeviceRooted();
                        FLog.l("isDeviceRooted: %s", isRooted);

                        if (isRooted)
                        {
                            String message = getString(R.string.root_detected_message);
                            String buttonText = getString(R.string.root_detected_exit);

                            Dialog dialog = DialogHelper.createSingleButtonDialog(SplashScreenActivity.this, message, buttonText, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                    finish();
                                }
                            });

                            // Cannot be cancelled, so on a rooted device the only way on is the
                            // exit button.
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                        else
                        {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            Intent intent = null;

                            // Check current session
                            if(!SessionManager.getInstance().isForceLogin()) {
                                String customerId = SessionManager.getInstance().getSessionCustomerId();
                                String mobileNumber = SessionManager.getInstance().getSessionMobileNumber();
                                long sessionTimeMs = preferences.getLong("th.co.zaltefen.mpay.pref_session_time_ms", 0);
                                long currentTimeMs = System.currentTimeMillis();

                                FLog.l("customerId: %s, mobileNumber: %s", customerId, mobileNumber);

                                boolean loginNewSeesion = true;
                                // A session is resumed only if it was saved less than 10 minutes
                                // ago (10 * 60 * 1000 = 600000 ms); a stored time of 0 means no
                                // session.
                                if (sessionTimeMs > 0 && (currentTimeMs - sessionTimeMs) < (10 * 60 * 1000))
                                    loginNewSeesion = false;

                                FLog.l("currentTimeMs: %d, sessionTimeMs: %d", currentTimeMs, sessionTimeMs);

                                if (!loginNewSeesion && customerId != null && mobileNumber != null) {
                                    FLog.l("Continue session");

                                    intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                                }
                            }
                            // Demo mode replaces the stored customer names and always opens the
                            // demo screen, even over a resumed session.
                            if(SessionManager.getInstance().isRabbitDemo()) {
                                SessionManager.getInstance().setSessionCustomerId("200000000000001");
                                SessionManager.getInstance().setSessionMobileNumber("0900000000");
                                intent = new Intent(SplashScreenActivity.this,MainDemoActivity.class);

                            }
                            if (intent == null)
                            {
                                boolean isLanguageSelected = preferences.getBoolean("th.co.zaltefen.mpay.pref_is_language_selected", false);
                                // Quick start defaults to true, so it shows until the preference
                                // is saved as false.
                                boolean isQuickStart = preferences.getBoolean(getString(R.string.pref_quick_start), true);

                                if(!isLanguageSelected )
                                {
                                    FLog.l("Quick Start Guide");
                                    intent = new Intent(SplashScreenActivity.this, SelectLanguageActivity.class);
                                }
                                else if(isQuickStart) {
                                    FLog.l("Quick Start Guide");
                                    intent = new Intent(SplashScreenActivity.this, QuickStartActivity.class);
                                }else {
                                    FLog.l("Login");
                                    intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                                }
                            }
                            // This splash is not finished here and stays in the back stack under
                            // the next screen.
                            startActivity(intent);
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ( keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                backPressed = true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
