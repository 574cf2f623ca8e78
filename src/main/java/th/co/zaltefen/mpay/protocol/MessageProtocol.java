/*
 * Requests message data by posting a form of token, message identifiers and CIF to the service URL
 * through FormHttpClient, then maps the JSON reply into a MessageResult. The request identifiers
 * and the reply status go to the logs; the token, CIF and card fields do not. Any failure, parsing
 * included, is rethrown as a ProtocolException carrying the original exception's text.
 */
package th.co.zaltefen.mpay.protocol;

import android.text.TextUtils;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.util.LogBuffer;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.protocol.model.TopupDetail;

public class MessageProtocol {

    /**
     * Read once when the class is first loaded, so later changes to the session's URL are not seen
     * here.
     */
    private static final String serviceUrl = SessionManager.getInstance().getPciUrl();

    /**
     * API get card data
     *
     * @param tokenID        The token ID
     * @param messageTypeID  The message type ID
     * @param messageID      The message ID
     * @param messageVersion The message version
     * @param cif            The CIF
     * @throws ProtocolException
     */
    public static MessageResult requestMessage(String tokenID, String messageTypeID, String messageID, String messageVersion, String cif) throws ProtocolException {
        // Only message type, ID and version go into the buffer; tokenID and cif are left out.
        LogBuffer.getInstance().append("request: messageTypeID="
                + messageTypeID + "&messageID=" + messageID + "&messageVersion="
                + messageVersion);
        try {
            FormBody formBody = new FormBody.Builder()
                    .add("tokenID", tokenID)
                    .add("messageTypeID", messageTypeID)
                    .add("messageID", messageID)
                    .add("messageVersion", messageVersion)
                    .add("cif", cif)
                    .build();
            JSONObject resp = FormHttpClient.postForm(serviceUrl, formBody);
            // the response carries card data, so only its status is logged
            FLog.l("response status: %s", resp.optInt("status"));
            LogBuffer.getInstance().append("response status: " + resp.optInt("status"));
            MessageResult protocolResult = new MessageResult();
            protocolResult.parseMessageData(resp);
            return protocolResult;
        } catch (Exception e) {
            FLog.n("Error: %s", e.toString());
            LogBuffer.getInstance().append("response ERROR: " + e.getMessage());
            // e.toString() puts the exception class before its message. A bad HTTP status
            // therefore arrives as "<exception class>: HTTP connection failed.".
            throw new ProtocolException(e.toString());
        }
    }

    /**
     * Holds the reply's status, message and messageCode, plus the card details parsed from its
     * data field.
     */
    public static class MessageResult {

        public TopupDetail cardData;

        public int status;
        public String message;
        public String messageCode;

        /**
         * Missing keys give status 0 and empty strings. cardData is replaced by a new TopupDetail
         * on every call, so values from an earlier parse never remain, even when data is empty.
         */
        public void parseMessageData(JSONObject resp) {
            cardData = new TopupDetail();
            status = resp.optInt("status");
            message = resp.optString("message");
            messageCode = resp.optString("messageCode");

            // optString turns a nested object into its JSON text, so data parses whether the
            // server sends it as a string or as an object. Missing or empty data leaves cardData
            // blank.
            String data = resp.optString("data");
            if (TextUtils.isEmpty(data)) {
                return;
            }
            try {
                // If data is not a JSON object, this constructor throws before any setter runs, so
                // cardData stays blank. Otherwise ten keys are copied, each to the setter beside
                // it, and missing keys become empty strings.
                JSONObject dataResp = new JSONObject(data);
                cardData.setRabbitId(dataResp.optString("MessageTypeID"));
                cardData.setMobileNo(dataResp.optString("MessageID"));
                cardData.setCustomerId(dataResp.optString("MessageVersion"));
                cardData.setTranId(dataResp.optString("CIF"));
                cardData.setIccId(dataResp.optString("ActionResponse"));
                cardData.setProductAmount(dataResp.optString("VirtualCardNo"));
                cardData.setTotalAmount(dataResp.optString("CardExpiry"));
                cardData.setAmount(dataResp.optString("CardCVV"));
                cardData.setSessionId(dataResp.optString("CardholderName"));
                cardData.setIncCustomerFee(dataResp.optString("CardCreateDate"));
            } catch (JSONException e) {
            }
        }
    }
}
