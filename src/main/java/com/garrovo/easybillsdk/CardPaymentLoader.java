/*
 * Has the bill server charge the card itself (a stored card); its answer is the payment's result.
 */
package com.garrovo.easybillsdk;

import android.content.Context;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CardPaymentLoader extends ApiCallbacks {
	private final EasyBillsPaymentActivity activity;

	public CardPaymentLoader(Context context, EasyBillsPaymentActivity activity, String endpoint, Map<String, String> data) {
		super(context, endpoint, data);
		this.activity = activity;
	}

	@Override
	void onResult(JSONObject result, boolean success) throws JSONException {
		finishPayment(activity, result, success);
	}
}
