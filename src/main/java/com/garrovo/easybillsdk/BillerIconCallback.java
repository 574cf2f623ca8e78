/*
 * Shows the fetched biller logo on the payment screen.
 */
package com.garrovo.easybillsdk;

import android.graphics.Bitmap;

import com.garrovo.easybillsdk.util.ImageLoadTask;

/**
 * Puts the biller logo fetched by ImageLoadTask into the payment screen's billerLogo view; the
 * task calls it on the main thread and only with a decoded image.
 */
public class BillerIconCallback implements ImageLoadTask.Callback {
	private final EasyBillsPaymentActivity activity;

	public BillerIconCallback(EasyBillsPaymentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onImageLoaded(Bitmap bitmap) {
		activity.billerLogo.setImageBitmap(bitmap);
	}
}
