/*
 * Downloads the Rabbit location file as text through HttpClientHelper.getText and wraps any
 * failure in a ProtocolException carrying the original exception's text.
 */
package th.co.zaltefen.mpay.protocol;

import android.content.Context;

import com.github.sahasbhop.flog.FLog;

import th.co.zaltefen.mpay.SessionManager;

public class RabbitLocationFileProtocol {

    private static final String rabbitLocationFileUrl = String.format("%s/%s", SessionManager.getInstance().getPlatform(), "rest/?method=get.rabbit.location.file&version=1.0");

    /**
     * API get Rabbit location file (p_id = 31041)
     *
     * @param context Activity or Service context
     * @throws ProtocolException
     */
    public static String getRabbitLocationFile(Context context) throws ProtocolException {
        try {
            String param =
                    String.format("%s=%s&%s=%s", "p_id", 31041,
                            "locale", SessionManager.getInstance().getLanguage()
                    );
            // Unlike the handsets file, the reply is not checked for a JSON error body, so an
            // error sent as JSON comes back as file content.
            String resp = HttpClientHelper.getText(String.format("%s&%s", rabbitLocationFileUrl, param));
            return resp;
        } catch (Exception e) {
            FLog.n("Error: %s", e.toString());
            throw new ProtocolException(e.toString());
        }
    }
}
