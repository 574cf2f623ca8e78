/*
 * The one progress dialog the bill screens show while a request runs; the loaders close it when
 * the answer comes.
 */
package com.garrovo.easybillsdk.util;

import android.app.Activity;
import android.app.ProgressDialog;

public final class DialogHelper {
	private static ProgressDialog dialog;

	private DialogHelper() {
	}

	public static void showProgress(Activity activity, String message) {
		dismiss();
		dialog = new ProgressDialog(activity);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.show();
	}

	public static void dismiss() {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				// its window is already gone with the activity
			}
			dialog = null;
		}
	}
}
