/*
 * Static checks and formatting for the bill-payment screens. The checks shared with the card
 * SDK (emptiness, Luhn, free-text characters, email) are its PaymentUtils.
 */
package com.garrovo.easybillsdk.util;

import android.content.Context;

import com.garrovo.my2c2psdk.common.CountryInfo;
import com.garrovo.my2c2psdk.common.PaymentUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public final class EasyBillsUtils {

	private EasyBillsUtils() {
	}

	/** null, or a text (String, Editable) that is blank after trimming. */
	public static boolean isEmpty(Object value) {
		return PaymentUtils.isEmpty(value);
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	/** The card number with all but its first six and last four digits masked: 411111XXXXXX1111. */
	public static String formatCreditCardNumberForBilling(String pan) {
		if (pan == null) {
			return "";
		}
		String number = pan.replaceAll("\\s", "");
		if (number.length() < 10) {
			return number;
		}
		StringBuilder masked = new StringBuilder(number.substring(0, 6));
		for (int i = 6; i < number.length() - 4; i++) {
			masked.append('X');
		}
		return masked.append(number.substring(number.length() - 4)).toString();
	}

	public static String formatAmount(String currencyCode, double amount) {
		return formatAmountText(currencyCode, BigDecimal.valueOf(amount).toPlainString());
	}

	/** e.g. "THB 1,250.50" for 764 and "1250.5". */
	public static String formatAmountText(String currencyCode, String amount) {
		return CountryInfo.getCurrencySymbol(currencyCode) + " "
				+ String.format(Locale.US, "%,.2f", new BigDecimal(amount.trim()));
	}

	/** fee + amount, with two decimals and a dot: "101.50". */
	public static String sumAmount(String fee, double amount) {
		return new BigDecimal(fee.trim()).add(BigDecimal.valueOf(amount)).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/** SHA-1 in lower-case hex of the card number followed by its masked form. */
	public static String sha1(String pan, String maskedPan) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest((pan + maskedPan).getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean luhnCheck(String cardNo) {
		return PaymentUtils.isValidPan(cardNo);
	}

	public static boolean isContainSpecialCharacters(String text) {
		return PaymentUtils.containsInvalidCharacters(text);
	}

	public static boolean isValidEmail(String email) {
		return PaymentUtils.isValidEmail(email);
	}

	public static void showToast(Context context, String message) {
		PaymentUtils.showMessage(context, message);
	}
}
