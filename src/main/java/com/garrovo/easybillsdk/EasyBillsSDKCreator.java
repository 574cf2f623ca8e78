/*
 * Rebuilds an EasyBillsSDK request from its parcel.
 */
package com.garrovo.easybillsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator for EasyBillsSDK: the request is rebuilt by its Parcel constructor, and
 * newArray gives an empty array of the asked size.
 */
public class EasyBillsSDKCreator implements Parcelable.Creator<EasyBillsSDK> {

	@Override
	public EasyBillsSDK createFromParcel(Parcel in) {
		return new EasyBillsSDK(in);
	}

	@Override
	public EasyBillsSDK[] newArray(int size) {
		return new EasyBillsSDK[size];
	}
}
