/*
 * Runs a KYC check session as a chain of network callbacks: a config request picks the server base
 * URL, the customer data held in KycSettings is posted to the check endpoint, screen labels are
 * loaded, and once camera and storage permissions are granted CaptureIDCardV2Activity is started
 * for a result. Each step starts only from the previous step's response, so the order is fixed:
 * config, check, labels, permission, capture. State is shared through the KycSettings and KycSdk
 * objects and the static ApiConfig.baseUrl. A failed check or a denied permission sets resultCode
 * and resultMessage and hands off to ResultHandler.submitResult. The session fields are cleared to
 * empty strings when a result comes back or back is pressed.
 */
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

    /**
     * Guards getServerConfig so the request chain starts once per instance; a new instance, such
     * as one the system recreates, starts false and runs the chain again.
     */
    private var initialized = false
    /**
     * Set only by onBackPressed; the config and check callbacks skip their response handling once
     * it is true.
     */
    private var backPressed = false
    /**
     * Set true by the first config or check response and never set back to false in this class, so
     * from then on onBackPressed does nothing.
     */
    private var loading = false
    /**
     * Passed to startActivityForResult for the capture screen; a RESULT_OK return with this code
     * finishes this activity.
     */
    private val captureRequestCode = 884
    private val otherRequestCode = 344

    /**
     * Read by the network callbacks to tell whether the user has already left through back.
     */
    fun isBackPressed(): Boolean {
        return backPressed
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    /**
     * Any returning result notifies the listener and clears the session, including a cancelled
     * capture; only RESULT_OK with one of the two known request codes also finishes this activity
     * with RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if ((resultCode == RESULT_OK) && (requestCode == captureRequestCode)) {
            setResult(RESULT_OK, intent)
            finish()
        }

        if ((resultCode == RESULT_OK) && (requestCode == otherRequestCode)) {
            setResult(RESULT_OK, intent)
            finish()
        }

        // The fourth argument is KycSettings.baseUrl, which onCreate set to the step name rather
        // than a server address.
        if (KycSettings.listener != null) {
            KycSettings.listener?.onResult(
                KycSdk.channelSet,
                KycSettings.resultCode,
                KycSettings.resultMessage,
                KycSettings.baseUrl,
                KycSdk.redirectUrl
            )
        }

        // Clearing runs after the listener call, so the listener still sees the result values;
        // resultCode and resultMessage are not reset and stay as they were for a later session.
        KycSettings.accessToken = ""
        KycSettings.channel = ""
        KycSettings.idCard = ""
        KycSettings.firstName = ""
        KycSettings.lastName = ""
        KycSettings.birthDate = ""
        KycSettings.email = ""
        KycSettings.redirectUrl = ""
        KycSettings.transactionId = ""
        KycSettings.mobileNo = ""
        KycSettings.nType = ""
        KycSettings.requireOcrTextFail = ""
        KycSettings.requireClassifyFail = ""
        KycSettings.requireDopaFail = ""
    }

    /**
     * Has no effect once loading is true, so back is honoured only before the first config or
     * check response arrives.
     */
    override fun onBackPressed() {
        if (!loading) {
            backPressed = true
            if (KycSettings.listener != null)
                KycSettings.listener?.onResult(
                    KycSdk.channelSet,
                    KycSettings.resultCode,
                    KycSettings.resultMessage,
                    KycSettings.baseUrl,
                    KycSdk.redirectUrl
                )
            // The session fields are cleared before the cancel call. The listener above has
            // already read resultCode, resultMessage and redirectUrl, and those values are not
            // cleared.
            val transactionId = KycSettings.transactionId
            KycSettings.accessToken = ""
            KycSettings.channel = ""
            KycSettings.idCard = ""
            KycSettings.firstName = ""
            KycSettings.lastName = ""
            KycSettings.birthDate = ""
            KycSettings.email = ""
            KycSettings.redirectUrl = ""
            KycSettings.transactionId = ""
            KycSettings.mobileNo = ""
            KycSettings.nType = ""
            KycSettings.requireOcrTextFail = ""
            KycSettings.requireClassifyFail = ""
            KycSettings.requireDopaFail = ""

            // The overlay stays visible while the cancel report is in flight.
            val relative = findViewById<RelativeLayout>(R.id.progressBackground)
            relative.visibility = View.VISIBLE
            // The callback ends with setResult and finish in every case, whether or not the
            // response parses or carries a redirect.
            KycPageReporter().cancelWithCallback("CheckKYC", object : ResultCallback {
                override fun onResult(result: String, i: Int) {
                    // A body that is not JSON leaves responseObj null, and only the finish steps
                    // run.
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
                        // Only a "200" result touches KycSdk.redirectUrl; any other code keeps its
                        // earlier value. The listener above has already been given the value from
                        // before this call.
                        if (resultCode == "200") {
                            if ((redirectURL == "") || (redirectURL.equals("null", ignoreCase = true))) {
                                KycSdk.redirectUrl = ""
                            } else {
                                // Uses the transactionId captured before clearing, since
                                // KycSettings.transactionId is empty by now. Example: redirectURL
                                // "R", resultCode "99", resultMessage "UNKNOWN_CASE" and
                                // transactionId "T 1" give
                                // "R?resultCode=99&resultMessage=UNKNOWN_CASE&transactionId=T+1",
                                // because URLEncoder turns a space into a plus sign.
                                KycSdk.redirectUrl = redirectURL + "?resultCode=" + URLEncoder.encode(KycSettings.resultCode, "UTF-8") + "&resultMessage=" + URLEncoder.encode(KycSettings.resultMessage, "UTF-8") + "&transactionId=" + URLEncoder.encode(transactionId, "UTF-8")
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

    /**
     * Starts the request chain and shows the progress overlay; no code in this class hides it
     * again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_kyc)
        if (supportActionBar != null)
            supportActionBar!!.hide()
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // This step name is the value the listener later receives as baseUrl.
        KycSettings.baseUrl = "CHECK_KYC"
        // Set up front so that finishing by any path reports RESULT_OK with the launching intent.
        setResult(RESULT_OK, intent)
        // Without an ID card number the transaction id is used in its place
        if ((KycSettings.idCard == "") || (KycSettings.idCard.equals(
                "null",
                ignoreCase = true
            ))
        ) {
            KycSettings.idCard = KycSettings.transactionId
        }
        // On the first creation of this instance this starts the chain that ends in the capture
        // screen.
        if (!initialized) {
            initialized = true
            getServerConfig()
        }
        val relative = findViewById<RelativeLayout>(R.id.progressBackground)
        relative.visibility = View.VISIBLE
    }

    // Picks the dev or prod server URL from the config response, then submits the KYC check
    private fun getServerConfig() {
        // The token is sent as given in the Authorization header; no scheme prefix is added here.
        val client = HttpClient()
        val headers = HashMap<String,String>()
        headers["Authorization"] = KycSettings.accessToken
        headers["channel"] = KycSettings.channel
        client.setHeaders(headers)
        // Both parts are static, so before this response arrives the config is read from the
        // default base URL.
        val url = ApiConfig.baseUrl + ApiConfig.domainPath
        client.get(url, object : ResponseCallback {
            override fun onResponse(response: String?, statusCode: Int) {
                setLoading(true)
                // Once back has been pressed, the parsed config is ignored and baseUrl keeps its
                // earlier value. setLoading(true) runs first, so from the first response on,
                // onBackPressed no longer reacts.
                if (!isBackPressed()) {
                    // An unparsable body leaves json null and ApiConfig.baseUrl unchanged.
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
                        // devMode picks which of the two keys to use; the other key is parsed but
                        // ignored.
                        if (KycSettings.devMode) {
                            // An empty or literal "null" value leaves ApiConfig.baseUrl as it
                            // was, so the check then goes to the URL used for the config request.
                            if ((dev == "") || (dev.equals("null", ignoreCase = true))) {
                            } else {
                                // The assignment is static, so the check, labels and
                                // permission-status requests that follow all use this host.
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
                // Runs for every config response, parsed or not, so the check is still submitted
                // when the config call fails.
                KycPageReporter().reportPageAction(this@CheckKYCActivity, "CHECK_KYC", "CALL_CHECK_KYC")
                submitKycData()

            }
        })
    }

    /**
     * Builds the check body from KycSettings: customer fields go into a nested "data" object,
     * idCard is sent at both levels, and the three Require flags use capitalised keys.
     */
    private fun submitKycData() {
        val client = HttpClient()
        val headers = HashMap<String,String>()
        headers["Authorization"] = KycSettings.accessToken
        headers["channel"] = KycSettings.channel
        client.setHeaders(headers)

        val customerInfo = JSONObject()
        try {
            customerInfo.put("firstName", KycSettings.firstName)
            customerInfo.put("lastName", KycSettings.lastName)
            customerInfo.put("birthDate", KycSettings.birthDate)
            customerInfo.put("email", KycSettings.email)
            customerInfo.put("redirectURL", KycSettings.redirectUrl)
            customerInfo.put("idCard", KycSettings.idCard)
        } catch (e: Exception) {
        }

        val request = JSONObject()
        try {
            // This may be the transaction id, because onCreate substitutes it when no ID card
            // number was given.
            request.put("idCard", KycSettings.idCard)
            request.put("data", customerInfo)
            request.put("transactionId", KycSettings.transactionId)
            request.put("mobileNo", KycSettings.mobileNo)
            request.put("nType", KycSettings.nType)
            request.put("RequireOcrTextFail", KycSettings.requireOcrTextFail)
            request.put("RequireClassifyFail", KycSettings.requireClassifyFail)
            request.put("RequireDopaFail", KycSettings.requireDopaFail)
        } catch (e: Exception) {
        }

        val apiConfig = ApiConfig()
        // The path comes from an ApiConfig instance, while the host is the static baseUrl that the
        // config step may have replaced.
        val url = ApiConfig.baseUrl + apiConfig.checkKycPath
        client.postJson(url,request,object : ResponseCallback {
            override fun onResponse(response: String?, statusCode: Int) {
                setLoading(true)
                if (!isBackPressed()) {
                    val checkResponse = ApiResponse()
                    var json: JSONObject? = null
                    try {
                        json = JSONObject(response)
                    } catch (e: Exception) {
                    }
                    if (json != null) {
                        // When the body is not JSON, parseFull is skipped and the default
                        // resultCode of ApiResponse is compared below, which sends the flow down
                        // the failure branch unless that default is "200".
                        checkResponse.parseFull(json)
                    }
                    if (checkResponse.resultCode == "200") {
                        // Only a "200" result moves on to labels and the permission request.
                        fetchCustomerInfo()
                    } else {
                        // The raw response text is reported; string concatenation turns a null
                        // body into the text "null".
                        KycPageReporter().reportPageAction(this@CheckKYCActivity, "CHECK_KYC", ""+response)
                        // resultCode and resultMessage hold the result code and message. The listener
                        // gets them in onActivityResult and onBackPressed, and onBackPressed also
                        // adds them to the redirect URL.
                        KycSettings.resultCode = "99"
                        KycSettings.resultMessage = "UNKNOWN_CASE"

                        val relative = findViewById<RelativeLayout>(R.id.progressBackground)
                        relative.visibility = View.VISIBLE
                        // Hands the failure result to ResultHandler under the CHECK_KYC step name.
                        ResultHandler().submitResult(this@CheckKYCActivity, "CHECK_KYC")
                    }
                }
            }
        })

    }

    /**
     * Unlike the two earlier callbacks, this one does not check backPressed. The language goes
     * both in a header and at the end of the URL. Example: channel "C1" and language "th" give
     * baseUrl + profilePathPrefix + "C1" + subtitleQueryPath + "th".
     */
    fun fetchCustomerInfo() {
        val client = HttpClient()
        val headers = HashMap<String,String>()
        headers["Authorization"] = KycSettings.accessToken
        headers["channel"] = KycSettings.channel
        headers["language"] = KycSettings.language
        client.setHeaders(headers)
        val apiConfig = ApiConfig()
        val url = ApiConfig.baseUrl + apiConfig.profilePathPrefix + KycSettings.channel + apiConfig.subtitleQueryPath + KycSettings.language
        client.get(url,object : ResponseCallback {
            override fun onResponse(response: String?, statusCode: Int) {
                val screenLabels = ScreenLabels()
                var json: JSONObject? = null
                try {
                    json = JSONObject(response)
                } catch (e: JSONException) {
                }
                // When the body is not JSON, the KycSettings messages keep their earlier values,
                // and the permission request still follows.
                if (json != null) {
                    screenLabels.readLabels(json)
                    KycSettings.greetingMessage = screenLabels.greeting
                    KycSettings.step1Message = screenLabels.step1
                    KycSettings.backCardMessage = screenLabels.backCard
                    KycSettings.dopa5FieldMessage = screenLabels.dopa5Field
                    KycSettings.step2Message = screenLabels.step2
                    KycSettings.finishSuccessMessage = screenLabels.finishSuccess
                    KycSettings.finishFailMessage = screenLabels.finishFail
                }
                // Called on every labels response, so a failed labels call does not stop the flow.
                requestCameraPermissionsFor(this@CheckKYCActivity)
            }
        })
    }

    /**
     * Dexter checks all three permissions together and reports once through the listener.
     */
    private fun requestCameraPermissionsFor(activity: Activity) {
        val permissionListener = object : MultiplePermissionsListener {
            override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                // One denied permission out of the three is enough to take the no-permission
                // branch.
                if (report.areAllPermissionsGranted()) {
                    // Both values are reset before the capture screen starts.
                    KycSdk.lastResultCode = -1
                    KycSettings.enabled = false
                    val intent = Intent(activity, CaptureIDCardV2Activity::class.java)
                    // Started from the passed activity with captureRequestCode, so its result
                    // comes back through onActivityResult above.
                    activity.startActivityForResult(
                            intent,
                            captureRequestCode
                    )
                    KycPageReporter().reportPageAction(this@CheckKYCActivity, "CHECK_PERMISSION", "ALLOW_CAMERA")
                } else {
                    // Posts the no-permission status, and its callback then hands off to
                    // ResultHandler.
                    finishWithNoPermission()
                    KycPageReporter().reportPageAction(this@CheckKYCActivity, "CHECK_PERMISSION", "NO_ALLOW_CAMERA")
                }
            }

            override fun onPermissionRationaleShouldBeShown(
                permissions: List<PermissionRequest>,
                token: PermissionToken
            ) {
                // Continues to the system permission dialog without showing any extra explanation
                // first.
                token.continuePermissionRequest()
            }
        }
        Dexter.withActivity(activity)
            .withPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            .withListener(permissionListener)
            .check()
    }

    /**
     * Reports a camera-permission refusal to the status endpoint. The response decides the stored
     * result: a "200" records code 101 "No permission", and anything else, including an unparsable
     * body, records 99 "UNKNOWN_CASE". Both branches then show the overlay and call submitResult.
     */
    private fun finishWithNoPermission() {
        val client = HttpClient()
        val headers = HashMap<String,String>()
        headers["Authorization"] = KycSettings.accessToken
        headers["channel"] = KycSettings.channel
        client.setHeaders(headers)
        val dataAndroid = JSONObject()
        val errorCase = JSONObject()
        try {
            errorCase.put("platform", "Android")
            errorCase.put("service", "cameraNoPermission")
        } catch (e: Exception) {
        }
        try {
            // Same fallback as in onCreate: an empty or literal "null" idCard is replaced by the
            // transaction id.
            if ((KycSettings.idCard == "") || (KycSettings.idCard.equals("null",ignoreCase = true))) {
                dataAndroid.put("idCard", KycSettings.transactionId)
            } else {
                dataAndroid.put("idCard", KycSettings.idCard)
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
                // Only the status call's own result code chooses between the 101 and 99 outcomes;
                // the permission denial itself is the same in both.
                if (checkResponse.resultCode == "200") {
                    KycSettings.resultCode = "101"
                    KycSettings.resultMessage = "No permission"
                    val relative = findViewById<RelativeLayout>(R.id.progressBackground)
                    relative.visibility = View.VISIBLE
                    ResultHandler().submitResult(this@CheckKYCActivity, "CHECK_KYC")
                } else {
                    KycSettings.resultCode = "99"
                    KycSettings.resultMessage = "UNKNOWN_CASE"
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
