/*
 * Reuses the whole login flow but loads the platform's sign_out page; for example, with
 * extra_click_logout true the query is "type=button&version=2.0&locale=L&network_type=N", and
 * without it "type=button&" is left out.
 */
package th.co.zaltefen.mpay.ui;

import th.co.zaltefen.mpay.SessionManager;

public class LogoutActivity extends LoginActivity {

	@Override
	protected String getLoginUrl() {
		boolean isHomeBtn = getIntent().getBooleanExtra("th.co.zaltefen.mpay.extra_click_logout", false);
		String logoutParam = !isHomeBtn ? "" : "type=button&";
		return SessionManager.getInstance().getPlatform() + "/sign_out?" + logoutParam + "version=2.0&locale="
				+ SessionManager.getInstance().getLanguage() + "&network_type="
				+ SessionManager.getInstance().getNetworkType(this);
	}
}
