/*
 * Holds eight text values, filled by readLabels from a JSON object whose upper-case keys map one
 * to one onto the fields.
 */
package th.co.bribeza.kyc_lib.response

import org.json.JSONObject

class ScreenLabels {
    var greeting: String = ""
    var step1: String = ""
    var backCard: String = ""
    var dopa5Field: String = ""
    var step2: String = ""
    var waiting: String = ""
    var finishSuccess: String = ""
    var finishFail: String = ""
    /**
     * Each key is read separately and a missing one is skipped silently, so that label keeps its
     * previous value (an empty string on a fresh instance). A JSON null arrives as the text
     * "null".
     */
    fun readLabels(jsonobj: JSONObject) {
        try {
            greeting = jsonobj.getString("GREETING")
        } catch (e: Exception) {
        }
        try {
            step1 = jsonobj.getString("STEP1")
        } catch (e: Exception) {
        }
        try {
            backCard = jsonobj.getString("BACK_CARD")
        } catch (e: Exception) {
        }
        try {
            dopa5Field = jsonobj.getString("DOPA5FIELD")
        } catch (e: Exception) {
        }
        try {
            step2 = jsonobj.getString("STEP2")
        } catch (e: Exception) {
        }
        try {
            waiting = jsonobj.getString("WAITING")
        } catch (e: Exception) {
        }
        try {
            finishSuccess = jsonobj.getString("FINISH_SUCCESS")
        } catch (e: Exception) {
        }
        try {
            finishFail = jsonobj.getString("FINISH_FAIL")
        } catch (e: Exception) {
        }
    }
}
