/*
 * Sends session events to the KYC server over HttpClient. Each call builds its own client with
 * Authorization and channel headers read from KycSettings at call time. reportPageAction posts a
 * device and page log to the detect-log path and ignores the reply. handleActivityClose,
 * cancelWithCallback and selfieTimeout each set a result in KycSettings, then post a status body
 * with idCard, resCode, resMessage and an errorCase object to the video-call status path; the
 * reply goes to ActivityCloseListener or to the caller's ResultCallback. Every request URL starts
 * with ApiConfig.baseUrl, which KycSdk.startKyc sets.
 */
package th.co.bribeza.kyc_lib

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import org.json.JSONObject
import th.co.bribeza.kyc_lib.callback.KycSettings
import th.co.bribeza.kyc_lib.net.ApiConfig
import th.co.bribeza.kyc_lib.net.HttpClient
import th.co.bribeza.kyc_lib.callback2.ResultCallback
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap

class KycPageReporter {
    /**
     * The log body holds the platform, page, action, fixed build and app version labels, OS
     * version, orientation, device model and a date. All puts share one try block, so a failing
     * put leaves out that key and every key after it.
     */
    fun reportPageAction(context: Context, page_name: String, action_name: String) {
        val http = HttpClient()
        val headers = HashMap<String, String>()
        // The Authorization header carries KycSettings.accessToken, which setToken fills, and
        // channel carries KycSettings.channel, which setChannel fills.
        headers["Authorization"] = KycSettings.accessToken
        headers["channel"] = KycSettings.channel
        http.setHeaders(headers)

        try {
            val manager = context.packageManager
            val info: PackageInfo? = if (manager != null) manager.getPackageInfo(context.packageName, 0) else null
            if (info != null) {
                val versionName = info.versionName
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // For example, Android 13 yields "13 (33)".
        val osVersion = android.os.Build.VERSION.RELEASE + " (" + android.os.Build.VERSION.SDK_INT + ")"
        val rotation = context.resources.configuration.orientation
        // Any orientation other than landscape, including undefined, is reported as PORTRAIT.
        val orientation = if (rotation == Configuration.ORIENTATION_LANDSCAPE) "LANDSCAPE" else "PORTRAIT"
        val deviceModel = "" + android.os.Build.MODEL
        val sdk_update_format = SimpleDateFormat("dd/MM/yyyy")
        // The value is the device's current date formatted as dd/MM/yyyy, not a fixed SDK date.
        val sdkModifyDate = try {
            val cal = Calendar.getInstance()
            val date = cal.time
            sdk_update_format.format(date)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

        // An action string that parses as a JSON object is nested as an object. Any other text,
        // such as a plain label, is sent as a string.
        val jObjectActionName = try {
            JSONObject(action_name)
        } catch (e: Exception) {
            null
        }

        val jsonObject = JSONObject()
        try {
            jsonObject.put("platform", "android")
            jsonObject.put("page", "" + page_name)
            if (jObjectActionName != null) {
                jsonObject.put("action", jObjectActionName)
            } else {
                jsonObject.put("action", action_name)
            }
            jsonObject.put("build_version", "" + "1.0.81-4")
            jsonObject.put("app_version", "" + "1.0.81-4")
            jsonObject.put("os_version", "" + osVersion)
            jsonObject.put("orientation", "" + orientation)
            jsonObject.put("model", "" + deviceModel)
            jsonObject.put("sdk_modify_date", "" + sdkModifyDate)
        } catch (e: Exception) {
        }

        val apiConfig = ApiConfig()
        val request = ApiConfig.baseUrl + apiConfig.detectLogPath
        // The reply is dropped through the shared NoOpListener, so a failed log post goes
        // unnoticed.
        http.postJson(request, jsonObject, NoOpListener.INSTANCE)
    }

    /**
     * Posts a 98/CANCEL status for the given page, but sets KycSettings to 99/UNKNOWN_CASE.
     * ActivityCloseListener then finishes the activity or shows the failure dialog.
     */
    fun handleActivityClose(activity: Activity, page: String) {
        val http = HttpClient()
        val headers = HashMap<String, String>()
        headers["Authorization"] = KycSettings.accessToken
        headers["channel"] = KycSettings.channel
        http.setHeaders(headers)

        // The local result is set before the post, so it stands even if no reply arrives.
        KycSettings.resultCode = "99"
        KycSettings.resultMessage = "UNKNOWN_CASE"

        val jObjectData = JSONObject()
        val errorCase = JSONObject()
        try {
            errorCase.put("platform", "Android")
            // For page "Selfie" the service name becomes "closeSelfie".
            errorCase.put("service", "close$page")
        } catch (e: Exception) {
        }

        try {
            // KycSettings.idCard, set by setIdCard, goes out as idCard unless it is empty or the
            // text "null", in which case the transaction id is sent instead.
            if (KycSettings.idCard.equals("") || KycSettings.idCard.equals("null", true)) {
                jObjectData.put("idCard", KycSettings.transactionId)
            } else {
                jObjectData.put("idCard", KycSettings.idCard)
            }
            jObjectData.put("resCode", "98")
            jObjectData.put("resMessage", "CANCEL")
            jObjectData.put("errorCase", errorCase)
        } catch (e: Exception) {
        }

        val apiConfig = ApiConfig()
        val request = ApiConfig.baseUrl + apiConfig.sendVideocallStatusPath
        http.postJson(request, jObjectData, ActivityCloseListener(activity, page))
    }

    /**
     * Sends the same request as handleActivityClose, but sets the local result to 98/CANCEL. The
     * raw reply goes to serviceCallback through ServiceCallbackAdapter, with no dialog and no
     * finish.
     */
    fun cancelWithCallback(page: String, serviceCallback: ResultCallback) {
        val http = HttpClient()
        val headers = HashMap<String, String>()
        headers["Authorization"] = KycSettings.accessToken
        headers["channel"] = KycSettings.channel
        http.setHeaders(headers)

        KycSettings.resultCode = "98"
        KycSettings.resultMessage = "CANCEL"

        val jObjectData = JSONObject()
        val errorCase = JSONObject()
        try {
            errorCase.put("platform", "Android")
            errorCase.put("service", "close$page")
        } catch (e: Exception) {
        }

        try {
            if (KycSettings.idCard.equals("") || KycSettings.idCard.equals("null", true)) {
                jObjectData.put("idCard", KycSettings.transactionId)
            } else {
                jObjectData.put("idCard", KycSettings.idCard)
            }
            jObjectData.put("resCode", "98")
            jObjectData.put("resMessage", "CANCEL")
            jObjectData.put("errorCase", errorCase)
        } catch (e: Exception) {
        }

        val apiConfig = ApiConfig()
        val request = ApiConfig.baseUrl + apiConfig.sendVideocallStatusPath
        http.postJson(request, jObjectData, ServiceCallbackAdapter(serviceCallback))
    }

    /**
     * Reports a selfie timeout with code 97. The errorCase service name is fixed rather than built
     * from a page, and the reply goes to serviceCallback unchanged.
     */
    fun selfieTimeout(serviceCallback: ResultCallback) {
        val http = HttpClient()
        val headers = HashMap<String, String>()
        headers["Authorization"] = KycSettings.accessToken
        headers["channel"] = KycSettings.channel
        http.setHeaders(headers)

        KycSettings.resultCode = "97"
        KycSettings.resultMessage = "SELFIE_TIMEOUT"

        val jObjectData = JSONObject()
        val errorCase = JSONObject()
        try {
            errorCase.put("platform", "Android")
            errorCase.put("service", "selfieTimeOut")
        } catch (e: Exception) {
        }

        try {
            if (KycSettings.idCard.equals("") || KycSettings.idCard.equals("null", true)) {
                jObjectData.put("idCard", KycSettings.transactionId)
            } else {
                jObjectData.put("idCard", KycSettings.idCard)
            }
            jObjectData.put("resCode", "97")
            jObjectData.put("resMessage", "SELFIE_TIMEOUT")
            jObjectData.put("errorCase", errorCase)
        } catch (e: Exception) {
        }

        val apiConfig = ApiConfig()
        val request = ApiConfig.baseUrl + apiConfig.sendVideocallStatusPath
        http.postJson(request, jObjectData, SelfieTimeoutAdapter(serviceCallback))
    }
}
