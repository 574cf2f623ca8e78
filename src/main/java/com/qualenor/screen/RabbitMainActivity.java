/*
 * Hosts the card screens in one container and switches between them. Each callback below puts a
 * new fragment into layout_container, records it in currentFragment and, except for the two that
 * end the activity, starts a balance fetch with this activity as the callback. Back and Up look at
 * currentFragment. From the customer home screen they leave for the parent activity. From any
 * other screen they return to customer home with the customer id and mobile number as arguments.
 * The session timeout and the destroy callback both end the activity and clear the stored session
 * timestamp.
 */
package com.qualenor.screen;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.R;
import com.qualenor.DeviceUtil;
import com.qualenor.RabbitCallback;
import th.co.zaltefen.mpay.DialogHelper;
import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.ui.GlobalNotificationActivity;

public class RabbitMainActivity extends GlobalNotificationActivity implements RabbitCallback {

    /**
     * The fragment shown last. showFragment and onCreate keep it current, and onKeyDown and
     * onOptionsItemSelected choose their action from its type.
     */
    private Fragment currentFragment;
    private String customerId;
    private String mobileNo;

    /**
     * Leaves for the parent activity declared for this one. When Up must rebuild the task, the
     * TaskStackBuilder branch is taken. Otherwise the parent is started with
     * FLAG_ACTIVITY_CLEAR_TOP, which removes the activities above it, and this activity finishes.
     */
    private void navigateUp() {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        FLog.b("upIntent: %s", upIntent);
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
            FLog.b("Should up recreate task");
            TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
        } else {
            FLog.b("Navigate up to");
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(upIntent);
            finish();
        }
    }

    /**
     * Swaps the fragment into layout_container. A non-null bundle becomes the fragment's
     * arguments, which is how the customer id and mobile number reach it; with null, no arguments
     * are set. currentFragment is updated here, so key handling matches the screen now shown.
     */
    private void showFragment(Fragment fragment, Bundle savedInstanceState) {

        if (savedInstanceState != null) {
                fragment.setArguments(savedInstanceState);
        }

        currentFragment = fragment;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_container, fragment)
                .commit();
    }

    /**
     * Used by Back and Up from any secondary screen. The keys are the same ones HistoryFragment
     * reads back from its arguments.
     */
    protected void showCustomerFragment() {

        Bundle args = new Bundle();
        args.putString("com.qualenor.extra_customer_id", customerId);
        args.putString("com.qualenor.extra_mobile_no", mobileNo);

        CustomerHomeFragment fragment = new CustomerHomeFragment();
         showFragment(fragment, args);
    }

    /**
     * Shows the balance screen, then requests a balance fetch with this activity passed as the
     * RabbitCallback.
     */
    @Override
    public void onCreate2(Bundle savedInstanceState) {
        FLog.b("ENTER");

        showFragment(new BalanceFragment(), savedInstanceState);
        DeviceUtil.fetchBalance(getApplicationContext(), this);
    }

    /**
     * HistoryFragment calls this with a bundle holding the customer id and mobile number when it
     * returns to the main screen, so that bundle becomes the home fragment's arguments.
     */
    @Override
    public void onStart(Bundle savedInstanceState) {
        showFragment(new CustomerHomeFragment(), savedInstanceState);
        DeviceUtil.fetchBalance(getApplicationContext(), this);
    }

    @Override
    public void onResume2(Bundle savedInstanceState) {
        FLog.b("ENTER");
        showFragment(new TopupConfirmFragment(), savedInstanceState);
        DeviceUtil.fetchBalance(getApplicationContext(), this);
    }

    /**
     * Wrapped in runOnUiThread so the dialog is built on the UI thread whichever thread calls
     * this. Only when the user dismisses the dialog does the activity finish, clear the session
     * timestamp and broadcast the session-timeout action.
     */
    @Override
    public void onSessionTimeout() {
        FLog.b("ENTER");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = DialogHelper.showSimpleDialog(RabbitMainActivity.this, getString(R.string.session_timeout));
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialog.dismiss();
                        finish();

                        DialogHelper.clearSessionTimestamp(getApplicationContext());

                        Intent timeoutIntent = new Intent("th.co.zaltefen.mpay.action_session_timeout");
                        sendBroadcast(timeoutIntent);
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Ends the activity and clears the session timestamp, the same cleanup as a timeout but with
     * no dialog or broadcast.
     */
    @Override
    public void onDestroy2() {
        FLog.b("ENTER");
        finish();
        DialogHelper.clearSessionTimestamp(getApplicationContext());
    }

    @Override
    public void onSaveState(Bundle savedInstanceState) {
        FLog.b("ENTER");
        showFragment(new HistoryFragment(), savedInstanceState);
        DeviceUtil.fetchBalance(getApplicationContext(), this);
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        FLog.b("ENTER");
        showFragment(new TopupRequestFragment(), savedInstanceState);
        DeviceUtil.fetchBalance(getApplicationContext(), this);
    }

    /**
     * Calls super first, then passes the same result to every fragment the loop visits, so the
     * fragment that started a request also receives its result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FLog.b("ENTER");
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        FLog.l("ENTER");

        super.onCreate(savedInstanceState);
        // Applied before setContentView so the layout below inflates in the saved language.
        SessionManager.getInstance().applySavedLanguage(this);
        setContentView(R.layout.layout_rabbit_main);

        customerId = SessionManager.getInstance().getSessionCustomerId();
        mobileNo = SessionManager.getInstance().getSessionMobileNumber();

        // Check whether the activity is using the layout with the layout_container.
        // If so, and it isn't being restored from a previous state, add the first fragment
        if (findViewById(R.id.layout_container) != null && savedInstanceState == null) {

            // The argument keys match showCustomerFragment. On a restore this block is skipped and
            // currentFragment stays null, so Back falls to the default handling and Up goes to
            // customer home until a callback shows a screen.
            Bundle args = new Bundle();
            args.putString("com.qualenor.extra_customer_id", customerId);
            args.putString("com.qualenor.extra_mobile_no", mobileNo);

            // Create a new Fragment to be placed in the activity layout
            currentFragment = new CustomerHomeFragment();
            currentFragment.setArguments(args);
            // Add the fragment to the 'layout_container' FrameLayout
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_container, currentFragment, null)
                    .commit();

        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        FLog.l("EXIT");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a Back key press is intercepted, and only when the SE service reports a version.
        // Null, empty or whitespace-only text such as "  " leaves enabled false, and the key goes
        // to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {

            boolean enabled = false;
            String version = DeviceUtil.getSeServiceVersion(getApplicationContext());
            if (version != null && version.trim().length() > 0) {
                enabled = true;
            } else {
                enabled = false;
            }

            // Returning true consumes the key, so the default Back handling does not also act on
            // it.
            if (enabled && currentFragment instanceof CustomerHomeFragment) {
                navigateUp();
                return true;
            } else if (enabled &&
                    (currentFragment instanceof HistoryFragment ||
                            currentFragment instanceof TopupRequestFragment || currentFragment instanceof TopupConfirmFragment
            || currentFragment instanceof BalanceFragment)) {
                showCustomerFragment();
                return true;
            }
        }

        // Propogate to activity...
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up follows the same routing as Back but skips the SE version check. Any fragment other
        // than customer home, including none, leads back to customer home.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (currentFragment instanceof CustomerHomeFragment) {
                    navigateUp();
                } else {
                    showCustomerFragment();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

}
