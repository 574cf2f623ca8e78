package com.qualenor;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.qualenor.OnRabbitStateChangeListener.TopupState;

import th.co.zaltefen.mpay.ui.ProgressMessageDialog;

/**
 * Help showing progress.
 */
public class TopupProgressHelper {
    
    /** The dialog. */
    private ProgressMessageDialog dialog;
    
    /** The activity. */
    private Activity activity;
    
    /**
     * Instantiates a new topup progress helper.
     * 
     * @param activity the activity
     */
    public TopupProgressHelper(Activity activity) {
        this.activity = activity;
        // Created once and reused, so repeated state updates only change the message and
        // visibility of one dialog.
        dialog = createDialog();
    }

    /**
     * Create progress dialog.
     * 
     * @return the progress message dialog
     */
    private ProgressMessageDialog createDialog() {
        ProgressMessageDialog dialog = new ProgressMessageDialog(activity);
        dialog.setMessage(activity.getString(R.string.message_progress));
        // Not cancelable, so the user cannot dismiss it while recovery or key loading is in
        // progress.
        dialog.setCancelable(false);
        return dialog;
    }
    
    /**
     * Dismiss dialog.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    
    /**
     * Update progress dialog.
     * 
     * @param state the state
     * @param fragment the fragment
     */
    public void updateState(final TopupState state, final Fragment fragment) {
        // RECOVERY and LOAD_KEY both show the same under-recovery message. States other than these
        // and NORMAL leave the dialog unchanged.
        if (state == TopupState.RECOVERY || state == TopupState.LOAD_KEY) {
            ActivityUtil.runOnUiThread(fragment, new Runnable() {

                @Override
                public void run() {
                    dialog.setMessage(activity.getString(R.string.error_rabbit_under_recovery));
                    if (!dialog.isShowing()) {
                        FLog.b("Show dialog");
                        dialog.show();
                    }
                }
            });
        } else if (state == TopupState.NORMAL) {
            // isShowing is read on the UI thread, after any show that was posted before it.
            ActivityUtil.runOnUiThread(fragment, new Runnable() {

                @Override
                public void run() {
                    if (dialog.isShowing()) {
                        FLog.b("Dismiss dialog");
                        dialog.dismiss();
                    }
                }
            });
        }

    }
    
}
