/*
 * Base activity that listens, for its whole lifetime, for two app-internal broadcasts: a
 * connectivity change carrying isConnected and a pin check result carrying isOk. When connectivity
 * comes back it starts SslPinIntentService, and when a result reports failure it shows the SSL
 * pinning error dialog from DialogHelper. A service start the system refuses is remembered and
 * retried in onResume. onDestroy unregisters both receivers and dismisses a showing dialog.
 */
package th.co.zaltefen.mpay.ui.base;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.github.sahasbhop.flog.FLog;

import th.co.zaltefen.mpay.DialogHelper;
import th.co.zaltefen.mpay.SslPinIntentService;
import th.co.zaltefen.mpay.ui.GlobalNotificationActivity;

public abstract class BaseActivity extends GlobalNotificationActivity {
    private BroadcastReceiver connectivityReceiver;
    private BroadcastReceiver sslPinReceiver;
    /**
     * Kept so a new failure replaces a showing dialog instead of stacking a second one, and so
     * onDestroy can dismiss it.
     */
    protected Dialog sslPinDialog;
    /**
     * Set only when startService throws IllegalStateException; cleared at the start of each
     * attempt.
     */
    private boolean sslPinCheckPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate and unregistered in onDestroy, so broadcasts still arrive while
        // the activity is stopped.
        registerConnectivityReceiver();
        registerSslPinReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(sslPinCheckPending) {
            startSslPinCheck();
        }
    }

    private void startSslPinCheck() {
        // Cleared before the call so a successful start leaves nothing pending and a refused one
        // sets it again.
        sslPinCheckPending = false;
        Intent serviceIntent = new Intent(this, SslPinIntentService.class);
        try {
            startService(serviceIntent);
        } catch(IllegalStateException e) {
            // Background starts are refused on newer Android; retried when the activity resumes.
            sslPinCheckPending = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Errors from unregistering are swallowed and the field is cleared either way.
        if(connectivityReceiver != null) {
            try {
                unregisterReceiver(connectivityReceiver);
            } catch(Throwable ignored) {
            }

            connectivityReceiver = null;
        }

        if(sslPinReceiver != null) {
            try {
                unregisterReceiver(sslPinReceiver);
            } catch(Throwable ignored) {
            }

            sslPinReceiver = null;
        }

        if(sslPinDialog != null && sslPinDialog.isShowing()) {
            sslPinDialog.dismiss();
            sslPinDialog = null;
        }

        super.onDestroy();
    }

    private void onConnectivityChanged(Intent intent) {
        // A missing extra counts as disconnected, so no check starts.
        boolean isConnected = intent.getBooleanExtra("isConnected", false);
        FLog.l("isConnected: %s", isConnected);

        if(!isConnected) {
            return;
        }

        startSslPinCheck();
    }

    private void onSslPinChecked(Intent intent) {
        // A missing extra counts as a failed check and leads to the dialog.
        boolean isOk = intent.getBooleanExtra("isOk", false);
        FLog.j("SSL Pinning status (%s)", isOk ? "OK" : "NOT OK");

        if(isOk) {
            return;
        }

        // No dialog is shown for an activity that is already finishing.
        if(isFinishing()) {
            return;
        }

        // The dialog work runs on the UI thread; dismissing any showing dialog first keeps at most
        // one error dialog up.
        runOnUiThread(new Runnable() {
            public void run() {
                if(sslPinDialog != null && sslPinDialog.isShowing()) {
                    sslPinDialog.dismiss();
                }

                sslPinDialog = DialogHelper.showSslPinningError(BaseActivity.this);
                sslPinDialog.show();
            }
        });
    }

    private void registerConnectivityReceiver() {
        IntentFilter intentFilter = new IntentFilter("th.co.zaltefen.mpay.action_connectivity_changed");
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onConnectivityChanged(intent);
            }
        };

        // On API 33 and later the receiver is registered as not exported, so only broadcasts from
        // this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(connectivityReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(connectivityReceiver, intentFilter);
        }
    }

    private void registerSslPinReceiver() {
        IntentFilter intentFilter = new IntentFilter("th.co.zaltefen.mpay.action_ssl_pin_checked");
        sslPinReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onSslPinChecked(intent);
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(sslPinReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(sslPinReceiver, intentFilter);
        }
    }
}
