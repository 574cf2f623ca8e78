/*
 * The bill-payment server's API: the reply's result keys and the endpoints, which are paths under
 * EasyBillsConfig.baseUrl (baseUrlProd in production mode). Each endpoint takes an HTML form POST
 * and answers JSON with resCode ("000" when done), resDesc and resDescTh.
 */
package com.garrovo.easybillsdk.util;

public final class ApiConstants {
	public static final String RES_CODE = "resCode";
	public static final String RES_DESC = "resDesc";
	public static final String RES_DESC_TH = "resDescTh";

	public static final String CHECK_TXN = "/checkTransaction";
	public static final String API_TRANSACTION_FEE = "/transactionFee";
	public static final String API_CHECK_EXPIRY = "/checkExpiry";
	public static final String API_UPDATE_EXPIRY = "/updateExpiry";
	public static final String API_PAYMENT_REQUEST = "/paymentRequest";
	public static final String API_CARD_PAYMENT = "/cardPayment";
	public static final String API_PAYMENT_RESPONSE = "/paymentResponse";

	private ApiConstants() {
	}
}
