/*
 * Fetches a customer's profile and balance with a GET through HttpClientHelper.getJson and logs
 * the whole reply. It fills a UserInformationResult first with the common fields from
 * ProtocolResponse.parse, then with the profile fields. Any failure is rethrown as a
 * ProtocolException carrying the original exception's text.
 */
package th.co.zaltefen.mpay.protocol;

import android.content.Context;

import com.github.sahasbhop.flog.FLog;

import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;

public class UserInformationProtocol {

    private static final String userInformationUrl = String.format("%s/%s", SessionManager.getInstance().getPlatform(), "rest/?method=get.user.information&version=1.0");

    /**
     * API get user information (p_id=21031)
     *
     * @param context    Activity or Service context
     * @param customerId The user customer id
     * @param mobileNo   The user mobile no.
     * @throws ProtocolException
     */
    public static UserInformationResult getUserInformation(Context context,
                                                           String customerId, String mobileNo) throws ProtocolException {
        try {
            String param =
                    String.format("%s=%s&%s=%s&%s=%s&%s=%s", "p_id", 21031,
                            "customer_id", customerId,
                            "mobile_no", mobileNo,
                            "locale", SessionManager.getInstance().getLanguage()
                    );
            JSONObject resp = HttpClientHelper.getJson(String.format("%s&%s", userInformationUrl, param));
            // The logged reply includes the customer's name and balance.
            FLog.l("response: %s", resp);
            UserInformationResult protocolResult = new UserInformationResult();
            protocolResult.parse(resp);
            protocolResult.parseUserInformation(resp);
            return protocolResult;
        } catch (Exception e) {
            FLog.n("Error: %s", e.toString());
            throw new ProtocolException(e.toString());
        }
    }

    public static class UserInformationResult extends ProtocolResponse {

        public String name;

        public double currentBalance;

        public boolean lowValue;

        public String firstName;

        public String lastName;

        public boolean anonymous;

        /**
         * Missing keys fall back to org.json defaults: "" for strings, NaN for current_balance and
         * false for both flags. A balance sent as text, such as "12.50", is converted to 12.5.
         */
        public void parseUserInformation(JSONObject resp) {
            name = resp.optString("name");
            currentBalance = resp.optDouble("current_balance");
            lowValue = resp.optBoolean("low_value");
            firstName = resp.optString("first_name");
            lastName = resp.optString("last_name");
            anonymous = resp.optBoolean("anonymous");
        }
    }
}
