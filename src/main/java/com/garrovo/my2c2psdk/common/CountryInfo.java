/*
 * A country the card's issuing bank may be in: its ISO 3166 code (sent as panCountry) and its
 * name (shown in the form). CountryActivity hands one back under "selectedCountry".
 */
package com.garrovo.my2c2psdk.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Currency;

public class CountryInfo implements Parcelable {
	private final String code;
	private final String name;

	public CountryInfo(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	/** The symbol of an ISO 4217 currency code (e.g. 764), or the code itself when unknown. */
	public static String getCurrencySymbol(String currencyCode) {
		Currency currency = PaymentUtils.currency(currencyCode);
		return currency == null ? currencyCode : currency.getSymbol();
	}

	public static final Parcelable.Creator<CountryInfo> CREATOR = new Parcelable.Creator<CountryInfo>() {
		@Override
		public CountryInfo createFromParcel(Parcel in) {
			return new CountryInfo(in.readString(), in.readString());
		}

		@Override
		public CountryInfo[] newArray(int size) {
			return new CountryInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(code);
		dest.writeString(name);
	}
}
