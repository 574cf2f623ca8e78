/*
 * Tells the platform the app's current language for the session's customer and mobile number. The
 * request is a GET, and its reply text is only logged.
 */
package th.co.zaltefen.mpay.protocol;

import android.content.Context;

import com.github.sahasbhop.flog.FLog;

import th.co.zaltefen.mpay.SessionManager;

public class SetLanguage {

	/**
	 * This is a plain path rather than the rest method URL, so the first query parameter below has
	 * to start with a question mark.
	 */
	private static final String url = String.format("%s/set_language",
			SessionManager.getInstance().getPlatform());

	public static void setLanguage(Context context) throws ProtocolException {
		String customerId = SessionManager.getInstance().getSessionCustomerId();
		String mobileNo = SessionManager.getInstance().getSessionMobileNumber();

		try {
			String getUrl = String.format("%s?%s=%s", url, "locale", SessionManager.getInstance().getLanguage());
			// Blank or missing IDs are left out. Example: with no customer ID and a mobile number,
			// the URL ends with locale=<language>&mobile_no=<number>.
			if (null != customerId && customerId.trim().length() > 0) {
				getUrl = String.format("%s&%s=%s", getUrl, "customer_id", customerId);
			}
			if (null != mobileNo && mobileNo.trim().length() > 0)
				getUrl = String.format("%s&%s=%s", getUrl, "mobile_no", mobileNo);
			String json = HttpClientHelper.getText(getUrl);
			FLog.l("response: %s", json);
		} catch (ProtocolException e) {
			FLog.n("Error: %s", e.toString());
			throw new ProtocolException(e.toString());
		}
	}
	
	

}
