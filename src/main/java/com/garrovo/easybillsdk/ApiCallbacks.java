/*
 * What the bill screens' loaders share: the request (an endpoint of ApiConstants and its fields)
 * goes to EasyBillsConfig's baseUrl, or baseUrlProd in production mode; when the answer comes the
 * progress dialog closes and onResult gets it. No answer becomes a result with the res_code_501
 * code and the cause as its description.
 */
package com.garrovo.easybillsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.garrovo.easybillsdk.util.ApiConstants;
import com.garrovo.easybillsdk.util.DialogHelper;
import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.common.JsonLoader;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

abstract class ApiCallbacks implements LoaderManager.LoaderCallbacks<JSONObject> {
	final Context context;
	private final String endpoint;
	private final Map<String, String> data;

	ApiCallbacks(Context context, String endpoint, Map<String, String> data) {
		this.context = context;
		this.endpoint = endpoint;
		this.data = data;
	}

	/** The server's answer; success is resCode "000". */
	abstract void onResult(JSONObject result, boolean success) throws JSONException;

	@Override
	public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
		EasyBillsConfig config = EasyBillsConfig.getInstance(context);
		return new JsonLoader(context, (config.isProductionMode ? config.baseUrlProd : config.baseUrl) + endpoint, data);
	}

	@Override
	public void onLoadFinished(Loader<JSONObject> loader, JSONObject result) {
		DialogHelper.dismiss();
		try {
			if (result == null) {
				result = new JSONObject();
				result.put(ApiConstants.RES_CODE, context.getString(R.string.res_code_501));
				result.put(ApiConstants.RES_DESC, String.valueOf(((JsonLoader) loader).error));
			}
			onResult(result, "000".equals(result.optString(ApiConstants.RES_CODE)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLoaderReset(Loader<JSONObject> loader) {
	}

	/** Ends the payment screen with the server's final answer, or with its error. */
	static void finishPayment(EasyBillsPaymentActivity activity, JSONObject result, boolean success) throws JSONException {
		if (success) {
			activity.restoreLocale();
			Intent intent = new Intent();
			intent.putExtra(EasyBillsResponse.RESPONSE, new EasyBillsResponse(result));
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		} else {
			activity.finishWithError("", "", "", result);
		}
	}
}
