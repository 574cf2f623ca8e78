/*
 * Rebuilds an EasyBillsResponse result from its parcel.
 */
package com.garrovo.easybillsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator that rebuilds an EasyBillsResponse through its Parcel constructor, and gives
 * an empty array of the asked size for unparcelled arrays.
 */
public class EasyBillsResponseCreator implements Parcelable.Creator<EasyBillsResponse> {

	@Override
	public EasyBillsResponse createFromParcel(Parcel in) {
		return new EasyBillsResponse(in);
	}

	@Override
	public EasyBillsResponse[] newArray(int size) {
		return new EasyBillsResponse[size];
	}
}
