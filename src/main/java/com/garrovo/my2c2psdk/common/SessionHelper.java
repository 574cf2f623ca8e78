/*
 * Readies the web session before a card payment is sent: the 3-D Secure step runs in a WebView
 * (ThreeDSecureActivity), whose pages from the card's bank may keep their session in cookies.
 */
package com.garrovo.my2c2psdk.common;

import android.content.Context;
import android.webkit.CookieManager;

public final class SessionHelper {

	private SessionHelper() {
	}

	public static void prepare(Context context) {
		CookieManager.getInstance().setAcceptCookie(true);
	}
}
