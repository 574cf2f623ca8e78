/*
 * Holds process-wide KYC configuration and session state as mutable companion-object properties,
 * so any code can read or change them without creating an instance. The defaults cover
 * caller-supplied identity fields, Y/N failure flags, timing and retry limits, locale, and prompt
 * texts. Nothing here resets these values, so a new flow has to overwrite whatever an earlier one
 * left behind.
 */
package th.co.bribeza.kyc_lib.callback

class KycSettings {
    companion object {
        /**
         * An empty string is the unset default for each caller-supplied identity and request field
         * below.
         */
        var accessToken: String = ""
        var channel: String = ""
        var firstName: String = ""
        var lastName: String = ""
        var birthDate: String = ""
        var redirectUrl: String = ""
        var idCard: String = ""
        var transactionId: String = ""
        var mobileNo: String = ""
        var email: String = ""
        var nType: String = ""
        /**
         * These three failure flags are Strings, not Booleans, and each defaults to "Y".
         */
        var requireOcrTextFail: String = "Y"
        var requireClassifyFail: String = "Y"
        var requireDopaFail: String = "Y"
        var autoCapture: Boolean = true
        /**
         * 60000 milliseconds is 60 seconds.
         */
        var timeoutMillis: Int = 60000
        var maxRetries: Int = 1
        var resultCode: String = ""
        var resultMessage: String = ""
        var baseUrl: String = ""
        var maxFailures: Int = 3
        var retryDelay: Int = 2
        var pageSize: Int = 3
        var stepCount: Int = 2
        var threshold: Int = 5
        var language: String = "th"
        var country: String = "TH"
        var environment: String = "PRODUCTION"
        // Picks the "dev" server of the domain reply instead of "prod"
        var devMode: Boolean = false
        var attempts: Int = 0
        var documentType: String = "idcard"
        var consentGiven: Boolean = true
        /**
         * These are the default Thai prompt texts, and callers can replace the public ones.
         */
        var greetingMessage: String = "สวัสดีค่ะ ยินดีต้อนรับสู่ระบบลงทะเบียนผู้ใช้ค่ะ"
        var step1Message: String = "ขออนุญาตถ่ายภาพบัตรของคุณโดยวางบัตรให้อยู่ในกรอบนี้ค่ะ พร้อมแล้วกดถ่ายภาพบัตรได้เลยค่ะ"
        private var exceptionMessage: String = "ขออนุญาตถ่ายภาพบัตรของคุณโดยวางบัตรให้อยู่ในกรอบนี้ค่ะ พร้อมแล้วกดถ่ายภาพบัตรได้เลยค่ะ"
        var backCardMessage: String = "ขออนุญาตถ่ายภาพด้านหลังบัตรของคุณโดยวางบัตรให้อยู่ในกรอบนี้ค่ะ พร้อมแล้วกดถ่ายภาพบัตรได้เลยค่ะ"
        var dopa5FieldMessage: String = "กรุณากรอกข้อมูลในขั้นตอนถัดไป เนื่องจากระบบไม่สามารถอ่านข้อมูลจากบัตรประชาชน"
        private var personalInfoPrompt: String = "Please input personal information."
        var step2Message: String = "ขออนุญาตถ่ายภาพเซลฟี่ของคุณค่ะ กรุณายิ้มให้กล้องด้วยนะคะ"
        var fileRetryMessage: String = "ขออนุญาตถ่ายภาพเซลฟี่ของคุณค่ะ กรุณากระพริบตาให้กล้องด้วยนะค"
        private var scanCardPrompt: String = "กรุณารอสักครู่ค่ะ"
        var finishSuccessMessage: String = "การลงทะเบียนผู้ใช้เรียบร้อยแล้ว"
        var finishFailMessage: String = "เปิดใช้งานไม่สำเร็จ เนื่องจากภาพถ่ายกับใบหน้าของคุณไม่ตรงกับบัตรประชาชน"
        /**
         * This stays null until a caller assigns a KycResultCallback.
         */
        var listener: KycResultCallback? = null

        @JvmField var enabled: Boolean = false
        /**
         * This defaults to null, unlike accessToken, which starts as an empty string.
         */
        var token: String? = null
        var sequence: Int = 0
        var resultSent: Boolean = false
        var resultSaved: Boolean = false
        /**
         * These are private, so only code inside KycSettings can read or change them.
         */
        private var maxDelayMillis: Int = 10000
        private var batchSize: Int = 5
    }
}
