/*
 * Fetches the IDs of the services available to a customer with a GET through
 * HttpClientHelper.getJson and logs the reply. ProtocolResponse.parse reads the common fields
 * first, then the service_id of each entry in the services array is collected.
 */
package th.co.zaltefen.mpay.protocol;

import android.content.Context;

import com.github.sahasbhop.flog.FLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;

public class UserServicesProtocol {

    private static final String userServicesUrl = String.format("%s/%s", SessionManager.getInstance().getPlatform(), "rest/?method=get.user.services&version=1.0");

    /**
     * API get user services (p_id=21101)
     *
     * @param context    Activity or Service context
     * @param customerId The user customer id
     * @param mobileNo   The user mobile no.
     * @throws ProtocolException
     */
    public static UserServicesResult getUserServices(Context context, String customerId, String mobileNo) throws ProtocolException {
        try {
            String param =
                    String.format("%s=%s&%s=%s&%s=%s&%s=%s", "p_id", 21101,
                            "customer_id", customerId,
                            "mobile_no", mobileNo,
                            "locale", SessionManager.getInstance().getLanguage()
                    );
            JSONObject resp = HttpClientHelper.getJson(String.format("%s&%s", userServicesUrl, param));
            FLog.l("response: %s", resp);
            UserServicesResult protocolResult = new UserServicesResult();
            protocolResult.parse(resp);
            protocolResult.parseUserServices(resp);
            return protocolResult;
        } catch (ProtocolException e) {
            FLog.n("Error: %s", e.toString());
            throw new ProtocolException(e.toString());
        }
    }

    public static class UserServicesResult extends ProtocolResponse {

        /**
         * Stays null when the reply has no services array or the array is empty, so callers must
         * check for null rather than for an empty list.
         */
        public ArrayList<String> serviceIds;

        public void parseUserServices(JSONObject resp) {
            JSONArray services = resp.optJSONArray("services");
            if(services != null && services.length() > 0) {
                serviceIds = new ArrayList<>();
                for (int i = 0; i < services.length(); i++) {
                    JSONObject service = services.optJSONObject(i);
                    // optString returns "" rather than null for a missing key, so an entry without
                    // service_id adds an empty string.
                    String serviceId = service.optString("service_id");
                    if(serviceId != null) {
                        serviceIds.add(serviceId);
                    }
                }
            }
        }
    }
}
