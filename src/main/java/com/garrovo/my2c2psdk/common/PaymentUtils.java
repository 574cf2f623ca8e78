/*
 * Static checks and formatting used by the card payment form and its request: emptiness, card
 * number (digits and Luhn check sum), characters refused in free text, email, amounts in the
 * currency's own decimals, the request hash, and a short message to the user.
 */
package com.garrovo.my2c2psdk.common;

import android.content.Context;
import android.util.Patterns;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Currency;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class PaymentUtils {
	/** Characters that would break the XML request or the gateway's text fields. */
	private static final Pattern INVALID_CHARACTERS = Pattern.compile("[<>&\"%;\\\\{}\\[\\]|^~`$#*=]");

	private PaymentUtils() {
	}

	/** null, or a text (String, Editable) that is blank after trimming. */
	public static boolean isEmpty(Object value) {
		return value == null || (value instanceof CharSequence && value.toString().trim().length() == 0);
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	/** Digits only, passing the Luhn check sum. */
	public static boolean isValidPan(String pan) {
		if (pan == null || !pan.matches("\\d+")) {
			return false;
		}
		int sum = 0;
		boolean doubled = false;
		for (int i = pan.length() - 1; i >= 0; i--) {
			int digit = pan.charAt(i) - '0';
			if (doubled) {
				digit *= 2;
				if (digit > 9) {
					digit -= 9;
				}
			}
			sum += digit;
			doubled = !doubled;
		}
		return sum % 10 == 0;
	}

	public static boolean containsInvalidCharacters(String text) {
		return text != null && INVALID_CHARACTERS.matcher(text).find();
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	public static void showMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * The amount as a plain number with the currency's decimals, e.g. "100.00" for 764 (THB);
	 * two decimals for an unknown currency.
	 */
	public static String formatAmount(String currencyCode, double amount) {
		Currency currency = currency(currencyCode);
		int digits = currency == null || currency.getDefaultFractionDigits() < 0 ? 2 : currency.getDefaultFractionDigits();
		return BigDecimal.valueOf(amount).setScale(digits, RoundingMode.HALF_UP).toPlainString();
	}

	/** HMAC-SHA1 of the data keyed with the merchant's secret key, in upper-case hex. */
	public static String generateHash(String data, String secretKey) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The currency of an ISO 4217 code, numeric ("764") or alphabetic ("THB"); null if unknown. */
	static Currency currency(String code) {
		if (isEmpty(code)) {
			return null;
		}
		String trimmed = code.trim();
		for (Currency currency : Currency.getAvailableCurrencies()) {
			if (trimmed.equals(String.valueOf(currency.getNumericCode())) || trimmed.equalsIgnoreCase(currency.getCurrencyCode())) {
				return currency;
			}
		}
		return null;
	}
}
