/*
 * Collects and sends a manual identity check for an ID card, prefilled from an OCR result passed
 * in the launching Intent. onCreate fills the fields and the form's editable text, plus a parsed
 * birth date, so the OK button can rebuild and send the request body. Each server reply increments
 * attemptCount. A "200" reply opens the selfie step, and any result coming back from it finishes
 * this screen. Other replies show a retry alert until attemptCount reaches KycSettings.pageSize,
 * then hand off to ResultHandler. Back press asks KycPageReporter to cancel and may set
 * KycSdk.redirectUrl before finishing.
 */
package th.co.bribeza.kyc_lib

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.WindowManager
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject
import th.co.bribeza.kyc_lib.callback.AlertDialogHelper
import th.co.bribeza.kyc_lib.callback.BooleanCallback
import th.co.bribeza.kyc_lib.callback.KycSettings
import th.co.bribeza.kyc_lib.callback.ResultHandler
import th.co.bribeza.kyc_lib.callback2.ResultCallback
import th.co.bribeza.kyc_lib.net.ApiConfig
import th.co.bribeza.kyc_lib.net.HttpClient
import th.co.bribeza.kyc_lib.net.ResponseCallback
import th.co.bribeza.kyc_lib.response.OcrResult

/**
 * The suppression covers deprecated Android calls used below, such as getParcelableExtra,
 * startActivityForResult, onActivityResult and onBackPressed.
 */
@Suppress("DEPRECATION")
class FormIDCardActivity : AppCompatActivity(), DatePickerDialog.OnDateSetListener {
    /**
     * Passed to startActivityForResult for the selfie step; onActivityResult ignores the code and
     * finishes on any result.
     */
    private var selfieRequestCode = 886
    private var idCardRequestCode = 887
    private val cameraRequestCode = 344

    private var firstName        = ""
    private var lastName         = ""
    private var idCardNumber     = ""
    private var laserCode        = ""
    private var displayBirthDate = ""
    /**
     * Holds the birth date as a yyyyMMdd string, or "" when parsing fails; sendVerificationRequest
     * shifts it to a Buddhist-era year in place.
     */
    private var birthDateCode    = ""
    private var ocrResult        = OcrResult()
    /**
     * Counts server replies, not button presses; it drives both the "remaining" value sent and the
     * retry limit checked against KycSettings.pageSize.
     */
    var attemptCount             = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_form_idcard)
        supportActionBar?.hide()
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        KycPageReporter().reportPageAction(this, "VERIFY_MANUAL", "OPEN_VERIFY_MANUAL")
        // Sets RESULT_OK up front so the caller sees OK however this screen is closed.
        this.setResult(RESULT_OK, this.intent)

        // Must run before initViews, which copies the fields this call fills into the EditTexts.
        loadOcrResult()
        initViews()
        setClickListeners()
    }

    /**
     * Whatever the selfie step returns, this screen ends with RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        this.setResult(RESULT_OK, this.intent)
        finish()
    }

    /**
     * super.onBackPressed is not called; the screen closes only inside the cancel callback, with
     * the progress overlay blocking input until then.
     */
    override fun onBackPressed() {
        KycPageReporter().reportPageAction(this, "VERIFY_MANUAL", "BUTTON_CLOSE_VERIFY_MANUAL")
        this.setResult(RESULT_OK, this.intent)
        findViewById<RelativeLayout>(ViewIds.progressBackground).visibility = View.VISIBLE
        KycPageReporter().cancelWithCallback("CheckIdCard", object: ResultCallback {
            override fun onResult(resultJson: String, resultCode: Int) {
                var parsedJson: JSONObject? = null
                var resultCodeLabel = ""
                var redirectUrl = ""
                try {
                    parsedJson = JSONObject(resultJson)
                } catch (ignored: Exception) {}
                if (parsedJson != null) {
                    try { resultCodeLabel = parsedJson.getString("resultCode") } catch (ignored: Exception) {}
                    try {
                        val dataObject = parsedJson.getJSONObject("data")
                        if (dataObject != null) {
                            try { redirectUrl = dataObject.getString("redirectURL") } catch (ignored: Exception) {}
                        }
                    } catch (ignored: Exception) {}
                }
                // KycSdk.redirectUrl is changed only on a "200" cancel reply; for any other code
                // or unparseable JSON it keeps its earlier value.
                if (resultCodeLabel == "200") {
                    // The literal text "null" is treated like a missing URL, because getString
                    // returns a JSON null as that text.
                    if (redirectUrl != "" && !redirectUrl.equals("null", ignoreCase = true)) {
                        KycSdk.redirectUrl = redirectUrl + "?resultCode=" + URLEncoder.encode(KycSettings.resultCode, "UTF-8") + "&resultMessage=" + URLEncoder.encode(KycSettings.resultMessage, "UTF-8") + "&transactionId=" + URLEncoder.encode(KycSettings.transactionId, "UTF-8")
                    } else {
                        KycSdk.redirectUrl = ""
                    }
                }
                this@FormIDCardActivity.setResult(RESULT_OK, this@FormIDCardActivity.intent)
                finish()
            }
        })
    }

    override fun onPointerCaptureChanged(hasCapture: Boolean) {}

    fun loadOcrResult() {
        try {
            // If the extra is missing or the cast fails, ocrResult keeps its empty default and
            // every field below starts blank.
            ocrResult = this.intent.getParcelableExtra<Parcelable>("ocrResult") as OcrResult
        } catch (ignored: Exception) {}

        // The Thai name is split on single spaces. The first token is not placed in any field, the
        // second becomes firstName and the rest join as lastName, e.g. "A B C D" gives firstName
        // "B" and lastName "C D".
        val nameParts = ocrResult.idCardInfo.nameTh.split(" ")
        val defaultFirstName = if (nameParts.isNotEmpty()) nameParts[0] else ""
        val givenName        = if (nameParts.size > 1) nameParts[1] else ""

        var fullLastName = ""
        for (index in 2 until nameParts.size) {
            fullLastName = if (index == 2) nameParts[index] else fullLastName + " " + nameParts[index]
        }

        firstName    = givenName
        lastName     = fullLastName
        idCardNumber = ocrResult.idCardInfo.idNumber.replace("[ ]".toRegex(), "")
        // Fills displayBirthDate and birthDateCode, or empties both if the English date matches
        // none of the accepted patterns.
        parseBirthDate(ocrResult.idCardInfo.dateOfBirthEn)

        // The birth date can be edited only when OCR gave no usable date; a parsed date is locked
        // and shown in the filled-text colour.
        if (displayBirthDate == "") {
            findViewById<EditText>(ViewIds.birth_date_EditText).isEnabled = true
            findViewById<EditText>(ViewIds.birth_date_EditText).setTextColor(ContextCompat.getColor(this, ColorIds.input_text))
        } else {
            findViewById<EditText>(ViewIds.birth_date_EditText).isEnabled = false
            findViewById<EditText>(ViewIds.birth_date_EditText).setTextColor(ContextCompat.getColor(this, ColorIds.filled_text))
        }
    }

    private fun initViews() {
        findViewById<EditText>(ViewIds.first_name_EditText).setText("$firstName")
        findViewById<EditText>(ViewIds.last_name_EditText).setText("$lastName")
        findViewById<EditText>(ViewIds.idcard_no_EditText).setText("$idCardNumber")
        findViewById<EditText>(ViewIds.birth_date_EditText).setText("$displayBirthDate")
        findViewById<EditText>(ViewIds.idcard_no_EditText).setTextColor(ContextCompat.getColor(this, ColorIds.filled_text))
        // The overlay swallows taps so the form beneath cannot be used while a request or close is
        // in progress.
        findViewById<RelativeLayout>(ViewIds.progressBackground).setOnClickListener(EmptyClickListener)
    }

    private fun setClickListeners() {
        findViewById<EditText>(ViewIds.birth_date_EditText).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                showDatePickerDialog()
            }
        })
        findViewById<LinearLayout>(ViewIds.ok_button).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // Nothing happens on OK until all five fields are filled, so no request or report
                // is sent for an incomplete form.
                if (areFieldsFilled()) {
                    KycPageReporter().reportPageAction(this@FormIDCardActivity, "VERIFY_MANUAL", "BUTTON_OK_VERIFY_MANUAL")
                    // The ID number is stored in KycSettings before the request, so it stays set
                    // even if the request fails.
                    KycSettings.idCard = findViewById<EditText>(ViewIds.idcard_no_EditText).text.toString()
                    sendVerificationRequest()
                }
            }
        })
    }

    private fun sendVerificationRequest() {
        // Values are re-read from the screen, so user edits override the OCR prefill.
        firstName    = findViewById<EditText>(ViewIds.first_name_EditText).text.toString()
        lastName     = findViewById<EditText>(ViewIds.last_name_EditText).text.toString()
        idCardNumber = findViewById<EditText>(ViewIds.idcard_no_EditText).text.toString()
        // The field shows the "d MMM yyyy" display form, which the first pattern in parseBirthDate
        // reads back into birthDateCode.
        parseBirthDate(findViewById<EditText>(ViewIds.birth_date_EditText).text.toString())
        laserCode    = findViewById<EditText>(ViewIds.idcard_back_no_EditText).text.toString()
        try {
            // Shift the yyyyMMdd year to the Thai Buddhist calendar (+543 years)
            val intCode = Integer.parseInt(birthDateCode)
            // Adding 5430000 raises only the year part of yyyyMMdd, e.g. 19900105 becomes
            // 20330105. An empty code makes parseInt throw, so birthDateCode stays "".
            birthDateCode = "${intCode + 5430000}"
        } catch (ignored: Exception) {}

        val apiConfig = ApiConfig()
        val apiUrl = ApiConfig.baseUrl + apiConfig.dopaCardStatusPath
        val request = HttpClient()
        request.setHeaders(
            hashMapOf(
                "Authorization" to KycSettings.accessToken,
                "channel" to KycSettings.channel
            ))
        val body = JSONObject()
        // Tells the server how many tries remain after this one, e.g. pageSize 3 and attemptCount
        // 0 send "2".
        try { body.put("remaining", "${KycSettings.pageSize - attemptCount - 1}") } catch (ignored: Exception) {}
        try { body.put("idCard", "$idCardNumber") } catch (ignored: Exception) {}
        try { body.put("birthDate", "$birthDateCode") } catch (ignored: Exception) {}
        // Name and laser fields are sent only when stepCount is 5, although areFieldsFilled
        // requires all of them every time.
        if (KycSettings.stepCount == 5) {
            try { body.put("firstName", "$firstName") } catch (ignored: Exception) {}
            try { body.put("lastName", "$lastName") } catch (ignored: Exception) {}
            try { body.put("laser", "$laserCode") } catch (ignored: Exception) {}
        }
        findViewById<RelativeLayout>(ViewIds.progressBackground).visibility = View.VISIBLE
        request.postJson(apiUrl, body, object: ResponseCallback {
            override fun onResponse(bodyString: String, resultCode: Int) {
                findViewById<RelativeLayout>(ViewIds.progressBackground).visibility = View.GONE
                // Incremented before processResponse, so the limit check there counts this reply,
                // e.g. with pageSize 3 the third failing reply skips the retry alert.
                attemptCount += 1
                processResponse(bodyString)
            }
        })
    }

    private fun processResponse(bodyString: String) {
        var parsedJson: JSONObject? = null
        try { parsedJson = JSONObject(bodyString) } catch (ignored: JSONException) {}
        var resultCodeLabel = ""
        var resultMessage       = ""
        if (parsedJson != null) {
            try { resultCodeLabel = parsedJson.getString("resultCode") } catch (ignored: JSONException) {}
            try { resultMessage    = parsedJson.getString("resultMessage") } catch (ignored: JSONException) {}
            // handleReason sees only replies that parse as JSON; an unparseable body goes straight
            // to the failure branch.
            ResultHandler().handleReason(parsedJson)
        }
        if (resultCodeLabel == "200") {
            val selfieIntent = Intent(this, SelfieFaceActivity::class.java)
            // onActivityResult finishes this screen when the selfie activity returns.
            startActivityForResult(selfieIntent, selfieRequestCode)
        } else {
            KycPageReporter().reportPageAction(this, "CAPTURE_IDCARD", "$bodyString")
            // While tries remain, the user sees a retry alert and the form stays open for another
            // attempt.
            if (attemptCount < KycSettings.pageSize) {
                KycSdk.lastResultCode = 4
                AlertDialogHelper().showDialogWithCallback(this, "${resources.getString(StringIds.verify_manual_fail)}", object: BooleanCallback {
                    override fun onResult(isAccept: Boolean?) {
                        KycPageReporter().reportPageAction(this@FormIDCardActivity, "CAPTURE_IDCARD", "BUTTON_OK_ALERT_VERIFY_MANUAL_FAIL")
                    }
                })
            } else {
                // Once tries are used up, a non-empty body leads to the exhausted-tries dialog,
                // and an empty body shows the empty-response alert and closes through
                // KycPageReporter.
                if (bodyString != "") {
                    startManualVerification()
                } else {
                    AlertDialogHelper().showDialogWithCallbackV2(this, "${resources.getString(StringIds.empty_response)}", object: BooleanCallback {
                        override fun onResult(isAccept: Boolean?) {
                            findViewById<RelativeLayout>(ViewIds.progressBackground).visibility = View.VISIBLE
                            KycPageReporter().handleActivityClose(this@FormIDCardActivity, "CAPTURE_IDCARD")
                        }
                    })
                }
            }
        }
    }

    private fun areFieldsFilled(): Boolean {
        var fn = findViewById<EditText>(ViewIds.first_name_EditText).text.toString()
        var ln = findViewById<EditText>(ViewIds.last_name_EditText).text.toString()
        var id = findViewById<EditText>(ViewIds.idcard_no_EditText).text.toString()
        var bd = findViewById<EditText>(ViewIds.birth_date_EditText).text.toString()
        var lsr = findViewById<EditText>(ViewIds.idcard_back_no_EditText).text.toString()

        // Only plain spaces are stripped, so a field of spaces alone counts as empty.
        fn = fn.replace(" ", "")
        ln = ln.replace(" ", "")
        id = id.replace(" ", "")
        bd = bd.replace(" ", "")
        lsr = lsr.replace(" ", "")

        return (fn.isNotEmpty() && ln.isNotEmpty() && id.isNotEmpty() && bd.isNotEmpty() && lsr.isNotEmpty())
    }

    private fun showDatePickerDialog() {
        // The picker opens on today's date; the chosen date comes back through onDateSet.
        val calendar = Calendar.getInstance(TimeZone.getDefault())
        DatePickerDialog(this, this, calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * Tries three patterns in order and keeps the first that parses, e.g. "5 Jan. 1990" fails the
     * first, matches the second and gives "5 Jan 1990" and "19900105". Parsing throws on failure,
     * so a string matching none leaves both results "".
     */
    private fun parseBirthDate(rawBirthDate: String) {
        var parsedDisplay       = ""
        var parsedYyyymmdd  = ""
        val enLocale            = Locale.ENGLISH
        val inputFmt1           = SimpleDateFormat("d MMM yyyy", enLocale)
        val inputFmt2           = SimpleDateFormat("d MMM'.' yyyy", enLocale)
        val inputFmt3           = SimpleDateFormat("dd MM yyyy", enLocale)
        val displayFormat       = SimpleDateFormat("d MMM yyyy", enLocale)
        val compactFormat       = SimpleDateFormat("yyyyMMdd", enLocale)
        try {
            val parsedDate = inputFmt1.parse(rawBirthDate)
            parsedDisplay = displayFormat.format(parsedDate)
            parsedYyyymmdd = compactFormat.format(parsedDate)
        } catch (ignored: Exception) {
            try {
                val parsedDate = inputFmt2.parse(rawBirthDate)
                parsedDisplay = displayFormat.format(parsedDate)
                parsedYyyymmdd = compactFormat.format(parsedDate)
            } catch (ignored: Exception) {
                try {
                    val parsedDate = inputFmt3.parse(rawBirthDate)
                    parsedDisplay = displayFormat.format(parsedDate)
                    parsedYyyymmdd = compactFormat.format(parsedDate)
                } catch (ignored: Exception) {}
            }
        }
        // Both fields are overwritten even on failure, clearing any earlier date.
        displayBirthDate = parsedDisplay
        birthDateCode    = parsedYyyymmdd
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        // DatePicker months start at 0, so one is added, e.g. 5 January 1990 becomes "05 01 1990",
        // the shape the third pattern reads.
        val rawDate = "${String.format("%02d", dayOfMonth)} ${String.format("%02d", month + 1)} $year"
        parseBirthDate(rawDate)
        // Shows the display form, which sendVerificationRequest later parses again.
        findViewById<EditText>(ViewIds.birth_date_EditText).setText(displayBirthDate)
    }

    /**
     * Shown after the last allowed failure; confirming it raises the overlay and passes control to
     * ResultHandler.submitResult.
     */
    fun startManualVerification() {
        AlertDialogHelper().showDialogWithCallbackV2(this, "${resources.getString(StringIds.verify_manual_exhausted)}", object: BooleanCallback {
            override fun onResult(isAccept: Boolean?) {
                findViewById<RelativeLayout>(ViewIds.progressBackground).visibility = View.VISIBLE
                ResultHandler().submitResult(this@FormIDCardActivity, "VERIFY_MANUAL")
            }
        })
    }

    // Consumes clicks so the progress overlay blocks the form beneath it
    private object EmptyClickListener: View.OnClickListener {
        override fun onClick(view: View?) {}
    }
}
