/*
 * Reports the finished KYC result to the backend and then closes the activity. submitResult maps
 * KycSdk's last result code into KycSettings' code and message, then posts the user's contact
 * fields with the stored token and channel as headers. ResultCallback handles the reply. The
 * callback reads resultCode, resultMessage and transactionId when it builds the redirect, so those
 * values must be set before the reply arrives. handleReason maps a server reason string onto the
 * same fields.
 */
package th.co.bribeza.kyc_lib.callback

import android.app.Activity
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder
import th.co.bribeza.kyc_lib.KycPageReporter
import th.co.bribeza.kyc_lib.KycSdk
import th.co.bribeza.kyc_lib.net.ApiConfig
import th.co.bribeza.kyc_lib.net.HttpClient
import th.co.bribeza.kyc_lib.net.ResponseCallback
import th.co.bribeza.kyc_lib.response.ApiResponse

class ResultHandler {

    fun submitResult(activity: Activity, keyPage: String) {
        // Inside run, lastResultCode and channelSet resolve on KycSdk. Any code other than 7 or 6
        // keeps the earlier result code and message.
        KycSdk.run {
            if (lastResultCode == 7) {
                channelSet = true
                KycSettings.resultCode = "01"
                KycSettings.resultMessage = "APPROVE"
            } else if (lastResultCode == 6) {
                KycSettings.resultCode = "02"
                KycSettings.resultMessage = "REJECT"
            }
        }
        val client = HttpClient()
        // The Authorization header carries accessToken, and the channel header carries channel.
        client.setHeaders(hashMapOf(
                "Authorization" to KycSettings.accessToken,
                "channel" to KycSettings.channel
        ))
        val body = JSONObject()
        // A failed put is swallowed, so the request still goes out with whatever fields were
        // added. The email is derived from idCard.
        try {
            body.put("email", "${KycSettings.idCard}@mail.example")
            body.put("mobileNo", KycSettings.mobileNo)
        } catch (ignored: Exception) {
        }

        val apiConfig = ApiConfig()
        val url = ApiConfig.baseUrl + apiConfig.getProfilePath
        client.postJson(url, body, ResultCallback(activity, keyPage))
    }

    fun handleReason(jsonObject: JSONObject) {
        // A missing reason becomes the empty string, which falls through to the else branch.
        val reason: String = try {
            jsonObject.getString("reason")
        } catch (ignored: Exception) {
            ""
        }

        // Matching is exact and case-sensitive. Any reason not listed gives 99 UNKNOWN_CASE.
        when (reason) {
            "APPROVE" -> {
                KycSettings.resultCode = "01"
                KycSettings.resultMessage = "APPROVE"
            }
            "REJECT" -> {
                KycSettings.resultCode = "02"
                KycSettings.resultMessage = "REJECT"
            }
            "OCR_FAIL" -> {
                KycSettings.resultCode = "03"
                KycSettings.resultMessage = "OCR_FAIL"
            }
            "CLASSIFY_FAIL" -> {
                KycSettings.resultCode = "04"
                KycSettings.resultMessage = "CLASSIFY_FAIL"
            }
            "INVALID_ID_CARD_NUMBER" -> {
                KycSettings.resultCode = "05"
                KycSettings.resultMessage = "INVALID_ID_CARD_NUMBER"
            }
            "DOPA_FAIL" -> {
                KycSettings.resultCode = "06"
                KycSettings.resultMessage = "DOPA_FAIL"
            }
            "UNKNOWN_CASE" -> {
                KycSettings.resultCode = "99"
                KycSettings.resultMessage = "UNKNOWN_CASE"
            }
            "No permission" -> {
                KycSettings.resultCode = "101"
                KycSettings.resultMessage = "No permission"
            }
            "Call failed" -> {
                KycSettings.resultCode = "102"
                KycSettings.resultMessage = "Call failed"
            }
            "No call center" -> {
                KycSettings.resultCode = "103"
                KycSettings.resultMessage = "No call center"
            }
            "Register fail" -> {
                KycSettings.resultCode = "104"
                KycSettings.resultMessage = "Register fail"
            }
            else -> {
                KycSettings.resultCode = "99"
                KycSettings.resultMessage = "UNKNOWN_CASE"
            }
        }
    }

    /**
     * Every path through onResponse ends by finishing the activity, whether the call succeeded or
     * not.
     */
    private class ResultCallback(
            private val activity: Activity,
            private val keyPage: String
    ) : ResponseCallback {
        override fun onResponse(result: String, statusCode: Int) {
            val apiRes = ApiResponse()
            val json: JSONObject? = try {
                JSONObject(result)
            } catch (ignored: JSONException) {
                null
            }

            if (json != null) {
                apiRes.parseBasic(json)
                // parseBasic fills resultCode from the body. Only the string "200" counts as
                // success, whatever the HTTP statusCode is.
                if (apiRes.resultCode == "200") {
                    val infoData = apiRes.infoData
                    var redirectStr = ""
                    if (infoData != null) {
                        // A missing infoData or redirectURL leaves redirectStr empty, which falls
                        // back to KycSettings.redirectUrl.
                        redirectStr = try {
                            infoData.getString("redirectURL")
                        } catch (ignored: Exception) {
                            ""
                        }
                    }
                    // The server's redirectURL takes precedence over KycSettings.redirectUrl. The
                    // literal string "null" counts as absent. If neither is present, redirectUrl
                    // keeps its previous value.
                    if (redirectStr != "" && !redirectStr.equals("null", ignoreCase = true)) {
                        // For example, base R, code 01, message APPROVE and transactionId "A B"
                        // give R?resultCode=01&resultMessage=APPROVE&transactionId=A+B, because
                        // URLEncoder turns a space into a plus.
                        KycSdk.redirectUrl =
                            redirectStr + "?resultCode=" + URLEncoder.encode(KycSettings.resultCode, "UTF-8") +
                                "&resultMessage=" + URLEncoder.encode(KycSettings.resultMessage, "UTF-8") +
                                "&transactionId=" + URLEncoder.encode(KycSettings.transactionId, "UTF-8")
                    } else if (KycSettings.redirectUrl != "" && !KycSettings.redirectUrl.equals("null", ignoreCase = true)) {
                        KycSdk.redirectUrl =
                            KycSettings.redirectUrl +
                                "?resultCode=" + URLEncoder.encode(KycSettings.resultCode, "UTF-8") +
                                "&resultMessage=" + URLEncoder.encode(KycSettings.resultMessage, "UTF-8") +
                                "&transactionId=" + URLEncoder.encode(KycSettings.transactionId, "UTF-8")
                    }
                    activity.finish()
                } else {
                    val reporter = KycPageReporter()
                    // The raw response body is reported, tagged with the page key plus
                    // profileGetProfile.
                    reporter.reportPageAction(activity, "$keyPage profileGetProfile", result)
                    activity.finish()
                }
            } else {
                // A body that is not a JSON object gets the same report as a result other than
                // 200.
                val reporter = KycPageReporter()
                reporter.reportPageAction(activity, "$keyPage profileGetProfile", result)
                activity.finish()
            }
        }
    }
}
