/*
 * Builds the app's custom dialogs from inflated layouts in the TranslucentDialog style, and holds
 * session and version helpers. Button handlers share one pattern: with a listener, the listener
 * gets the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE and is left to dismiss it; with null, the
 * button just dismisses. Builders return the dialog unshown except showAnonymousLimitDialog, which
 * shows its own. The session helpers share one preference key holding an elapsedRealtime stamp,
 * where -1 means no session.
 */
package th.co.zaltefen.mpay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.qualenor.RabbitCallback;
import com.qualenor.exception.ServerException;

import th.co.zaltefen.mpay.exception.SessionTimeOutException;
import th.co.zaltefen.mpay.ui.WebViewActivity;
import io.github.g00fy2.versioncompare.Version;

public class DialogHelper {

    /**
     * Looks up the message resource and delegates to showOkCancelDialog, so both button labels
     * come from resources.
     */
    public static Dialog showDialogByResId(Activity context, int messageResId, DialogInterface.OnClickListener clickListener) {
        String message = context.getString(messageResId);
        return showOkCancelDialog(context, message, clickListener);
    }

    public static Dialog showOkCancelDialog(Activity context, String message, DialogInterface.OnClickListener clickListener) {
        String positiveText = context.getString(R.string.ok);
        String negativeText = context.getString(R.string.cancel);
        return createDialog(context, message, positiveText, negativeText, clickListener);
    }

    /**
     * Creates a cancelable two-button dialog from layout_dialog_mpay_exit. Back closes it without
     * calling clickListener.
     */
    public static Dialog createDialog(final Activity context, String message, String positiveText, String negativeText, final DialogInterface.OnClickListener clickListener) {
        LayoutInflater inflater = context.getLayoutInflater();
        View contentView = inflater.inflate(R.layout.layout_dialog_mpay_exit, null);

        final Dialog dialog = new Dialog(context, R.style.TranslucentDialog);
        dialog.setContentView(contentView);
        dialog.setCancelable(true);

        TextView textView = (TextView) contentView.findViewById(R.id.text_message);
        textView.setText(message);

        Button okButton = (Button) contentView.findViewById(R.id.button_ok);
        okButton.setText(positiveText);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                } else {
                    dialog.dismiss();
                }
            }
        });

        Button cancelButton = (Button) contentView.findViewById(R.id.button_cancel);
        cancelButton.setText(negativeText);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                } else {
                    dialog.dismiss();
                }
            }
        });
        ActivityUtil.applyFontStyle(context, textView, ActivityUtil.FontStyle.NORMAL);
        ActivityUtil.applyFontStyle(context, okButton, ActivityUtil.FontStyle.NORMAL);
        ActivityUtil.applyFontStyle(context, cancelButton, ActivityUtil.FontStyle.NORMAL);

        return dialog;
    }

    /**
     * Shows the server error message with OK and Cancel. MCashDialogListener decides what each
     * button does with the callback and the customer details.
     */
    public static Dialog showServerErrorDialog(ServerException mcashError, Activity activity, RabbitCallback callback, String customerId, String mobileNo) {
        DialogInterface.OnClickListener clickListener = new MCashDialogListener(callback, activity, customerId, mobileNo, mcashError);
        return createDialog(activity, mcashError.getMessage(), activity.getString(R.string.ok), activity.getString(R.string.cancel), clickListener);
    }

    /**
     * Non-cancelable dialog showing minBalance unformatted. cimbt swaps the title, the description
     * and the OK label; otherwise the layout's own texts stay.
     */
    public static Dialog showLowBalanceDialog(Activity context, String minBalance, boolean cimbt, DialogInterface.OnClickListener clickListener) {
        LayoutInflater inflater = context.getLayoutInflater();
        View contentView = inflater.inflate(R.layout.layout_dialog_low_balance, null);

        final Dialog dialog = new Dialog(context, R.style.TranslucentDialog);
        dialog.setContentView(contentView);
        dialog.setCancelable(false);

        TextView titleText = (TextView) contentView.findViewById(R.id.text_title);

        TextView textBalanceValue = (TextView) contentView.findViewById(R.id.text_balance_value);
        TextView textBalanceUnit = (TextView) contentView.findViewById(R.id.text_balance_unit);
        TextView description = (TextView) contentView.findViewById(R.id.text_description);

        textBalanceValue.setText(minBalance);

        Button okButton = (Button) contentView.findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                } else {
                    dialog.dismiss();
                }
            }
        });

        Button cancelButton = (Button) contentView.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                } else {
                    dialog.dismiss();
                }
            }
        });

        if (cimbt) {
            titleText.setText(R.string.low_balance_cimbt_title);
            description.setText(R.string.low_balance_cimbt_description);
            okButton.setText(R.string.transfer);
        }

        ActivityUtil.applyFontStyle(context, titleText, ActivityUtil.FontStyle.NORMAL);
        ActivityUtil.applyFontStyle(context, textBalanceValue, ActivityUtil.FontStyle.NORMAL);
        ActivityUtil.applyFontStyle(context, textBalanceUnit, ActivityUtil.FontStyle.NORMAL);
        ActivityUtil.applyFontStyle(context, description, ActivityUtil.FontStyle.NORMAL);
        ActivityUtil.applyFontStyle(context, okButton, ActivityUtil.FontStyle.NORMAL);
        ActivityUtil.applyFontStyle(context, cancelButton, ActivityUtil.FontStyle.NORMAL);

        return dialog;
    }

    public static Dialog showSimpleDialog(Activity context, String message) {
        return showMessageDialog(context, message, null);
    }

    public static Dialog showMessageDialog(Activity context, String message, DialogInterface.OnClickListener clickListener) {
        return createSingleButtonDialog(context, message, null, clickListener);
    }

    /**
     * Gives the same result as showSimpleDialog: a single-button dialog whose OK only dismisses.
     */
    public static Dialog createAlertDialog(Activity context, String message) {
        return showMessageDialog(context, message, null);
    }

    public static Dialog createAlertDialogWithListener(Activity context, String message, DialogInterface.OnClickListener clickListener) {
        return showMessageDialog(context, message, clickListener);
    }

    /**
     * Non-cancelable, so back cannot close it and OK is the only way out. A null or empty
     * okButtonText keeps the layout's label.
     */
    public static Dialog createSingleButtonDialog(Activity context, String message, String okButtonText, final DialogInterface.OnClickListener clickListener) {
        LayoutInflater inflater = context.getLayoutInflater();
        View contentView = inflater.inflate(R.layout.layout_dialog_mpay, null);

        final Dialog dialog = new Dialog(context, R.style.TranslucentDialog);
        dialog.setContentView(contentView);
        dialog.setCancelable(false);

        TextView textView = (TextView) contentView.findViewById(R.id.text_message);
        textView.setText(message);

        Button okButton = (Button) contentView.findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                } else {
                    dialog.dismiss();
                }
            }
        });

        if (!TextUtils.isEmpty(okButtonText)) {
            okButton.setText(okButtonText);
        }

        ActivityUtil.applyFontStyle(context, textView, ActivityUtil.FontStyle.NORMAL);
        ActivityUtil.applyFontStyle(context, okButton, ActivityUtil.FontStyle.NORMAL);

        return dialog;
    }

    /**
     * Returns null without a context. The message gets the tag of the first failed endpoint
     * recorded by SslPinIntentService, e.g. the ssl_pinning_error text plus " (GAT)". OK clears
     * user preferences and ends the process with System.exit, so nothing after that call runs.
     */
    public static Dialog showSslPinningError(Activity context) {
        if (context == null) return null;

        String message = context.getString(R.string.ssl_pinning_error);
        if (!TextUtils.isEmpty(SessionManager.getInstance().failedPinEndpoint)) {
            message += " " + SessionManager.getInstance().failedPinEndpoint;
        }

        return showMessageDialog(context, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SessionManager.getInstance().clearUserPreferences();
                dialog.dismiss();
                System.exit(0);
            }
        });
    }


    /**
     * Because a listener is given, OK opens the store page but leaves the dialog open. The
     * activity finishes only on dismissal, which setCancelable(true) lets back trigger.
     */
    public static Dialog showFinishOnDismissDialog(final Activity context, String message) {
        Dialog dialog = showMessageDialog(context, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogHelper.openAppStorePage(context);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                context.finish();
            }
        });
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * A stored -1 just stores now. Otherwise a gap over 600,000 ms throws SessionTimeOutException
     * and keeps the old stamp, while a shorter gap stores now. Example: stored 1,000,000 and now
     * 1,500,000 give a gap of 500,000, so the stamp becomes 1,500,000. At 1,700,000 the gap is
     * 700,000 and the method throws. elapsedRealtime restarts at boot, so after a reboot the gap
     * can be negative, which is not a timeout.
     */
    public static long refreshSessionTimestamp(Context context) throws SessionTimeOutException {
        SharedPreferences prefes = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        long prefElapsedRealtime = prefes.getLong("th.co.zaltefen.mpay.pref_elapsed_realtime_ms", -1);
        long elapsedRealtime = SystemClock.elapsedRealtime();

        if (prefElapsedRealtime == -1) {
            prefes.edit().putLong("th.co.zaltefen.mpay.pref_elapsed_realtime_ms", elapsedRealtime).apply();
        } else {
            boolean isSessionTimeOut = (elapsedRealtime - prefElapsedRealtime) > 10 * 60 * 1000;
            if (isSessionTimeOut) {
                FLog.j("Session time out!!");

                throw new SessionTimeOutException();
            } else {
                prefes.edit().putLong("th.co.zaltefen.mpay.pref_elapsed_realtime_ms", elapsedRealtime).apply();
            }
        }
        // apply() updates the in-memory preferences at once, so this reads back the stamp just
        // written.
        return prefes.getLong("th.co.zaltefen.mpay.pref_elapsed_realtime_ms", -1);
    }

    /**
     * Returns the string only while the fragment is added to a live, non-finishing activity. Any
     * other case, including an exception from getString, returns an empty string, never null.
     */
    public static String getFragmentStringSafe(Fragment fragment, int resId) {
        String text = null;
        try {
            if (fragment.isAdded() && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                text = fragment.getString(resId);
            }
        } catch (Exception e) {
            //Ignore
        }
        return text == null ? "" : text;
    }

    /**
     * True when myVersion is lower than publicVersion, e.g. "1.2.0" against "1.3.0". Null or blank
     * input returns false. So does a myVersion made only of dots and dashes, because split drops
     * the trailing empty pieces and leaves zero parts.
     */
    public static boolean isVersionNewer(Context context, String publicVersion, String myVersion) {
        if (publicVersion == null
                || publicVersion.trim().length() == 0
                || myVersion == null
                || myVersion.trim().length() == 0
                || myVersion.split("\\.|-").length == 0) {
            return false;
        }
        return new Version(myVersion).isLowerThan(publicVersion);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start this. If no app handles market:
     * URIs, startActivity throws ActivityNotFoundException.
     */
    public static void openAppStorePage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Writes the -1 sentinel, so the next refreshSessionTimestamp starts a new stamp instead of
     * measuring a timeout.
     */
    public static void clearSessionTimestamp(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        prefs.edit().putLong("th.co.zaltefen.mpay.pref_elapsed_realtime_ms", -1).apply();
    }

    /**
     * Shows the dialog right away. Either button dismisses it; the positive one also opens
     * WebViewActivity at the session platform URL with path appended.
     */
    public static void showAnonymousLimitDialog(final Activity activity, Resources resources, final String path) {
        Dialog dialog = createDialog(activity, resources.getString(R.string.anonymous_payment_limit),
                resources.getString(R.string.anonymous_add_info),
                resources.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            String platform = SessionManager.getInstance().getPlatform() + path;
                            Intent intent = new Intent(activity, WebViewActivity.class);
                            intent.putExtra("th.co.zaltefen.mpay.extra_url", platform);
                            activity.startActivity(intent);
                        }
                    }
                });
        dialog.show();
    }

    /**
     * resultCode stays null when the response or its data is missing. The method returns true only
     * for the three listed codes, and null matches none of them.
     */
    public static boolean isMCashEducateError(ServerException exception) {
        String resultCode = null;
        if (exception.getResponse() != null && exception.getResponse().data != null) {
            resultCode = exception.getResponse().data.respCode;
        }

        FLog.n("resultCode: %s", resultCode);

        boolean isMCashEducateError = "1141".equals(resultCode)
                || "1118".equals(resultCode)
                || "1706".equals(resultCode);
        FLog.n("showEducateMCashDialog: %s", isMCashEducateError);

        return isMCashEducateError;
    }
}
