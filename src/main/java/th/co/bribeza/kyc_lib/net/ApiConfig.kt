/*
 * Holds the backend addresses and request paths for the KYC flow. The companion keeps mutable,
 * process-wide URLs. Each environment URL falls back to its own default unless the mpay.server.url
 * system property is set, and baseUrl and videoBaseUrl are assigned elsewhere. Instance properties
 * are fixed relative paths plus per-token video URLs.
 */
package th.co.bribeza.kyc_lib.net

import th.co.bribeza.kyc_lib.callback.KycSettings

/**
 * Backend base URLs, API paths and video URLs.
 *
 * The video URLs are built from [videoBaseUrl] when an instance is created.
 */
class ApiConfig {

    companion object {
        // The setting mpay.server.url (a base URL) points every environment at <base>/kyc
        private val localUrl: String? = System.getProperty("mpay.server.url")?.let { "$it/kyc" }

        // Base domains
        var prodUrl = localUrl ?: "https://api.example"
        var devUrl = localUrl ?: "https://dev-api.example"
        var sitUrl = localUrl ?: "https://sit-api.example"
        var uatUrl = localUrl ?: "https://uat-api.example"

        // The server every call goes to: KycSdk.startKyc picks it, the domain reply re-points it
        @JvmField
        var baseUrl: String = ""

        // Base for the video URLs
        @JvmField
        var videoBaseUrl: String = ""

        // Path of the domain endpoint
        @JvmField
        var domainPath: String = "/mpay/domain"
    }

    val checkKycPath = "/api/v1/profile/check-kyc"

    val verifyCardPath = "/api/v1/kyc/verify/card"
    val verifyCardAltPath = "/api/v1/kyc/verify/card"
    val verifyFacePath = "/api/v1/kyc/verify/face"

    val getProfilePath = "/api/v1/profile/get-profile"

    val sendVideocallStatusPath = "/api/v1/kyc/send-videocall-status"
    val dopaCardStatusPath = "/api/v1/kyc/dopa/card-status"
    val detectLogPath = "/api/v1/kyc/detect/log"

    /**
     * Ends with a slash so a further segment can be appended directly.
     */
    val profilePathPrefix = "/api/v1/profile/"

    /**
     * Ends with lang=, so a language code is appended right after it.
     */
    val subtitleQueryPath = "/subtitle?lang="
    val greetingVideoUrl1 = videoBaseUrl + "/videos/" + KycSettings.accessToken + "/1" + "/GREETING.mp4"
    val greetingVideoUrl2 = videoBaseUrl + "/videos/" + KycSettings.accessToken + "/2" + "/GREETING.mp4"
    val step1VideoUrl1 = videoBaseUrl + "/videos/" + KycSettings.accessToken + "/1" + "/STEP1.mp4"
    val step1VideoUrl2 = videoBaseUrl + "/videos/" + KycSettings.accessToken + "/2" + "/STEP1.mp4"
    val step2VideoUrl1 = videoBaseUrl + "/videos/" + KycSettings.accessToken + "/1" + "/STEP2.mp4"
    val step2VideoUrl2 = videoBaseUrl + "/videos/" + KycSettings.accessToken + "/2" + "/STEP2.mp4"
    val waitingVideoUrl1 = videoBaseUrl + "/videos/" + KycSettings.accessToken + "/1" + "/WAITING.mp4"
    val waitingVideoUrl2 = videoBaseUrl + "/videos/" + KycSettings.accessToken + "/2" + "/WAITING.mp4"
    val finishSuccessVideoUrl1 = videoBaseUrl + "/videos/" + KycSettings.accessToken + "/1" + "/FINISH_SUCCESS.mp4"
    val finishSuccessVideoUrl2 = videoBaseUrl + "/videos/" + KycSettings.accessToken + "/2" + "/FINISH_SUCCESS.mp4"
    val finishFailVideoUrl1 = videoBaseUrl + "/videos/" + KycSettings.accessToken + "/1" + "/FINISH_FAIL.mp4"
    val finishFailVideoUrl2 = videoBaseUrl + "/videos/" + KycSettings.accessToken + "/2" + "/FINISH_FAIL.mp4"
    val backCardVideoUrl1 = videoBaseUrl + "/videos/" + KycSettings.accessToken + "/1" + "/BACK_CARD.mp4"
    val backCardVideoUrl2 = videoBaseUrl + "/videos/" + KycSettings.accessToken + "/2" + "/BACK_CARD.mp4"
    val dopa5FieldVideoUrl1 = videoBaseUrl + "/videos/" + KycSettings.accessToken + "/1" + "/DOPA5FIELD.mp4"
    val dopa5FieldVideoUrl2 = videoBaseUrl + "/videos/" + KycSettings.accessToken + "/2" + "/DOPA5FIELD.mp4"
}
