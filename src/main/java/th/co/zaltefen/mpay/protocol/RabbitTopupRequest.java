/*
 * Sends a top-up request to the platform's REST API and turns the JSON reply into a
 * ServerResponse. requestTopup builds the body from a fixed p_id and its arguments, adds the
 * session language as a locale parameter, and posts it through HttpClientHelper. It then copies
 * the reply's code, amounts, session id and transaction id into serverResponse.detail, and
 * parsePiList reads the pi entries from the same reply.
 */
package th.co.zaltefen.mpay.protocol;

import com.github.sahasbhop.flog.FLog;
import com.qualenor.struct.ServerResponse;
import com.qualenor.struct.struct_pi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;

public class RabbitTopupRequest {

    /**
     * The static initializer builds this once, from the platform SessionManager holds when the
     * class loads, so later platform changes do not reach this URL.
     */
    private static final String topupUrl = String.format("%s/%s", SessionManager.getInstance().getPlatform(), "rest/?method=rabbit.topup.request&version=1.0");

    /**
     * Missing reply keys become empty strings through optString, so the detail fields are never
     * null. Any JSONException raised in the try block is logged and rethrown as a
     * ProtocolException that carries its text.
     */
    public static ServerResponse requestTopup(String rabbitId, String mobileNo, String customerId, String amount, String uid, String iccId) throws ProtocolException {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("p_id", 31051);
            jsonData.put("rabbit_id", rabbitId);
            jsonData.put("mobile_no", mobileNo);
            jsonData.put("customer_id", customerId);
            jsonData.put("amount", amount);
            jsonData.put("uid", uid);
            jsonData.put("icc_id", iccId);

            // The URL already holds a query string, so locale is joined with "&"; a language value
            // "th" gives "...version=1.0&locale=th".
            String urlWithParams = String.format("%s&%s=%s", topupUrl, "locale", SessionManager.getInstance().getLanguage());
            JSONObject jsonResponse = HttpClientHelper.postJson(urlWithParams, jsonData);
            FLog.l("response: %s", jsonResponse);

            ServerResponse serverResponse = new ServerResponse();
            String respCode = jsonResponse.optString("resp_code");
            String desc = jsonResponse.optString("desc");

            // Example: resp_code "0000" gives success true. A missing resp_code reads as "" and
            // gives false, while desc and the other fields are still copied.
            serverResponse.success = "0000".equalsIgnoreCase(respCode);
            serverResponse.desc = desc;
            serverResponse.detail.respCode = respCode;
            String session_id = jsonResponse.optString("session_id");
            String inc_cust_fee = jsonResponse.optString("inc_cust_fee");
            String total_amt = jsonResponse.optString("total_amt");
            String product_amt = jsonResponse.optString("product_amt");
            String tran_id = jsonResponse.optString("tran_id");

            serverResponse.detail.sessionId = session_id;
            serverResponse.detail.incCustomerFee = inc_cust_fee;
            serverResponse.detail.totalAmount = total_amt;
            serverResponse.detail.productAmount = product_amt;

            serverResponse.detail.piList = parsePiList(jsonResponse);

            serverResponse.detail.tranId = tran_id;

            return serverResponse;
        } catch (JSONException e) {
            FLog.n("Error: %s", e.toString());
            throw new ProtocolException(e.toString());
        }
    }

    /**
     * When pi_list is absent or not an array, optJSONArray yields null, the length call throws,
     * and the catch returns the still empty list. When entry i is not an object, the entries
     * before it are kept and the rest are dropped.
     */
    private static ArrayList<struct_pi> parsePiList(JSONObject jsonObject) {
        ArrayList<struct_pi> result = new ArrayList<struct_pi>();
        try {
            JSONArray piArray = jsonObject.optJSONArray("pi_list");
            for (int i = 0; i < piArray.length(); i++) {
                JSONObject itemObject = piArray.getJSONObject(i);
                struct_pi pi = new struct_pi();
                pi.seqNum = itemObject.optString("seq_num");
                pi.piDesc = itemObject.optString("pi_desc");
                result.add(pi);
            }
        } catch (Exception e) {
            FLog.n("Error: %s", e.toString());
        }
        return result;
    }
}
