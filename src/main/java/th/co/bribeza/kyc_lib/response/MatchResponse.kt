/*
 * Parses a match result reply, reading each key in its own try block so a missing key leaves that
 * field empty.
 */
package th.co.bribeza.kyc_lib.response

import org.json.JSONObject

class MatchResponse {
    private var statusCode: String = ""
    private var message: String = ""
    private var isMatched: String = ""
    private var resultCode: String = ""
    private var resultMessage: String = ""

    /**
     * Returns the parsed resultCode value.
     */
    fun getStatusCode(): String = resultCode

    fun getResultMessage(): String = resultMessage

    fun parse(jsonObject: JSONObject) {
        try { statusCode = jsonObject.getString("statusCode") } catch (ignored: Exception) {}
        try { message = jsonObject.getString("message") } catch (ignored: Exception) {}
        try { resultCode = jsonObject.getString("resultCode") } catch (ignored: Exception) {}
        try { resultMessage = jsonObject.getString("resultMessage") } catch (ignored: Exception) {}

        var resultData: JSONObject? = null
        try { resultData = jsonObject.getJSONObject("resultData") } catch (ignored: Exception) {}

        // isMatched is read only from the nested resultData object and kept as text.
        if (resultData != null) {
            try { isMatched = resultData.getString("isMatched") } catch (ignored: Exception) {}
        }
    }
}
