/*
 * Uploads a customer's avatar from a file path. It decodes the file into a scaled bitmap,
 * compresses it to PNG, Base64-encodes the bytes and posts them together with the file name. The
 * image work runs before the try block, so exceptions from it propagate without being wrapped or
 * logged. The reply is parsed into the common ProtocolResponse status.
 */
package th.co.zaltefen.mpay.protocol;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.util.BitmapUtils;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;

public class UploadUserAvatar {

	private static final String url = String.format("%s/%s",
			SessionManager.getInstance().getPlatform(),
			"rest/?method=upload.user.avatar&version=1.0");

	public static ProtocolResponse uploadAvatar(Context context,
			String customerId, String mobileNo, String filePath, int width,
			int height) throws Exception {
		Bitmap imageInst = BitmapUtils.decodeScaledBitmap(filePath, width, height);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 85 has no effect on the output.
		imageInst.compress(Bitmap.CompressFormat.PNG, 85, bos);
		byte[] byteArray = bos.toByteArray();
		// Base64.DEFAULT inserts line breaks into the output, so the avatar string contains
		// newlines.
		String imageString = Base64.encodeToString(byteArray, Base64.DEFAULT);
		// Takes the text after the last slash. A path with no slash gives lastIndexOf -1, so the
		// whole path is used. Example: /sdcard/a/me.png gives me.png.
		String fileName = filePath.substring(filePath.lastIndexOf("/") + 1,
				filePath.length());

		try {
			JSONObject json = new JSONObject();
			json.put("p_id", 21011);
			json.put("customer_id", customerId);
			json.put("mobile_no", mobileNo);
			json.put("file_name", fileName);
			json.put("avatar", imageString);

			String getUrl = String.format("%s&%s=%s", url, "locale",
					SessionManager.getInstance().getLanguage());
			json = HttpClientHelper.postJson(getUrl, json);
			FLog.l("response: %s", json);

			ProtocolResponse pRes = new ProtocolResponse();
			pRes.parse(json);
			return pRes;
		} catch (Exception e) {
			FLog.n("Error: %s", e.toString());
			throw new Exception(e.toString());
		}
	}
}
