/*
 * Checks the request for a transaction check and then either closes at once with an error result
 * or starts a CheckTxnLoader behind a progress dialog. onCreate reads EasyBillsSDK from the PARAMS
 * extra and sets external-API mode from the shared config. Any validation error is stored in
 * pendingResult, and the request starts only when pendingResult stays empty. onResume turns a
 * missing params object, or a non-empty pendingResult, into a returned response through
 * finishWithResult. That response always carries status "F", and codes found in the JSON override
 * the ones passed in.
 */
package com.garrovo.easybillsdk;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import com.garrovo.easybillsdk.util.ApiConstants;
import com.garrovo.easybillsdk.util.EasyBillsUtils;
import com.garrovo.easybillsdk.util.DialogHelper;
import com.garrovo.my2c2psdk.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EasyBillsCheckTxnActivity extends FragmentActivity {
	private EasyBillsSDK sdkParams;
	private boolean isExternalApi;
	/**
	 * Holds the first validation error as JSON; it stays empty when every check passes, and that
	 * empty state is what starts the loader.
	 */
	private JSONObject pendingResult = null;
	
	/**
	 * Builds the response from the given code and description, adds the transaction id and the
	 * formatted pan from sdkParams, then overwrites them with any matching keys in resObject. A
	 * JSONException skips both setResult and finish, so the activity stays open.
	 */
	public final void finishWithResult(String resCode, String resDesc, JSONObject resObject) {
		try {
			EasyBillsResponse easyBillsResponse = new EasyBillsResponse();
			easyBillsResponse.setStatus("F");
			easyBillsResponse.setResCode(resCode);
			easyBillsResponse.setResDesc(resDesc);	
			
			if(sdkParams != null) {
				easyBillsResponse.setTransactionId(sdkParams.transactionID);
				easyBillsResponse.setPan(EasyBillsUtils.formatCreditCardNumberForBilling(sdkParams.pan));
			}
			
			if(resObject != null) {						
				if (resObject.has(ApiConstants.RES_DESC))
					easyBillsResponse.setResDesc(resObject.getString(ApiConstants.RES_DESC));
				
				if (resObject.has(ApiConstants.RES_CODE))
					easyBillsResponse.setResCode(resObject.getString(ApiConstants.RES_CODE));
				
				if (resObject.has("ref1"))
					easyBillsResponse.setRef1(resObject.getString("ref1"));
				
				if (resObject.has("transactionId"))
					easyBillsResponse.setTransactionId(resObject.getString("transactionId"));
				
			}
			Intent data = new Intent();
			data.putExtra(EasyBillsResponse.RESPONSE, easyBillsResponse);
			setResult(RESULT_OK, data);
			finish();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			sdkParams = bundle.getParcelable(EasyBillsSDK.PARAMS);		
			if(sdkParams != null) {
				// External mode is on only when the config value equals "Y", ignoring case; a null
				// or empty value leaves it false.
				if(EasyBillsUtils.isNotEmpty(EasyBillsConfig.getInstance(this).externalAPI)){
					isExternalApi = EasyBillsConfig.getInstance(this).externalAPI.equalsIgnoreCase("Y");
				}
																			
				// Writes the caller's production flag into the shared config singleton, so later
				// readers of that config see this request's mode.
				EasyBillsConfig.getInstance(this).isProductionMode = sdkParams.isProductionMode;
				
				pendingResult = new JSONObject();
					
				// The checks run in order and record only the first failure: missing access key
				// (external mode only), then missing transaction id, then missing ref1.
				try {
					if (isExternalApi && 
							EasyBillsUtils.isEmpty(sdkParams.accessKey)) {					
						pendingResult.put(ApiConstants.RES_DESC, getResources().getString(R.string.res_desc_411));
						pendingResult.put(ApiConstants.RES_CODE, getResources().getString(R.string.res_code_411));
					} else if (EasyBillsUtils.isEmpty(sdkParams.transactionID)) {
						pendingResult.put(ApiConstants.RES_DESC, getResources().getString(R.string.res_desc_412));
						pendingResult.put(ApiConstants.RES_CODE, getResources().getString(R.string.res_code_412));
					} else if(EasyBillsUtils.isEmpty(sdkParams.ref1)) {
						pendingResult.put(ApiConstants.RES_DESC, getResources().getString(R.string.res_desc_309));
						pendingResult.put(ApiConstants.RES_CODE, getResources().getString(R.string.res_code_309));						
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					try {
						pendingResult.put(ApiConstants.RES_DESC, e.getMessage());
						pendingResult.put(ApiConstants.RES_CODE, getResources().getString(R.string.res_code_501));
					} catch (JSONException e1) {
						
					}
				} catch (Exception e) {	
					e.printStackTrace();
					try {
						pendingResult.put(ApiConstants.RES_DESC, e.getMessage());
						pendingResult.put(ApiConstants.RES_CODE, getResources().getString(R.string.res_code_501));
					} catch (JSONException e1) {
						
					}
				}
				
				
				// pendingResult was just created and is never null here, so the length test alone
				// decides whether the request is sent.
				if(pendingResult == null || (pendingResult != null && pendingResult.length() == 0)) {
					LoaderManager lm = this.getSupportLoaderManager();			
					Map<String, String > param = new HashMap<String, String>();
					param.put("transactionId", sdkParams.transactionID);
					param.put("ref1", sdkParams.ref1);
					// The access key goes into the request parameters only in external mode, which
					// matches the first validation check.
					if(isExternalApi) {
						param.put("accessKey", sdkParams.accessKey);
					}
					
					DialogHelper.showProgress(this, getResources().getString(R.string.eb_checking));
					// restartLoader replaces any earlier loader registered under id 5 rather than
					// reusing its result.
					lm.restartLoader(5, null, new CheckTxnLoader(this, this, ApiConstants.CHECK_TXN , param));
				}
			}

		}
		

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// With no bundle or no params object, the activity ends on its first resume with code 201.
		if(sdkParams == null) {
			finishWithResult(getResources().getString(R.string.res_code_201),
					getResources().getString(R.string.res_desc_201), null);
		} else {
			if(pendingResult != null && pendingResult.length() > 0) {
				// The empty code and description are overwritten by the resCode and resDesc that
				// the validation step put into pendingResult.
				finishWithResult("", "", pendingResult);
			}
		}
	}	

	
}
