/*
 * Handles the server's reply to the close-session status post that
 * KycPageReporter.handleActivityClose sends. The reply text is parsed as JSON, and resultCode,
 * message, resultMessage and data.redirectURL are read from it, each falling back to an empty
 * string when missing. A resultCode of "200" finishes the activity, first storing a redirect link
 * in KycSdk.redirectUrl when one came back. Any other code, or a reply that is not JSON, reports
 * the reply as a page action, sets KycSettings to 99/UNKNOWN_CASE and shows a dialog.
 */
package th.co.bribeza.kyc_lib

import android.app.Activity
import org.json.JSONObject
import th.co.bribeza.kyc_lib.callback.AlertDialogHelper
import th.co.bribeza.kyc_lib.callback.KycSettings
import th.co.bribeza.kyc_lib.net.ResponseCallback
import java.net.URLEncoder

/**
 * page is the screen name that labels the report sent when closing fails.
 */
internal class ActivityCloseListener(
    private val activity: Activity,
    private val page: String
) : ResponseCallback {
    override fun onResponse(result: String, statusCode: Int) {
        var jObjectData: JSONObject? = null
        try {
            // Text that is not a JSON object leaves jObjectData null and leads to the fallback
            // branch at the end.
            jObjectData = JSONObject(result)
        } catch (e: Exception) {
        }

        if (jObjectData != null) {
            var resultCode: String
            try {
                resultCode = jObjectData.getString("resultCode")
            } catch (e: Exception) {
                resultCode = ""
            }

            var message: String
            try {
                message = jObjectData.getString("message")
            } catch (e: Exception) {
                message = ""
            }

            var resultMessage: String
            try {
                resultMessage = jObjectData.getString("resultMessage")
            } catch (e: Exception) {
                resultMessage = ""
            }

            var result_data: JSONObject? = null
            try {
                result_data = jObjectData.getJSONObject("data")
            } catch (e: Exception) {
            }

            var redirectURL: String
            if (result_data != null) {
                try {
                    redirectURL = result_data.getString("redirectURL")
                } catch (e: Exception) {
                    redirectURL = ""
                }
            } else {
                redirectURL = ""
            }

            if (resultCode == "200") {
                // An empty link, or the text "null" in any letter case, leaves KycSdk.redirectUrl
                // unchanged. The query values are whatever KycSettings holds when this reply
                // arrives.
                if (redirectURL != "" && !redirectURL.equals("null", true)) {
                    // The query starts with '?' and each further parameter is joined with '&', for example
                    // "u?resultCode=98&resultMessage=CANCEL&transactionId=T1".
                    KycSdk.redirectUrl = redirectURL + "?resultCode=" + URLEncoder.encode(KycSettings.resultCode, "UTF-8") +
                        "&resultMessage=" + URLEncoder.encode(KycSettings.resultMessage, "UTF-8") + "&transactionId=" + URLEncoder.encode(KycSettings.transactionId, "UTF-8")
                }
                // The activity finishes on every 200 reply, whether or not a link was built.
                activity.finish()
            } else {
                val kycPageReporter = KycPageReporter()
                // For page "Selfie" the report is labelled "Selfie videocallStatus", and the raw
                // reply text is sent as the action.
                val pageName = "$page videocallStatus"
                kycPageReporter.reportPageAction(activity, pageName, result)

                KycSettings.resultCode = "99"
                KycSettings.resultMessage = "UNKNOWN_CASE"
                val alertDialogHelper = AlertDialogHelper()
                // The dialog text prefers resultMessage, then message, then the library's
                // failed-close string, skipping any field that is empty.
                if (!resultMessage.equals("")) {
                    alertDialogHelper.showDialogFinishingActivity(activity, "" + resultMessage)
                } else if (!message.equals("")) {
                    alertDialogHelper.showDialogFinishingActivity(activity, "" + message)
                } else {
                    alertDialogHelper.showDialogFinishingActivity(activity, "" + activity.resources.getString(StringIds.FAILED_CLOSE_SESSION))
                }
            }
        } else {
            val kycPageReporter = KycPageReporter()
            val pageName = "$page videocallStatus"
            kycPageReporter.reportPageAction(activity, pageName, result)

            KycSettings.resultCode = "99"
            KycSettings.resultMessage = "UNKNOWN_CASE"
            AlertDialogHelper().showDialogFinishingActivity(activity, "" + activity.resources.getString(StringIds.FAILED_CLOSE_SESSION))
        }
    }
}
