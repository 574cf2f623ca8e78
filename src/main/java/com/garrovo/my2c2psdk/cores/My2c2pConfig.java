/*
 * The card SDK's settings, one object per process: the gateway's addresses (payment request and
 * the 3-D Secure page, for test and production), the merchant key set by initPK, the production
 * flag My3DSActivity copies from the request, and an optional paymentUI that overrides the
 * request's choice of the form. The addresses come from the setting mpay.server.url (the server
 * stand-in on this machine): <base>/2c2p and <base>/2c2p/acs; without it they stay unset.
 */
package com.garrovo.my2c2psdk.cores;

import android.content.Context;

import com.garrovo.my2c2psdk.common.InvalidPrivateKeyException;
import com.garrovo.my2c2psdk.common.PaymentUtils;

public class My2c2pConfig {
	public boolean isProductionMode;
	public String paymentUI;
	public String privateKey;
	public String baseUrl;
	public String baseUrlProd;
	public String apiACSUrl;
	public String apiACSUrlProd;

	private static My2c2pConfig instance;

	public static synchronized My2c2pConfig getInstance(Context context) {
		if (instance == null) {
			instance = new My2c2pConfig();
			String server = System.getProperty("mpay.server.url");
			if (server != null) {
				instance.baseUrl = server + "/2c2p";
				instance.baseUrlProd = server + "/2c2p";
				instance.apiACSUrl = server + "/2c2p/acs";
				instance.apiACSUrlProd = server + "/2c2p/acs";
			}
		}
		return instance;
	}

	/** Keeps the merchant key the request carries; a missing key is refused. */
	public static void initPK(Context context, String key) throws InvalidPrivateKeyException {
		if (PaymentUtils.isEmpty(key)) {
			throw new InvalidPrivateKeyException("Invalid My2c2pKey");
		}
		getInstance(context).privateKey = key.trim();
	}
}
