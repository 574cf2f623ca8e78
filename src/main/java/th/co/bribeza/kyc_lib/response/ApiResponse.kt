/*
 * Parses a JSON server reply into its fields, reading each key in its own try block. A missing or
 * wrongly typed key therefore leaves only that field unchanged instead of stopping the parse.
 * parseFull also copies the result code and message into the shared KycSettings, while parseBasic
 * reads fewer keys and leaves KycSettings untouched. Both take redirectURL and token from data.kyc
 * and expose data.info through infoData.
 */
package th.co.bribeza.kyc_lib.response

import org.json.JSONObject
import th.co.bribeza.kyc_lib.callback.KycSettings

class ApiResponse {
    private var data: JSONObject? = null
    private var kycData: JSONObject? = null
    var infoData: JSONObject? = null
        private set

    private var statusCode: String = ""
    private var message: String = ""
    var resultCode: String = ""
        private set
    private var resultMessage: String = ""
    private var redirectUrl: String = ""
    private var token: String = ""

    fun parseFull(jsonObject: JSONObject) {
        try { statusCode = jsonObject.getString("statusCode") } catch (ignored: Exception) {}
        try { message = jsonObject.getString("message") } catch (ignored: Exception) {}
        try {
            resultCode = jsonObject.getString("resultCode")
            // Skips empty text and the text "null", so a blank or null result does not overwrite
            // the values already stored in KycSettings.
            if (!resultCode.equals("") && !resultCode.equals("null", ignoreCase = true))
                KycSettings.resultCode = resultCode
        } catch (ignored: Exception) {}
        try {
            resultMessage = jsonObject.getString("resultMessage")
            if (!resultMessage.equals("") && !resultMessage.equals("null", ignoreCase = true))
                KycSettings.resultMessage = resultMessage
        } catch (ignored: Exception) {}
        try { data = jsonObject.getJSONObject("data") } catch (ignored: Exception) {}
        // Fields are not cleared before parsing, so on a reused instance a reply without data.kyc
        // keeps the previous kycData.
        try { if (data != null) kycData = data?.getJSONObject("kyc") } catch (ignored: Exception) {}
        try { if (data != null) infoData = data?.getJSONObject("info") } catch (ignored: Exception) {}
        if (kycData != null) {
            // Runs only when the kyc object was found; a missing key leaves the string as it was.
            try { redirectUrl = "${kycData?.getString("redirectURL")}" } catch (ignored: Exception) {}
            try { token = "${kycData?.getString("token")}" } catch (ignored: Exception) {}
        }
    }

    /**
     * Same as parseFull without the message key or the KycSettings update.
     */
    fun parseBasic(jsonObject: JSONObject) {
        try { statusCode = jsonObject.getString("statusCode") } catch (ignored: Exception) {}
        try { resultCode = jsonObject.getString("resultCode") } catch (ignored: Exception) {}
        try { resultMessage = jsonObject.getString("resultMessage") } catch (ignored: Exception) {}
        try { data = jsonObject.getJSONObject("data") } catch (ignored: Exception) {}
        try { if (data != null) kycData = data?.getJSONObject("kyc") } catch (ignored: Exception) {}
        try { if (data != null) infoData = data?.getJSONObject("info") } catch (ignored: Exception) {}
        if (kycData != null) {
            try { redirectUrl = "${kycData?.getString("redirectURL")}" } catch (ignored: Exception) {}
            try { token = "${kycData?.getString("token")}" } catch (ignored: Exception) {}
        }
    }
}
