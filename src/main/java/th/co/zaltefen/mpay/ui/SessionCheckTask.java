package th.co.zaltefen.mpay.ui;

import com.github.sahasbhop.flog.FLog;

import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.protocol.ProtocolException;
import th.co.zaltefen.mpay.protocol.UserInformationProtocol;

/**
 * Checks the registered customer's session at the platform (get.user.information), then dismisses
 * the screen's loading dialog. A customer the platform knows becomes the app's session (as the
 * login makes it) and gets the subtitle with the first name; one it does not know (the session has ended) is logged out. When the platform can't be reached
 * the screen is only unblocked.
 */
public class SessionCheckTask extends Thread {

    private final RegisterSuccessActivity activity;

    public SessionCheckTask(RegisterSuccessActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        UserInformationProtocol.UserInformationResult result = null;
        try {
            result = UserInformationProtocol.getUserInformation(activity, activity.customerId, activity.mobileNumber);
        } catch (ProtocolException e) {
            FLog.n("Error: %s", e.toString());
        }
        final UserInformationProtocol.UserInformationResult checked = result;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.loadingDialog.dismiss();
                if (checked == null) {
                    return;
                }
                if (checked.success) {
                    SessionManager.getInstance().setSessionCustomerId(activity.customerId);
                    SessionManager.getInstance().setSessionMobileNumber(activity.mobileNumber);
                    activity.showSubtitle(checked.firstName);
                } else {
                    activity.logout();
                }
            }
        });
    }
}
