package th.co.zaltefen.mpay.ui;

import com.brirotec.util.ActivityUtil;
import com.qualenor.OnRabbitStateChangeListener;

/**
 * Listen to the Rabbit state change.
 * When the state becomes RECOVERY or LOAD_KEY, the progress dialog shows the recovery message.
 */
class RabbitStateListener implements OnRabbitStateChangeListener {

    final WebViewFragment fragment;
    final ProgressMessageDialog dialog;

    RabbitStateListener(WebViewFragment fragment, ProgressMessageDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onStateChanged(TopupState state) {
        if (state == TopupState.RECOVERY || state == TopupState.LOAD_KEY) {
            // The callback may arrive off the UI thread, so the dialog update is posted through
            // the fragment's UI thread helper.
            ActivityUtil.runOnFragmentUiThread(fragment.activity, fragment, new RabbitStateRecoveryTask(this));
        }
    }
}
