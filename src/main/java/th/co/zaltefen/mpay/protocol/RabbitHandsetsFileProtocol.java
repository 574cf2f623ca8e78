/*
 * Downloads the Rabbit handsets file as text and treats any reply that parses as a JSON object as
 * a server error, raising its desc field. Any other text is returned unchanged.
 */
package th.co.zaltefen.mpay.protocol;

import android.content.Context;

import com.github.sahasbhop.flog.FLog;

import org.json.JSONException;
import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;

public class RabbitHandsetsFileProtocol {

    private static final String rabbitHandsetsFileUrl = String.format("%s/%s", SessionManager.getInstance().getPlatform(), "rest/?method=get.rabbit.handsets.file&version=1.0");

    /**
     * API get Rabbit handsets file (p_id = 31051)
     *
     * @param context Activity or Service context
     * @return the file content; a JSON response is treated as an error
     * @throws ProtocolException
     */
    public static String getRabbitHandsetsFile(Context context) throws ProtocolException {
        try {
            String param =
                    String.format("%s=%s&%s=%s", "p_id", 31051,
                            "locale", SessionManager.getInstance().getLanguage()
                    );
            String resp = HttpClientHelper.getText(String.format("%s&%s", rabbitHandsetsFileUrl, param));
            JSONObject errorResp = null;
            // The file content is expected not to be a JSON object, so a parse failure here is the
            // normal path and leaves errorResp null.
            try {
                errorResp = new JSONObject(resp);
            } catch (JSONException e) {
            }
            if (errorResp != null) {
                // getString throws if desc is missing, and that error is wrapped below as well. A
                // reply of {"desc":"Not found"} becomes a ProtocolException with text
                // "java.lang.Exception: Not found".
                throw new Exception(errorResp.getString("desc"));
            }
            return resp;
        } catch (Exception e) {
            FLog.n("Error: %s", e.toString());
            throw new ProtocolException(e.toString());
        }
    }
}
