/*
 * Stand-in for Google Play services' availability check (play-services-base
 * GooglePlayServicesUtil), a host service this machine does not have. It reports the services as
 * present, as on a phone that has them, so the login screen goes on to register for push; the
 * error members give a plain dialog and text for a code.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    /** ConnectionResult.SUCCESS */
    public static final int SUCCESS = 0;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }

    /** No error of this stand-in can be solved by the user. */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage(getErrorString(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    public static String getErrorString(int errorCode) {
        return errorCode == SUCCESS ? "SUCCESS" : "UNKNOWN_ERROR_CODE(" + errorCode + ")";
    }
}
