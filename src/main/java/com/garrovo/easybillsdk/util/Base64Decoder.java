/*
 * Decodes Base64 text that may be broken into lines (the bundled configuration).
 */
package com.garrovo.easybillsdk.util;

import android.util.Base64;

public final class Base64Decoder {

	private Base64Decoder() {
	}

	public static byte[] decodeLines(String data) {
		return Base64.decode(data.replaceAll("\\s", ""), Base64.DEFAULT);
	}
}
