/*
 * Shows the fetched category icon on the payment screen.
 */
package com.garrovo.easybillsdk;

import android.graphics.Bitmap;

import com.garrovo.easybillsdk.util.ImageLoadTask;

/**
 * Puts the category icon fetched by ImageLoadTask into the payment screen's categoryLogo view; the
 * task calls it on the main thread and only with a decoded image.
 */
public class CategoryIconCallback implements ImageLoadTask.Callback {
	private final EasyBillsPaymentActivity activity;

	public CategoryIconCallback(EasyBillsPaymentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onImageLoaded(Bitmap bitmap) {
		activity.categoryLogo.setImageBitmap(bitmap);
	}
}
