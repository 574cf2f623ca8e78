package th.co.bribeza.kyc_lib

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import org.json.JSONException
import org.json.JSONObject
import th.co.bribeza.kyc_lib.callback.KycSettings
import th.co.bribeza.kyc_lib.callback.ResultHandler
import th.co.bribeza.kyc_lib.callback2.ResultCallback
import th.co.bribeza.kyc_lib.net.ApiConfig
import th.co.bribeza.kyc_lib.net.HttpClient
import th.co.bribeza.kyc_lib.net.ResponseCallback
import th.co.bribeza.kyc_lib.response.ApiResponse
import th.co.bribeza.kyc_lib.response.ScreenLabels
import java.net.URLEncoder
import java.util.HashMap

class CheckKYCActivity : AppCompatActivity() {

    private var initialized = false
    private var backPressed = false
    private var loading = false
    private val captureRequestCode = 884
    private val otherRequestCode = 344

    fun isBackPressed(): Boolean {
        return backPressed
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both child request codes end this screen with RESULT_OK and the launching intent.
        if ((resultCode == RESULT_OK) && (requestCode == captureRequestCode)) {
            setResult(RESULT_OK, intent)
            finish()
        }

        if ((resultCode == RESULT_OK) && (requestCode == otherRequestCode)) {
            setResult(RESULT_OK, intent)
            finish()
        }

        // The listener is told of every child result, including cancelled ones and unknown request
        // codes. It is notified before the session fields below are cleared.
        if (KycSettings.listener != null) {
            KycSettings.listener?.onResult(
                KycSdk.channelSet,
                KycSettings.deviceId,
                KycSettings.deviceModel,
                KycSettings.baseUrl,
                KycSdk.redirectUrl
            )
        }

        // Clearing these values means a later KYC run cannot reuse this run's token, identity or
        // flags.
        KycSettings.sessionId = ""
        KycSettings.accessToken = ""
        KycSettings.title = ""
        KycSettings.phoneNumber = ""
        KycSettings.email = ""
        KycSettings.cardNumber = ""
        KycSettings.sourceId = ""
        KycSettings.address = ""
        KycSettings.photoPath = ""
        KycSettings.firstName = ""
        KycSettings.dateOfBirth = ""
        KycSettings.captureFlag = ""
        KycSettings.livenessFlag = ""
        KycSettings.faceFlag = ""
    }

    override fun onBackPressed() {
        // Back is ignored once loading is true, and nothing here ever sets it back to false.
        if (!loading) {
            backPressed = true
            if (KycSettings.listener != null)
                KycSettings.listener?.onResult(
                    KycSdk.channelSet,
                    KycSettings.deviceId,
                    KycSettings.deviceModel,
                    KycSettings.baseUrl,
                    KycSdk.redirectUrl
                )
            // The session fields are cleared before the cancel call. The listener above has
            // already read deviceId, deviceModel and redirectUrl, and those values are not
            // cleared.
            val transactionId = KycSettings.photoPath
            KycSettings.sessionId = ""
            KycSettings.accessToken = ""
            KycSettings.title = ""
            KycSettings.phoneNumber = ""
            KycSettings.email = ""
            KycSettings.cardNumber = ""
            KycSettings.sourceId = ""
            KycSettings.address = ""
            KycSettings.photoPath = ""
            KycSettings.firstName = ""
            KycSettings.dateOfBirth = ""
            KycSettings.captureFlag = ""
            KycSettings.livenessFlag = ""
            KycSettings.faceFlag = ""

            val relative = findViewById<RelativeLayout>(R.id.progressBackground)
            relative.visibility = View.VISIBLE
            // The activity finishes after the cancel report whatever the reply. redirectUrl
            // changes only when resultCode is "200".
            KycPageReporter().cancelWithCallback("CheckKYC", object : ResultCallback {
                override fun onResult(result: String, i: Int) {
                    var responseObj: JSONObject? = null
                    try {
                        responseObj = JSONObject(result)
                    } catch (e: Exception) {
                    }
                    if (responseObj != null) {
                        var resultCode: String? = ""
                        try {
                            resultCode = responseObj.getString("resultCode")
                        } catch (e: Exception) {
                        }
                        var dataObj: JSONObject? = null
                        try {
                            dataObj = responseObj.getJSONObject("data")
                        } catch (e: Exception) {
                        }
                        var redirectURL = ""
                        if (dataObj != null) {
                            try {
                                redirectURL = dataObj.getString("redirectURL")
                            } catch (e: Exception) {
                            }
                        }
                        if (resultCode == "200") {
                            // An empty or literal "null" redirectURL clears KycSdk.redirectUrl
                            // instead of keeping an older value.
                            if ((redirectURL == "") || (redirectURL.equals("null", ignoreCase = true))) {
                                KycSdk.redirectUrl = ""
                            } else {
                                KycSdk.redirectUrl = redirectURL + "?resultCode=" + URLEncoder.encode(KycSettings.deviceId, "UTF-8") + "&resultMessage=" + URLEncoder.encode(KycSettings.deviceModel, "UTF-8") + "&transactionId=" + URLEncoder.encode(transactionId, "UTF-8")
                            }
                        }
                    }
                    val intent = getIntent()
                    setResult(RESULT_OK, intent)
                    finish()
                }
            })

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_kyc)
        if (supportActionBar != null)
            supportActionBar!!.hide()
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        KycSettings.baseUrl = "CHECK_KYC"
        // RESULT_OK is set up front, so the caller gets RESULT_OK however this screen closes.
        setResult(RESULT_OK, intent)
        // Without an ID card number the transaction id is used in its place
        if ((KycSettings.title == "") || (KycSettings.title.equals(
                "null",
                ignoreCase = true
            ))
        ) {
            KycSettings.title = KycSettings.photoPath
        }
        // This flag is an instance field, so a recreated activity starts with false and fetches
        // the config again.
        if (!initialized) {
            initialized = true
            getServerConfig()
        }
        // The progress overlay stays visible for the whole network chain. Nothing in this class
        // hides it.
        val relative = findViewById<RelativeLayout>(R.id.progressBackground)
        relative.visibility = View.VISIBLE
    }

    // Picks the dev or prod server URL from the config response, then submits the KYC check
    private fun getServerConfig() {
        val client = HttpClient()
        val headers = HashMap<String,String>()
        // The session id goes in the Authorization header and the access token in channel. Every
        // request in this class uses the same pair.
        headers["Authorization"] = KycSettings.sessionId
        headers["channel"] = KycSettings.accessToken
        client.setHeaders(headers)
        val url = ApiConfig.baseUrl + ApiConfig.domainPath
        client.get(url, object : ResponseCallback {
            override fun onResponse(response: String?, statusCode: Int) {
                setLoading(true)
                // Once back has been pressed, the parsed config is ignored and baseUrl keeps its
                // earlier value. setLoading(true) runs first, so from the first response on,
                // onBackPressed no longer reacts.
                if (!isBackPressed()) {
                    var json: JSONObject? = null
                    try {
                        json = JSONObject(response)
                    } catch (e: Exception) {
                    }
                    if (json != null) {
                        var dev = ""
                        var prod = ""
                        try {
                            dev = json.getString("dev")
                        } catch (e: Exception) {
                        }
                        try {
                            prod = json.getString("prod")
                        } catch (e: Exception) {
                        }
                        if (KycSettings.devMode) {
                            // An empty or literal "null" value leaves ApiConfig.baseUrl as it
                            // was, so the check then goes to the URL used for the config request.
                            if ((dev == "") || (dev.equals("null", ignoreCase = true))) {
                            } else {
                                ApiConfig.baseUrl = dev
                            }
                        } else {
                            if ((prod == "") || (prod.equals("null", ignoreCase = true))) {
                            } else {
                                ApiConfig.baseUrl = prod
                            }
                        }

                    }
                }
                // This runs whether or not the config parsed or back was pressed, so the KYC check
                // is always submitted after the config call returns.
                KycPageReporter().reportPageAction(this@CheckKYCActivity, "CHECK_KYC", "CALL_CHECK_KYC")
                submitKycData()

            }
        })
    }

    private fun submitKycData() {
        val client = HttpClient()
        val headers = HashMap<String,String>()
        headers["Authorization"] = KycSettings.sessionId
        headers["channel"] = KycSettings.accessToken
        client.setHeaders(headers)

        val customerInfo = JSONObject()
        // If a put throws, the keys already added stay and the request is sent partly filled.
        try {
            customerInfo.put("firstName", KycSettings.phoneNumber)
            customerInfo.put("lastName", KycSettings.email)
            customerInfo.put("birthDate", KycSettings.cardNumber)
            customerInfo.put("email", KycSettings.sourceId)
            customerInfo.put("redirectURL", KycSettings.address)
            customerInfo.put("idCard", KycSettings.title)
        } catch (e: Exception) {
        }

        val request = JSONObject()
        try {
            // idCard is sent both at the top level and inside data.
            request.put("idCard", KycSettings.title)
            request.put("data", customerInfo)
            request.put("transactionId", KycSettings.photoPath)
            request.put("mobileNo", KycSettings.firstName)
            request.put("nType", KycSettings.dateOfBirth)
            request.put("RequireOcrTextFail", KycSettings.captureFlag)
            request.put("RequireClassifyFail", KycSettings.livenessFlag)
            request.put("RequireDopaFail", KycSettings.faceFlag)
        } catch (e: Exception) {
        }

        val apiConfig = ApiConfig()
        val url = ApiConfig.baseUrl + apiConfig.checkKycPath
        client.postJson(url,request,object : ResponseCallback {
            override fun onResponse(response: String?, statusCode: Int) {
                // loading is set on every response, which keeps back disabled for the rest of the
                // flow.
                setLoading(true)
                // Responses that arrive after a back press are dropped, so neither the capture
                // flow nor an error result starts for a screen that is closing.
                if (!isBackPressed()) {
                    val checkResponse = ApiResponse()
                    var json: JSONObject? = null
                    try {
                        json = JSONObject(response)
                    } catch (e: Exception) {
                    }
                    if (json != null) {
                        checkResponse.parseFull(json)
                    }
                    // Any response that is unparsable or lacks resultCode "200" falls to the else
                    // branch. There the raw response is reported and the result is sent as code
                    // "99" with "UNKNOWN_CASE".
                    if (checkResponse.resultCode == "200") {
                        fetchCustomerInfo()
                    } else {
                        KycPageReporter().reportPageAction(this@CheckKYCActivity, "CHECK_KYC", ""+response)
                        // deviceId and deviceModel hold the result code and message. The listener
                        // gets them in onActivityResult and onBackPressed, and onBackPressed also
                        // adds them to the redirect URL.
                        KycSettings.deviceId = "99"
                        KycSettings.deviceModel = "UNKNOWN_CASE"

                        val relative = findViewById<RelativeLayout>(R.id.progressBackground)
                        relative.visibility = View.VISIBLE
                        ResultHandler().submitResult(this@CheckKYCActivity, "CHECK_KYC")
                    }
                }
            }
        })

    }

    fun fetchCustomerInfo() {
        val client = HttpClient()
        val headers = HashMap<String,String>()
        headers["Authorization"] = KycSettings.sessionId
        headers["channel"] = KycSettings.accessToken
        headers["language"] = KycSettings.language
        client.setHeaders(headers)
        val apiConfig = ApiConfig()
        val url = ApiConfig.baseUrl + apiConfig.profilePathPrefix + KycSettings.accessToken + apiConfig.subtitleQueryPath + KycSettings.language
        client.get(url,object : ResponseCallback {
            override fun onResponse(response: String?, statusCode: Int) {
                val screenLabels = ScreenLabels()
                var json: JSONObject? = null
                try {
                    json = JSONObject(response)
                } catch (e: JSONException) {
                }
                if (json != null) {
                    screenLabels.readLabels(json)
                    KycSettings.consentPrompt = screenLabels.greeting
                    KycSettings.failureMessage = screenLabels.step1
                    KycSettings.confirmMessage = screenLabels.backCard
                    KycSettings.rejectMessage = screenLabels.dopa5Field
                    KycSettings.fileErrorMessage = screenLabels.step2
                    KycSettings.recordedMessage = screenLabels.finishSuccess
                    KycSettings.noServiceMessage = screenLabels.finishFail
                }
                // Permissions are requested even when the labels fail to parse. In that case the
                // KycSettings messages keep their previous values.
                requestCameraPermissionsFor(this@CheckKYCActivity)
            }
        })
    }

    private fun requestCameraPermissionsFor(activity: Activity) {
        val permissionListener = object : MultiplePermissionsListener {
            override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                if (report.areAllPermissionsGranted()) {
                    // The capture screen is started with captureRequestCode, so its RESULT_OK
                    // makes onActivityResult finish this screen too.
                    KycSdk.lastResultCode = -1
                    KycSettings.enabled = false
                    val intent = Intent(activity, CaptureIDCardV2Activity::class.java)
                    activity.startActivityForResult(
                            intent,
                            captureRequestCode
                    )
                    KycPageReporter().reportPageAction(this@CheckKYCActivity, "CHECK_PERMISSION", "ALLOW_CAMERA")
                } else {
                    // A denial is posted to the server, and the result flow runs from that
                    // response.
                    finishWithNoPermission()
                    KycPageReporter().reportPageAction(this@CheckKYCActivity, "CHECK_PERMISSION", "NO_ALLOW_CAMERA")
                }
            }

            override fun onPermissionRationaleShouldBeShown(
                permissions: List<PermissionRequest>,
                token: PermissionToken
            ) {
                // The request continues without a custom rationale, so the system dialog is shown
                // again.
                token.continuePermissionRequest()
            }
        }
        // Storage permissions are requested together with the camera. If any one is refused, the
        // no-permission path runs.
        Dexter.withActivity(activity)
            .withPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            .withListener(permissionListener)
            .check()
    }

    private fun finishWithNoPermission() {
        val client = HttpClient()
        val headers = HashMap<String,String>()
        headers["Authorization"] = KycSettings.sessionId
        headers["channel"] = KycSettings.accessToken
        client.setHeaders(headers)
        val dataAndroid = JSONObject()
        val errorCase = JSONObject()
        try {
            errorCase.put("platform", "Android")
            errorCase.put("service", "cameraNoPermission")
        } catch (e: Exception) {
        }
        try {
            // This uses the same fallback as onCreate: the transaction id stands in when the ID
            // card field is empty or "null".
            if ((KycSettings.title == "") || (KycSettings.title.equals("null",ignoreCase = true))) {
                dataAndroid.put("idCard", KycSettings.photoPath)
            } else {
                dataAndroid.put("idCard", KycSettings.title)
            }
            dataAndroid.put("resCode", "101")
            dataAndroid.put("resMessage", "No permission")
            dataAndroid.put("errorCase", errorCase)
        } catch (e: Exception) {
        }
        val conf = ApiConfig()
        val url = ApiConfig.baseUrl +conf.sendVideocallStatusPath
        client.postJson(url, dataAndroid, object : ResponseCallback {
            override fun onResponse(response: String?, statusCode: Int) {
                val checkResponse = ApiResponse()
                var json: JSONObject? = null
                try {
                    json = JSONObject(response)
                } catch (e: JSONException) {
                }
                if (json != null) {
                    checkResponse.parseFull(json)
                }
                // Both branches submit a result. Only the code and message differ: "101"/"No
                // permission" on success and "99"/"UNKNOWN_CASE" otherwise.
                if (checkResponse.resultCode == "200") {
                    KycSettings.deviceId = "101"
                    KycSettings.deviceModel = "No permission"
                    val relative = findViewById<RelativeLayout>(R.id.progressBackground)
                    relative.visibility = View.VISIBLE
                    ResultHandler().submitResult(this@CheckKYCActivity, "CHECK_KYC")
                } else {
                    KycSettings.deviceId = "99"
                    KycSettings.deviceModel = "UNKNOWN_CASE"
                    val relative = findViewById<RelativeLayout>(R.id.progressBackground)
                    relative.visibility = View.VISIBLE
                    ResultHandler().submitResult(this@CheckKYCActivity, "CHECK_KYC")
                }
            }
        })
    }

    companion object {
        private val TAG = CheckKYCActivity::class.java.simpleName
    }
}
