/*
 * Asks the bill server for a transaction's state (ApiConstants.CHECK_TXN) and ends the check
 * screen with it; an error answer ends it through finishWithResult.
 */
package com.garrovo.easybillsdk;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckTxnLoader extends ApiCallbacks {
	private final EasyBillsCheckTxnActivity activity;

	public CheckTxnLoader(FragmentActivity context, EasyBillsCheckTxnActivity activity, String endpoint, Map<String, String> data) {
		super(context, endpoint, data);
		this.activity = activity;
	}

	@Override
	void onResult(JSONObject result, boolean success) throws JSONException {
		if (success) {
			Intent intent = new Intent();
			intent.putExtra(EasyBillsResponse.RESPONSE, new EasyBillsResponse(result));
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		} else {
			activity.finishWithResult("", "", result);
		}
	}
}
