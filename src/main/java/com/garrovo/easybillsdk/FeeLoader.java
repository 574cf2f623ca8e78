/*
 * Asks the bill server for the fee on this card (by its BIN) and amount; the answer's
 * "transactionFee" is shown on the form and the confirmation follows.
 */
package com.garrovo.easybillsdk;

import android.content.Context;
import android.view.View;

import com.garrovo.easybillsdk.util.EasyBillsUtils;
import com.garrovo.my2c2psdk.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeeLoader extends ApiCallbacks {
	private final EasyBillsPaymentActivity activity;

	public FeeLoader(Context context, EasyBillsPaymentActivity activity, String endpoint, Map<String, String> data) {
		super(context, endpoint, data);
		this.activity = activity;
	}

	@Override
	void onResult(JSONObject result, boolean success) throws JSONException {
		if (success) {
			activity.transactionFee = result.getString("transactionFee");
			activity.transactionFeeText.setText(EasyBillsUtils.formatAmountText(activity.currencyCode, activity.transactionFee));
			activity.findViewById(R.id.ll_transaction_fee).setVisibility(View.VISIBLE);
			activity.showConfirmation();
		} else {
			activity.finishWithError("", "", "", result);
		}
	}
}
