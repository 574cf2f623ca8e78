/*
 * Confirms a Rabbit card top-up by posting the card, customer, PIN and session values as JSON
 * through HttpClientHelper.postJson, then copies the reply into a ServerResponse. Success is
 * decided only from resp_code. Every other field is copied as text, empty when missing.
 */
package th.co.zaltefen.mpay.protocol;

import com.github.sahasbhop.flog.FLog;

import org.json.JSONException;
import org.json.JSONObject;

import com.qualenor.struct.ServerResponse;

import th.co.zaltefen.mpay.SessionManager;

public class RabbitTopupProtocol {

    private static final String rabbitTopupUrl = String.format("%s/%s", SessionManager.getInstance().getPlatform(), "rest/?method=rabbit.topup.confirm&version=1.0");

    /**
     * API topup Rabbit smartcard via mPay server. (p_id = 31061)
     *
     * @throws ProtocolException
     */
    public static ServerResponse confirmTopup(String rabbitId, String mobileNo, String customerId, String pin, String seqNum, String sessionId) throws ProtocolException {
        try {
            JSONObject postData = new JSONObject();
            postData.put("p_id", 31061);
            postData.put("rabbit_id", rabbitId);
            postData.put("mobile_no", mobileNo);
            postData.put("customer_id", customerId);
            postData.put("pin", pin);
            postData.put("seq_num", seqNum);
            postData.put("session_id", sessionId);

            // Only the locale travels in the query string; all other values are in the JSON body.
            // The whole reply is logged below, but the request body holding the PIN is not.
            JSONObject resp = HttpClientHelper.postJson(String.format("%s&%s=%s", rabbitTopupUrl, "locale", SessionManager.getInstance().getLanguage()), postData);
            FLog.l("response: %s", resp);
            ServerResponse result = new ServerResponse();
            // optString turns a missing key into "", so an absent resp_code gives success false.
            String respCode = resp.optString("resp_code");
            String desc = resp.optString("desc");
            // Only "0000" counts as success: "0001" or "" give false. desc carries the server's
            // text either way.
            result.success = "0000".equalsIgnoreCase(respCode);
            result.desc = desc;
            result.data.respCode = respCode;
            String rabbitSessionId = resp.optString("rabbit_session_id");
            String packNumber = resp.optString("pack_number");
            String simCmd = resp.optString("simcmd");
            String traceId = resp.optString("trace_id");
            String tranId = resp.optString("tran_id");
            String email = resp.optString("email");
            String txnDateTime = resp.optString("txn_date_time");
            result.data.rabbitSessionId = rabbitSessionId;
            result.data.packNumber = packNumber;
            result.data.simCmd = simCmd;
            result.data.traceId = traceId;
            result.data.tranId = tranId;
            result.data.email = email;
            result.data.txnDateTime = txnDateTime;
            return result;
        } catch (JSONException e) {
            FLog.n("Error: %s", e.toString());
            throw new ProtocolException("JSON operation failed.");
        }
    }
}
