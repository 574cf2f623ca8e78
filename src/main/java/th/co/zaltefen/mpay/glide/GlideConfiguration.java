/*
 * Glide module that sets a default decode format for image requests and registers no extra
 * components.
 */
package th.co.zaltefen.mpay.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.request.RequestOptions;

public class GlideConfiguration implements GlideModule {

	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		// Asks decoders to prefer 32-bit ARGB_8888 bitmaps for every request unless a request sets
		// its own format.
		builder.setDefaultRequestOptions(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888));
	}

	/**
	 * Left empty, so Glide keeps its own default loaders and decoders.
	 */
	@Override
	public void registerComponents(Context context, Glide glide, Registry registry) {
	}
}
