/*
 * Sends the educate alert off the main thread. It reads the activity, the server response, the
 * customer id and the mobile number straight from the MCashDialogListener that started it.
 */
package th.co.zaltefen.mpay;

import com.github.sahasbhop.flog.FLog;
import com.qualenor.RabbitSimManager;

class EducateMCashRunnable implements Runnable {

    final MCashDialogListener listener;

    EducateMCashRunnable(MCashDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        FLog.l("Alert educate mCASH..");

        RabbitSimManager driver = RabbitSimManager.getInstance(listener.activity);
        driver.sendEducateAlert(listener.exception.getResponse(), listener.customerId, listener.mobileNo);
    }
}
