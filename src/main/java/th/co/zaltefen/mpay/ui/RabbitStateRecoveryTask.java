/*
 * Runnable that replaces the progress dialog's text with the recovery error string;
 * RabbitStateListener runs it on the fragment's UI thread.
 */
package th.co.zaltefen.mpay.ui;

import com.brirotec.mpay.R;

class RabbitStateRecoveryTask implements Runnable {

    private final RabbitStateListener listener;

    RabbitStateRecoveryTask(RabbitStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.dialog.setMessage(listener.fragment.activity.getString(R.string.error_rabbit_under_recovery));
    }
}
