package th.co.zaltefen.mpay.ui;

import android.content.DialogInterface;

/**
 * The exit question's buttons on the registration screen: OK logs the customer out, any other
 * button only closes the question.
 */
public class ExitConfirmListener implements DialogInterface.OnClickListener {

    private final RegisterSuccessActivity activity;

    public ExitConfirmListener(RegisterSuccessActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            activity.logout();
        }
    }
}
