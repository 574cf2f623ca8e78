/*
 * Sends the stored card's new expiry date to the bill server; once it is kept, the payment
 * request goes out (loader 1).
 */
package com.garrovo.easybillsdk;

import android.content.Context;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateExpiryLoader extends ApiCallbacks {
	private final EasyBillsPaymentActivity activity;

	public UpdateExpiryLoader(Context context, EasyBillsPaymentActivity activity, String endpoint, Map<String, String> data) {
		super(context, endpoint, data);
		this.activity = activity;
	}

	@Override
	void onResult(JSONObject result, boolean success) throws JSONException {
		if (success) {
			activity.getSupportLoaderManager().restartLoader(1, null, activity.createProcessingLoader());
		} else {
			activity.finishWithError("", "", "", result);
		}
	}
}
