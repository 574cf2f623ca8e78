package th.co.zaltefen.mpay.ui;

import android.webkit.SslErrorHandler;

public class SslErrorPolicy {

	/**
	 * {@link SslErrorHandler#proceed()} if this method returns TRUE, else {@link SslErrorHandler#cancel()}
	 *
	 * @param handler the error handler passed to the WebViewClient on an SSL error
	 * @return TRUE if the action should be proceeded (regardless of what error is thrown)
	 */
	public boolean shouldAllowSslError(SslErrorHandler handler) {
		// Always false, so every SSL error is cancelled.
		return false;
	}
}
