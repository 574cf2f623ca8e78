/*
 * Posts a problem report to the platform and returns the reply's common status. The report holds a
 * title, a message, the affected phone number and contact details. All fields except the contact
 * phone number are always put in the request, and org.json's put drops a key whose value is null.
 */
package th.co.zaltefen.mpay.protocol;

import android.content.Context;

import com.github.sahasbhop.flog.FLog;

import org.json.JSONException;
import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;

public class ReportProblemProtocol {
	private static final String url = String.format("%s/%s", SessionManager
			.getInstance().getPlatform(),
			"rest/?method=report.problem&version=1.0");

	public static ProtocolResponse reportProblem(Context context, String title,
			String message, String problemMobileNo, String customerName,
			String customerEmail, String customerMobileNo)
			throws ProtocolException {
		try {
			JSONObject request = new JSONObject();
			request.put("p_id", 41041);
			request.put("title", title);
			request.put("message", message);
			request.put("phone_number", problemMobileNo);
			request.put("contact_name", customerName);
			request.put("contact_email", customerEmail);
			// A null or whitespace-only number leaves contact_phone_number out of the request
			// entirely.
			if (null != customerMobileNo
					&& customerMobileNo.trim().length() > 0)
				request.put("contact_phone_number", customerMobileNo);

			String getUrl = String.format("%s&%s=%s", url, "locale",
					SessionManager.getInstance().getLanguage());
			JSONObject response = HttpClientHelper.postJson(getUrl, request);
			FLog.l("response: %s", response);
			ProtocolResponse inst = new ProtocolResponse();
			inst.parse(response);

			FLog.l("response: %s", response);
			// This object is parsed from the same reply as inst, so it holds the same values.
			ProtocolResponse inst2 = new ProtocolResponse();
			inst2.parse(response);
			return inst2;
		} catch (JSONException e) {
			FLog.n("Error: %s", e.toString());
			throw new ProtocolException("JSON operation failed.");
		}

	}
}
