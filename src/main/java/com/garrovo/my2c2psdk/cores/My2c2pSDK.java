/*
 * The card payment request handed to My3DSActivity under the "My2c2pSDK" extra: merchant and
 * transaction, amount and currency, card data (or a stored card's id), the recurring and
 * installment options, and the mode flags. A new request has empty texts, -1 for the unset
 * numbers (installment period, recurring interval and count) and 0 amounts.
 */
package com.garrovo.my2c2psdk.cores;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Every field is public and set directly by the caller, and the class checks none of them.
 * writeToParcel and the Parcel constructor carry all 39 fields across the Intent.
 */
public class My2c2pSDK implements Parcelable {
	public String version = "";
	public String merchantID = "";
	public String uniqueTransactionCode = "";
	public String description = "";
	/**
	 * amount, recurringAmount and maxAccumulateAmt travel together as one double array, in that
	 * order.
	 */
	public double amount;
	public String currencyCode = "";
	public String pan = "";
	public String panBank = "";
	public String panCountry = "";
	public String securityCode = "";
	public String cardExpireMonth = "";
	public String cardExpireYear = "";
	public String cardHolderName = "";
	public String cardHolderEmail = "";
	public String storedCardUniqueID = "";
	public String privateKey = "";
	public String secretKey = "";
	public String payCategoryID = "";
	public String userDefined1 = "";
	public String userDefined2 = "";
	public String userDefined3 = "";
	public String userDefined4 = "";
	public String userDefined5 = "";
	public boolean isRecurring;
	public String invoicePrefix = "";
	public double recurringAmount;
	public boolean isAllowAccumulate;
	public double maxAccumulateAmt;
	/**
	 * The -1 defaults mark an interval, count or period that was not set. They survive the parcel
	 * unchanged because the ints are copied as they are.
	 */
	public int recurringInterval = -1;
	public int recurringCount = -1;
	public String chargeNextDate = "";
	public boolean isIppTransaction;
	public int installmentPeriod = -1;
	public String interestType = "";
	public String promotion = "";
	public boolean isSaveStoredCard;
	public boolean isEnableStoreCard;
	public boolean isPaymentUI;
	public boolean isProductionMode;

	public My2c2pSDK() {
	}

	/**
	 * Reads four arrays in the order they were written: 26 strings, then 3 doubles, 3 ints and 7
	 * booleans. Parcel's typed array readers need the stored length to equal the length of the
	 * array passed in, and fail otherwise. Adding a field therefore means growing the matching
	 * array here and its list in writeToParcel together.
	 */
	private My2c2pSDK(Parcel in) {
		String[] texts = new String[26];
		in.readStringArray(texts);
		// Index n here is slot n of the string list in writeToParcel; for example, slot 14 is
		// privateKey and slot 8 is securityCode.
		version = texts[0];
		merchantID = texts[1];
		uniqueTransactionCode = texts[2];
		description = texts[3];
		currencyCode = texts[4];
		pan = texts[5];
		panBank = texts[6];
		panCountry = texts[7];
		securityCode = texts[8];
		cardExpireMonth = texts[9];
		cardExpireYear = texts[10];
		cardHolderName = texts[11];
		cardHolderEmail = texts[12];
		storedCardUniqueID = texts[13];
		privateKey = texts[14];
		secretKey = texts[15];
		payCategoryID = texts[16];
		userDefined1 = texts[17];
		userDefined2 = texts[18];
		userDefined3 = texts[19];
		userDefined4 = texts[20];
		userDefined5 = texts[21];
		invoicePrefix = texts[22];
		interestType = texts[23];
		chargeNextDate = texts[24];
		promotion = texts[25];

		double[] amounts = new double[3];
		in.readDoubleArray(amounts);
		amount = amounts[0];
		recurringAmount = amounts[1];
		maxAccumulateAmt = amounts[2];

		int[] numbers = new int[3];
		in.readIntArray(numbers);
		recurringInterval = numbers[0];
		recurringCount = numbers[1];
		installmentPeriod = numbers[2];

		boolean[] flags = new boolean[7];
		in.readBooleanArray(flags);
		// Slots 0 to 6 follow the boolean list in writeToParcel: isRecurring first,
		// isProductionMode last.
		isRecurring = flags[0];
		isAllowAccumulate = flags[1];
		isIppTransaction = flags[2];
		isSaveStoredCard = flags[3];
		isEnableStoreCard = flags[4];
		isPaymentUI = flags[5];
		isProductionMode = flags[6];
	}

	/**
	 * Android uses CREATOR to rebuild the request when the receiving activity reads the extra
	 * back; newArray serves typed array unparceling.
	 */
	public static final Parcelable.Creator<My2c2pSDK> CREATOR = new Parcelable.Creator<My2c2pSDK>() {
		@Override
		public My2c2pSDK createFromParcel(Parcel in) {
			return new My2c2pSDK(in);
		}

		@Override
		public My2c2pSDK[] newArray(int size) {
			return new My2c2pSDK[size];
		}
	};

	@Override
	public int describeContents() {
		// 0, since no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The slots must stay in the order the Parcel constructor reads them.
		dest.writeStringArray(new String[] { version, merchantID, uniqueTransactionCode, description,
				currencyCode, pan, panBank, panCountry, securityCode, cardExpireMonth, cardExpireYear,
				cardHolderName, cardHolderEmail, storedCardUniqueID, privateKey, secretKey, payCategoryID,
				userDefined1, userDefined2, userDefined3, userDefined4, userDefined5, invoicePrefix,
				interestType, chargeNextDate, promotion });
		// The group order matters as much as the slot order: doubles come after the strings and
		// before the ints and booleans, just as the constructor reads them.
		dest.writeDoubleArray(new double[] { amount, recurringAmount, maxAccumulateAmt });
		dest.writeIntArray(new int[] { recurringInterval, recurringCount, installmentPeriod });
		dest.writeBooleanArray(new boolean[] { isRecurring, isAllowAccumulate, isIppTransaction,
				isSaveStoredCard, isEnableStoreCard, isPaymentUI, isProductionMode });
	}
}
