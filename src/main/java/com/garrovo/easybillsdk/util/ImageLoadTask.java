/*
 * Fetches an icon (biller or category logo) from its URL off the main thread and hands the image
 * to its callback; nothing is handed on when the fetch fails.
 */
package com.garrovo.easybillsdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

	public interface Callback {
		void onImageLoaded(Bitmap bitmap);
	}

	private final String url;
	private final Callback callback;

	public ImageLoadTask(String url, Callback callback) {
		this.url = url;
		this.callback = callback;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			callback.onImageLoaded(bitmap);
		}
	}
}
