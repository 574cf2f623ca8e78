/*
 * Fetches the side menu list for a customer with a GET through HttpClientHelper.getJson.
 * ProtocolResponse.parse reads the common reply fields, and the menus array is kept as raw JSON.
 * Any failure is rethrown as a ProtocolException carrying the original exception's text.
 */
package th.co.zaltefen.mpay.protocol;

import android.content.Context;

import com.github.sahasbhop.flog.FLog;

import org.json.JSONArray;
import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;

public class SideMenuProtocol {

    private static final String sideMenusUrl = String.format("%s/%s", SessionManager.getInstance().getPlatform(), "rest/?method=get.side.menus&version=1.0");

    /**
     * API get Side Menu (p_id=41061)
     *
     * @param context    Activity or Service context
     * @param customerId User customer id
     * @param mobileNo   User mobile no.
     * @throws ProtocolException
     */
    public static SideMenuResult getSideMenus(Context context,
                                              String customerId, String mobileNo) throws ProtocolException {
        try {
            // No locale parameter is sent on this call. For example, customer "C1" and mobile "M1"
            // give "p_id=41061&customer_id=C1&mobile_no=M1".
            String param =
                    String.format("%s=%s&%s=%s&%s=%s", "p_id", 41061,
                            "customer_id", customerId,
                            "mobile_no", mobileNo
                    );
            JSONObject resp = HttpClientHelper.getJson(String.format("%s&%s", sideMenusUrl, param));
            SideMenuResult protocolResult = new SideMenuResult();
            protocolResult.parse(resp);
            protocolResult.parseSideMenus(resp);
            return protocolResult;
        } catch (Exception e) {
            FLog.n("Error: %s", e.toString());
            throw new ProtocolException(e.toString());
        }
    }

    public static class SideMenuResult extends ProtocolResponse {

        /**
         * Handed to callers unparsed. It is null when the reply has no menus key or its value is
         * not an array.
         */
        public JSONArray menus;

        public SideMenuResult() {
        }

        public void parseSideMenus(JSONObject resp) {
            menus = resp.optJSONArray("menus");
        }
    }
}
