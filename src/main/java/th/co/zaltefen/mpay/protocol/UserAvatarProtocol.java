/*
 * Fetches a customer's avatar as Base64 text inside a JSON reply, decodes it and writes the bytes
 * to a file path given by the caller. ProtocolResponse.parse reads the common reply fields before
 * the file is written, and that response is returned only after the write finishes. Failures are
 * rethrown as a plain Exception carrying the original exception's text.
 */
package th.co.zaltefen.mpay.protocol;

import android.content.Context;
import android.util.Base64;

import com.github.sahasbhop.flog.FLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;

public class UserAvatarProtocol {

    private static final String userAvatarUrl = String.format("%s/%s", SessionManager.getInstance().getPlatform(), "rest/?method=get.user.avatar&version=1.0");

    /**
     * API load customer avatar (p_id=21021)
     *
     * @param context    Activity or Service context
     * @param customerId The user customer id
     * @param mobileNo   The user mobile no.
     * @param output     The path for file output
     * @throws Exception
     */
    public static ProtocolResponse downloadUserAvatar(Context context,
                                                      String customerId, String mobileNo, String output, int width, int height) throws Exception {
        try {
            String param =
                    String.format("%s=%s&%s=%s&%s=%s&%s=%s", "p_id", 21021,
                            "customer_id", customerId,
                            "mobile_no", mobileNo,
                            "locale", SessionManager.getInstance().getLanguage()
                    );
            JSONObject resp = HttpClientHelper.getJson(String.format("%s&%s", userAvatarUrl, param));
            ProtocolResponse result = new ProtocolResponse();
            result.parse(resp);
            String avatarData = resp.optString("avatar");
            // A missing avatar key gives "", which decodes to zero bytes, so an empty file is
            // still written. Malformed Base64 throws IllegalArgumentException, which is wrapped
            // below.
            byte[] avatarBytes = Base64.decode(avatarData, Base64.DEFAULT);
            ByteArrayInputStream pis = null;
            FileOutputStream fos = null;
            try {
                pis = new ByteArrayInputStream(avatarBytes);
                // FileOutputStream creates the file, or truncates an existing one at that path,
                // before any bytes are copied.
                fos = new FileOutputStream(new File(output));
                int read;
                byte[] bytes = new byte[1024];
                // Copies in 1024-byte chunks until read returns -1. For example, 2500 bytes go out
                // as 1024, 1024 and 452.
                while ((read = pis.read(bytes)) > 0) {
                    fos.write(bytes, 0, read);
                }
            } catch (IOException e) {
                FLog.n("Error: %s", e.toString());
                throw e;
            } finally {
                // Both streams are closed whether or not the copy failed; an IOException is logged
                // once in the inner catch and again in the outer one.
                if (pis != null) {
                    pis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            }
            return result;
        } catch (Exception e) {
            FLog.n("Error: %s", e.toString());
            throw new Exception(e.toString());
        }
    }
}
