/*
 * Asks the bill server whether the stored card has expired ("expired": "Y"); if so the form asks
 * for its new expiry date in place of the masked one.
 */
package com.garrovo.easybillsdk;

import android.content.Context;
import android.view.View;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckExpiryLoader extends ApiCallbacks {
	private final EasyBillsPaymentActivity activity;

	public CheckExpiryLoader(Context context, EasyBillsPaymentActivity activity, String endpoint, Map<String, String> data) {
		super(context, endpoint, data);
		this.activity = activity;
	}

	@Override
	void onResult(JSONObject result, boolean success) throws JSONException {
		if (success) {
			boolean expired = "Y".equalsIgnoreCase(result.optString("expired"));
			activity.maskedExpiryInput.setVisibility(expired ? View.VISIBLE : View.GONE);
			activity.maskedExpiryText.setVisibility(expired ? View.GONE : View.VISIBLE);
		} else {
			activity.finishWithError("", "", "", result);
		}
	}
}
