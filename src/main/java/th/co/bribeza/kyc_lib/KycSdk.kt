/*
 * Lets an app configure and start the KYC flow. The setters write straight into the shared
 * KycSettings object. startKyc then resets per-session state, picks the message language, resolves
 * ApiConfig.baseUrl from the chosen environment and launches CheckKYCActivity for a result.
 * Settings that startKyc reads, such as the environment, take effect only if set before it, while
 * each KycPageReporter request reads the token and channel again. The companion fields hold state
 * shared with other classes, such as the redirect link that ActivityCloseListener stores.
 */
package th.co.bribeza.kyc_lib

import android.app.Activity
import android.content.Intent
import th.co.bribeza.kyc_lib.callback.KycResultCallback
import th.co.bribeza.kyc_lib.callback.KycSettings
import th.co.bribeza.kyc_lib.facecheck.FaceFlags
import th.co.bribeza.kyc_lib.net.ApiConfig
import th.co.bribeza.kyc_lib.ui.messages.MessageLoader
import th.co.bribeza.kyc_lib.ui.messages.ThaiStrings
import java.util.Random

class KycSdk {

    /**
     * 1 selects Thai, 2 selects English, and any other value falls back to Thai. Each case also
     * loads that language's message strings.
     */
    private fun applyLanguage(value: Int) {
        when (value) {
            1 -> {
                KycSettings.language = "th"
                KycSettings.country = "TH"
                ThaiStrings.populateMessages()
            }
            2 -> {
                KycSettings.language = "en"
                KycSettings.country = "EN"
                MessageLoader.populate()
            }
            else -> {
                KycSettings.language = "th"
                KycSettings.country = "TH"
                ThaiStrings.populateMessages()
            }
        }
    }

    /**
     * Each setter stores into the KycSettings field named after its parameter, except setServerUrl,
     * which fills environment, and setTimeoutSeconds, which fills timeoutMillis.
     */
    fun setBirthDate(birthDate: String) { KycSettings.birthDate = birthDate }
    fun setChannel(channel: String) { KycSettings.channel = channel }
    fun setServerUrl(serverUrl: String) { KycSettings.environment = serverUrl }
    fun setEnabledFlag(autoCapture: Boolean) { KycSettings.autoCapture = autoCapture }
    fun setNumericOption(stepCount: Int) { KycSettings.stepCount = stepCount }
    fun setEmail(email: String) { KycSettings.email = email }
    fun setFirstName(firstName: String) { KycSettings.firstName = firstName }
    fun setIdCard(idCard: String) { KycSettings.idCard = idCard }
    fun setLastName(lastName: String) { KycSettings.lastName = lastName }
    fun setMobileNo(mobileNo: String) { KycSettings.mobileNo = mobileNo }
    fun setNType(nType: String) { KycSettings.nType = nType }
    fun setRedirectUrl(redirectURL: String) { KycSettings.redirectUrl = redirectURL }
    fun setPageSize(pageSize: Int) { KycSettings.pageSize = pageSize }
    fun setRetryDelay(retryDelay: Int) { KycSettings.retryDelay = retryDelay }
    fun setMaxFailures(maxFailures: Int) { KycSettings.maxFailures = maxFailures }
    fun setRequireClassifyFail(requireClassifyFail: String) { KycSettings.requireClassifyFail = requireClassifyFail }
    fun setRequireDopaFail(requireDopaFail: String) { KycSettings.requireDopaFail = requireDopaFail }
    fun setRequireOcrTextFail(requireOcrTextFail: String) { KycSettings.requireOcrTextFail = requireOcrTextFail }
    fun setThreshold(threshold: Int) { KycSettings.threshold = threshold }
    fun setMaxRetries(maxRetries: Int) { KycSettings.maxRetries = maxRetries }
    // The app sets the five Int options under these names: A is the selfie countdown (retryDelay),
    // B the form attempts (pageSize), C the card attempts (maxFailures), D the card countdown
    // (threshold) and E maxRetries.
    fun setIntOptionA(value: Int) = setRetryDelay(value)
    fun setIntOptionB(value: Int) = setPageSize(value)
    fun setIntOptionC(value: Int) = setMaxFailures(value)
    fun setIntOptionD(value: Int) = setThreshold(value)
    fun setIntOptionE(value: Int) = setMaxRetries(value)
    /**
     * Seconds become milliseconds, so 30 gives 30000. Values above 2147483 overflow Int.
     */
    fun setTimeoutSeconds(timeoutAmount: Int) { KycSettings.timeoutMillis = timeoutAmount * 1000 }
    fun setToken(token: String) { KycSettings.accessToken = token }
    fun setTransactionId(transactionId: String) { KycSettings.transactionId = transactionId }

    fun startKyc(activity: Activity, kycCallback: KycResultCallback) {
        KycSettings.listener = kycCallback

        // nextInt(2) yields 0 or 1, so each session gets one of two values at random.
        KycSettings.sequence = Random().nextInt(2 - 0) + 0
        lastResultCode = -1
        channelSet = false
        redirectUrl = ""

        KycSettings.resultCode = ""
        KycSettings.resultMessage = ""
        KycSettings.resultSaved = false
        KycSettings.resultSent = false
        FaceFlags.cameraOpen = false
        FaceFlags.faceDetected = false

        // The language comes from KycSettings.attempts, not from any setter in this class.
        applyLanguage(KycSettings.attempts)

        // Matching is exact and case-sensitive, so "uat" or a full URL passed to setServerUrl
        // falls to the production URL.
        val base = when (KycSettings.environment) {
            "PRODUCTION" -> ApiConfig.prodUrl
            "DEV" -> ApiConfig.devUrl
            "SIT" -> ApiConfig.sitUrl
            "UAT" -> ApiConfig.uatUrl
            else -> ApiConfig.prodUrl
        }
        ApiConfig.baseUrl = base

        val intent = Intent(activity, CheckKYCActivity::class.java)
        // The result comes back to the caller's onActivityResult under REQUEST_CODE, which is 880
        // unless changed.
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    companion object {
        /**
         * Each startKyc resets channelSet to false and lastResultCode to -1.
         */
        @JvmField
        var channelSet: Boolean = false
        @JvmField
        var REQUEST_CODE: Int = 880
        @JvmField
        var lastResultCode: Int = -1
        // Filled with the result redirect link after a closed session
        @JvmField
        var redirectUrl: String = ""
    }
}
