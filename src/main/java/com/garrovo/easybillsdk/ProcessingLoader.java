/*
 * Sends the payment request to the bill server. Its answer gives the total to charge (bill plus
 * fee, kept as the activity's defaultAmount) and the way to charge it: with "merchantID" the card
 * goes through the card gateway (My3DSActivity, request 3, whose 3-D Secure step and reply come
 * back to the activity); without it the bill server charges the stored card itself (the card
 * payment request, loader 2).
 */
package com.garrovo.easybillsdk;

import android.content.Context;
import android.content.Intent;

import com.garrovo.easybillsdk.util.EasyBillsUtils;
import com.garrovo.my2c2psdk.cores.My2c2pSDK;
import com.garrovo.my2c2psdk.cores.My3DSActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessingLoader extends ApiCallbacks {
	private final EasyBillsPaymentActivity activity;

	public ProcessingLoader(Context context, EasyBillsPaymentActivity activity, String endpoint, Map<String, String> data) {
		super(context, endpoint, data);
		this.activity = activity;
	}

	@Override
	void onResult(JSONObject result, boolean success) throws JSONException {
		if (!success) {
			activity.finishWithError("", "", "", result);
			return;
		}
		activity.defaultAmount = result.getString("totalAmount");
		if (!result.has("merchantID")) {
			activity.getSupportLoaderManager().restartLoader(2, null, activity.createPaymentLoader());
			return;
		}

		EasyBillsSDK bill = activity.sdkData;
		EasyBillsConfig config = EasyBillsConfig.getInstance(context);
		My2c2pSDK card = new My2c2pSDK();
		card.version = EasyBillsUtils.isEmpty(bill.storeCardUniqueID) ? "7.0" : "7.1";
		card.merchantID = result.getString("merchantID");
		card.uniqueTransactionCode = result.getString("referenceNo");
		card.description = bill.description;
		card.amount = Double.parseDouble(activity.defaultAmount);
		card.currencyCode = activity.currencyCode;
		card.pan = bill.pan;
		card.panBank = bill.panBank;
		card.panCountry = bill.panCountry;
		card.securityCode = bill.securityCode;
		card.cardExpireMonth = bill.cardExpireMonth;
		card.cardExpireYear = bill.cardExpireYear;
		card.cardHolderName = bill.cardHolderName;
		card.cardHolderEmail = bill.cardHolderEmail;
		card.storedCardUniqueID = bill.storeCardUniqueID;
		card.isSaveStoredCard = bill.isSaveStoredCard;
		card.isEnableStoreCard = bill.isEnableStoreCard;
		card.privateKey = config.isProductionMode ? config.my2c2pKeyProd : config.my2c2pKey;
		card.isProductionMode = config.isProductionMode;
		// the card data were taken by the bill form (or given by the caller): no second form
		card.isPaymentUI = false;

		Intent intent = new Intent(activity, My3DSActivity.class);
		intent.putExtra("My2c2pSDK", card);
		activity.startActivityForResult(intent, 3);
	}
}
