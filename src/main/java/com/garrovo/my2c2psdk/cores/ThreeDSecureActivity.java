/*
 * The 3-D Secure step of a card payment (started by PaymentLoader with request 2): shows the card
 * bank's authentication page (My2c2pConfig.apiACSUrl, or apiACSUrlProd in production mode, with
 * the gateway's "tranRef") in a WebView. The page ends by going to an address carrying the
 * gateway's reply in its "paymentResponse" parameter; that reply is returned under "Response"
 * with RESULT_OK.
 */
package com.garrovo.my2c2psdk.cores;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreeDSecureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return finishOnReply(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (!finishOnReply(url)) {
					super.onPageStarted(view, url, favicon);
				}
			}
		});
		setContentView(webView);

		My2c2pConfig config = My2c2pConfig.getInstance(this);
		String acsUrl = config.isProductionMode ? config.apiACSUrlProd : config.apiACSUrl;
		webView.loadUrl(acsUrl + "?tranRef=" + Uri.encode(getIntent().getStringExtra("tranRef")));
	}

	/** Ends with the gateway's reply when the address carries it; true when it did. */
	private boolean finishOnReply(String url) {
		Uri uri = Uri.parse(url);
		String reply = uri.isHierarchical() ? uri.getQueryParameter("paymentResponse") : null;
		if (reply == null) {
			return false;
		}
		if (!isFinishing()) {
			My2c2pResponse response;
			try {
				response = new My2c2pResponse(new JSONObject(reply));
			} catch (JSONException e) {
				response = new My2c2pResponse();
				response.setStatus("F");
				response.setResponseDescription(e.getMessage());
			}
			Intent data = new Intent();
			data.putExtra("Response", response);
			setResult(RESULT_OK, data);
			finish();
		}
		return true;
	}
}
