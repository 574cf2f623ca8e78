/*
 * Posts a token ID and the field to truncate as a form to the service URL through FormHttpClient
 * and returns the JSON reply as text. The truncate field and the full reply are logged; the token
 * ID is not. Any failure is rethrown as a ProtocolException carrying the original exception's
 * text.
 */
package th.co.zaltefen.mpay.protocol;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.util.LogBuffer;

import okhttp3.FormBody;

import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;

public class TokenTruncateProtocol {

    /**
     * Read once when the class is first loaded, so later changes to the session's URL are not seen
     * here.
     */
    private static final String serviceUrl = SessionManager.getInstance().getPciUrl();

    /**
     * API get truncated token data
     *
     * @param tokenId       The token ID
     * @param truncateField The field to truncate
     * @return the response JSON as a string
     * @throws ProtocolException
     */
    public static String requestTruncate(String tokenId, String truncateField) throws ProtocolException {
        LogBuffer.getInstance().append("request: truncateField=" + truncateField);
        try {
            FormBody formBody = new FormBody.Builder()
                    .add("tokenID", tokenId)
                    .add("truncateField", truncateField)
                    .build();
            JSONObject resp = FormHttpClient.postForm(serviceUrl, formBody);
            FLog.l("response: %s", resp);
            LogBuffer.getInstance().append("response: " + resp);
            // The parsed object is serialized again, so the returned text is org.json's compact
            // form rather than the server's exact bytes.
            return resp.toString();
        } catch (Exception e) {
            FLog.n("Error: %s", e.toString());
            LogBuffer.getInstance().append("response ERROR: " + e.getMessage());
            throw new ProtocolException(e.toString());
        }
    }
}
