/*
 * Posts a top-up status call to the platform and maps the reply's resp_code and desc into a
 * ServerResponse. The body carries the transaction id and both result values, together with the
 * mobile number and customer id held by the session.
 */
package th.co.zaltefen.mpay.protocol;

import com.github.sahasbhop.flog.FLog;
import com.qualenor.struct.ServerResponse;

import org.json.JSONException;
import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;

public class RabbitTopupStatusRequest {

    /**
     * Fixed when the class loads, from the platform SessionManager returns at that moment.
     */
    private static final String statusUrl = String.format("%s/%s", SessionManager.getInstance().getPlatform(), "rest/?method=rabbit.topup.status&version=1.0");

    public static ServerResponse queryStatus(String tranId, String rabbitCode, String rabbitResult) throws ProtocolException {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("p_id", 31071);
            jsonData.put("tran_id", tranId);
            jsonData.put("rabbit_code", rabbitCode);
            jsonData.put("rabbit_result", rabbitResult);
            // These two values come from the current session, not from the arguments, so they
            // reflect whatever the session holds at call time.
            jsonData.put("mobile_no", SessionManager.getInstance().getSessionMobileNumber());
            jsonData.put("customer_id", SessionManager.getInstance().getSessionCustomerId());

            String urlWithParams = String.format("%s&%s=%s", statusUrl, "locale", SessionManager.getInstance().getLanguage());
            JSONObject jsonResponse = HttpClientHelper.postJson(urlWithParams, jsonData);
            FLog.l("response: %s", jsonResponse);

            // The request reports success only when the server confirms it
            ServerResponse serverResponse = new ServerResponse();
            String respCode = jsonResponse.optString("resp_code");
            serverResponse.success = "0000".equalsIgnoreCase(respCode);
            serverResponse.desc = jsonResponse.optString("desc");
            serverResponse.detail.respCode = respCode;

            return serverResponse;
        } catch (JSONException e) {
            FLog.n("Error: %s", e.toString());
            // The exception text goes only to the log; callers get a fixed message.
            throw new ProtocolException("JSON operation failed.");
        }
    }
}
