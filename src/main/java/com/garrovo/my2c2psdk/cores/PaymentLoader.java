/*
 * Sends the card form's payment request (args "body": the PaymentRequest XML) to the gateway and
 * acts on its JSON reply. Status "P" means the card's bank asks for the 3-D Secure step: the
 * gateway's transaction reference goes to ThreeDSecureActivity (request 2, whose result
 * My3DSActivity passes on). Any other reply is the outcome and ends the form with it under
 * "Response"; no reply ends it with status "F".
 */
package com.garrovo.my2c2psdk.cores;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.garrovo.my2c2psdk.common.JsonLoader;

import java.util.Map;

import org.json.JSONObject;

public class PaymentLoader implements LoaderManager.LoaderCallbacks<JSONObject> {
	private final Context context;
	private final My3DSActivity activity;
	private final Map<String, String> args;
	private final String baseUrl;

	public PaymentLoader(Context context, My3DSActivity activity, Map<String, String> args, String baseUrl) {
		this.context = context;
		this.activity = activity;
		this.args = args;
		this.baseUrl = baseUrl;
	}

	@Override
	public Loader<JSONObject> onCreateLoader(int id, Bundle bundle) {
		return new JsonLoader(context, baseUrl, args);
	}

	@Override
	public void onLoadFinished(Loader<JSONObject> loader, JSONObject reply) {
		if (activity.isFinishing()) {
			return;
		}
		My2c2pResponse response;
		if (reply == null) {
			response = new My2c2pResponse();
			response.setStatus("F");
			response.setResponseDescription(String.valueOf(((JsonLoader) loader).error));
		} else if ("P".equals(reply.optString("status"))) {
			Intent intent = new Intent(activity, ThreeDSecureActivity.class);
			intent.putExtra("tranRef", reply.optString("tranRef"));
			activity.startActivityForResult(intent, 2);
			return;
		} else {
			response = new My2c2pResponse(reply);
		}
		Intent data = new Intent();
		data.putExtra("Response", response);
		activity.setResult(Activity.RESULT_OK, data);
		activity.finish();
	}

	@Override
	public void onLoaderReset(Loader<JSONObject> loader) {
	}
}
