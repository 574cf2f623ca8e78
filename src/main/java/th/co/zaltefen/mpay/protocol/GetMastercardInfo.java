/*
 * Fetches a customer's card balance information with a GET, sending the PIN together with the
 * other parameters in the query string. CardBalanceInfo first reads the common status through
 * parse, then fills its own fields through parseJson only when that status is success. Any failure
 * is rethrown as a plain Exception that carries only the original's toString, so the original type
 * is lost.
 */
package th.co.zaltefen.mpay.protocol;

import android.app.Activity;

import com.github.sahasbhop.flog.FLog;

import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.protocol.model.CardBalanceInfo;

public class GetMastercardInfo {
	private static final String url = String.format("%s/%s", SessionManager
			.getInstance().getPlatform(),
			"rest/?method=get.user.mastercard.information&version=1.0");

	public static CardBalanceInfo getMastercardInfo(Activity context,
			String customerId, String mobileNo, String pin) throws Exception {

		try {
			String parameter = String.format("%s=%s&%s=%s&%s=%s&%s=%s&%s=%s",
					"p_id", (21091), "customer_id", customerId, "mobile_no",
					mobileNo, "pin", pin, "locale", SessionManager
							.getInstance().getLanguage());
			String getUrl = String.format("%s&%s", url, parameter);
			// the full URL carries the PIN, so only the base URL is logged
			FLog.b("url: %s", url);
			JSONObject json = HttpClientHelper.getJson(getUrl);
			FLog.b("response: %s", json.toString());
			CardBalanceInfo inst = new CardBalanceInfo();
			inst.parse(json);
			// A failed reply is returned holding only what parse read.
			if (inst.success) {
				inst.parseJson(json);
			}
			return inst;

		} catch (Exception e) {
			FLog.n("Error: %s", e.toString());
			throw new Exception(e.toString());
		}

	}
}
