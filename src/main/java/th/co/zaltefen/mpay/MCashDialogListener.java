/*
 * Handles both buttons of the dialog built by DialogHelper.showServerErrorDialog and dismisses it
 * after any button. Its package-visible fields are also the input that EducateMCashRunnable reads.
 */
package th.co.zaltefen.mpay;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.qualenor.RabbitCallback;
import com.qualenor.exception.ServerException;

import th.co.zaltefen.mpay.ui.WebViewActivity;

class MCashDialogListener implements DialogInterface.OnClickListener {

    final RabbitCallback callback;
    final Activity activity;
    final String customerId;
    final String mobileNo;
    final ServerException exception;

    MCashDialogListener(RabbitCallback callback, Activity activity, String customerId, String mobileNo, ServerException exception) {
        this.callback = callback;
        this.activity = activity;
        this.customerId = customerId;
        this.mobileNo = mobileNo;
        this.exception = exception;
    }

    @Override
    public void onClick(DialogInterface dialog, int buttonId) {
        // Positive: calls the callback's onDestroy2, then opens WebViewActivity at the platform
        // URL plus the fixed condition path.
        if (buttonId == DialogInterface.BUTTON_POSITIVE) {
            callback.onDestroy2();

            Intent intent = new Intent(activity, WebViewActivity.class);
            String path = "/mcash/condition/main";
            String platform = SessionManager.getInstance().getPlatform() + path;
            intent.putExtra("th.co.zaltefen.mpay.extra_url", platform);
            activity.startActivity(intent);
        } else if (buttonId == DialogInterface.BUTTON_NEGATIVE) {
            Bundle data = new Bundle();
            data.putString("com.qualenor.extra_customer_id", customerId);
            data.putString("com.qualenor.extra_mobile_no", mobileNo);
            callback.onStart(data);

            EducateMCashRunnable educateMCashRunnable = new EducateMCashRunnable(MCashDialogListener.this);
            Thread thread = new Thread(educateMCashRunnable);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
        dialog.dismiss();
    }
}
