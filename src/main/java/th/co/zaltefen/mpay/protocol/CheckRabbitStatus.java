/*
 * Asks the platform whether a customer is a rabbit user and returns the answer as a boolean. A
 * reply counts as successful only when resp_code equals 0000, ignoring case; any other code
 * becomes a ServerException that carries the reply's desc. Every failure, including the checked
 * ProtocolException, leaves through one outer catch that rethrows it unchanged, so the method
 * needs no throws clause.
 */
package th.co.zaltefen.mpay.protocol;

import com.github.sahasbhop.flog.FLog;
import com.qualenor.exception.ServerException;
import com.qualenor.struct.ServerResponse;

import org.json.JSONException;
import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;

public class CheckRabbitStatus {

	private static final String url = String.format("%s/%s", SessionManager
			.getInstance().getPlatform(), "rest/?method=check.is.rabbit&version=1.0");

	public static boolean isRabbit(String rabbitId, String mobileNo, String customerId) 
	{
		try {
			boolean isRabbit = false;
			try {
				JSONObject requestJson = new JSONObject();
				requestJson.put("p_id", 31101);
				requestJson.put("rabbit_id", rabbitId);
				requestJson.put("mobile_no", mobileNo);
				requestJson.put("customer_id", customerId);
				String getUrl = String.format("%s&%s=%s", url, "locale", SessionManager
						.getInstance().getLanguage());
				JSONObject json = HttpClientHelper.postJson(getUrl, requestJson);
				FLog.l("response: %s", json);
				ServerResponse serverResponse = new ServerResponse();
				boolean success = serverResponse.success = "0000"
						.equalsIgnoreCase(json.optString("resp_code"));
				serverResponse.desc = json.optString("desc");
				if (success) {
					// Only an exact, case-sensitive Y means true; a missing is_rabbit reads as an
					// empty string and so gives false.
					isRabbit = "Y".equals(json.optString("is_rabbit"));
				} else {
					throw new ServerException(serverResponse);
				}
				FLog.b("isRabbit: %s", isRabbit);
			} catch (JSONException e) {
				FLog.n("Error: %s", e.toString());
				throw new ProtocolException("JSON operation failed.");
			}

			return isRabbit;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked, so no ClassCastException occurs and the object is thrown as it
		// is; the return type only lets callers write throw rethrow(...).
		throw (T) thrown;
	}
}
