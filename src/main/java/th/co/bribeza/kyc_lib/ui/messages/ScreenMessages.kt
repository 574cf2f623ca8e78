/*
 * Holds the screen texts as private mutable fields of one shared object, each starting with a
 * default that is mostly in Thai. Setters replace a stored value, and MessageLoader.populate uses
 * them to switch the texts to English. Getters return whatever is stored at the moment of the
 * call, so a getter called before populate gives the default and one called after gives the
 * replacement. No method checks its argument or reads another field, so any string, including an
 * empty one, is stored as given. Some fields have only a setter and others only a getter, so each
 * direction works only for the names listed below.
 */
package th.co.bribeza.kyc_lib.ui.messages

/**
 * As a Kotlin object there is one instance per process, created on first access. Every caller
 * therefore sees and changes the same values, which persist until the process ends or a setter
 * runs again.
 */
object ScreenMessages {

    /**
     * Each default holds until its setter is called. Because the fields are private, the setters
     * below are the only way to change them and the getters the only way to read them.
     */
    private var okLabel: String = "ตกลง"
    private var retakeAgainLabel: String = "ถ่ายใหม่อีกครั้ง"
    private var unavailableMessage: String = "ขออภัยค่ะ ไม่สามารถทำรายการได้ในขณะนี้ กรุณาทำรายการใหม่อีกครั้งในภายหลัง"
    private var deviceErrorMessage: String ="เกิดข้อผิดพลาดภายในเซิร์ฟเวอร์"
    private var usePhotoLabel: String = "ใช้รูปนี้"
    private var retakeButton: String = "ถ่ายใหม่"
    private var retakePrompt: String = "กรุณาถ่ายใหม่"
    /**
     * This default is a single text whatever the document type. The per-document choice is made by
     * MessageLoader.populate, which overwrites it.
     */
    private var idNoticeMessage: String =
        "การยืนยันตัวตนต้องใช้บัตรประชาชนที่มีภาพถ่ายและข้อมูลบนบัตรมีความชัดเจนเท่านั้น กรุณาเตรียมบัตรให้พร้อม และกดเริ่มทำรายการผ่านแอพอีกครั้ง"
    private var cannotReadBackMessage: String = "ไม่สามารถอ่านข้อมูลหลังบัตรได้"
    private var personalInfoPrompt: String = "ระบุข้อมูลส่วนตัว"
    private var idCardNumberLabel: String = "เลขบัตรประชาชน"
    private var laserIdLabel: String = "รหัสหลังบัตรประจำตัวประชาชน (JC)"
    private var birthDateLabel: String = "วัน เดือน ปีเกิด"
    private var firstNameLabel: String = "ชื่อ (ภาษาไทย)"
    private var lastNameLabel: String = "นามสกุล (ภาษาไทย)"
    private var confirmLabel: String = "ตกลง"
    private var checkDetailsMessage: String = "กรุณาตรวจสอบข้อมูลให้ตรงตามบัตรประชาชน"
    private var retryPrompt: String = "กรุณาทำรายการใหม่"
    private var registrationFailMessage: String =
        "ลงทะเบียนไม่สำเร็จ เนื่องจากข้อมูลที่ใช้ในการยืนยันตัวตนไม่ถูกต้อง กรุณาตรวจสอบข้อมูลและลงทะเบียนใหม่อีกครั้ง"
    private var blinkPrompt: String = "กรุณากระพริบตาให้กล้องด้วยนะคะ"
    private var smilePrompt: String = "รบกวนลูกค้ายิ้มให้หน่อยค่ะ"
    private var turnLeftPrompt: String = "รบกวนหันด้านซ้ายของลูกค้าค่ะ"
    private var turnRightPrompt: String = "รบกวนหันด้านขวาของลูกค้าค่ะ"
    /**
     * There is no setter for this field, so it always keeps this default. populate cannot change
     * it, and getFaceFrontPrompt returns it as is.
     */
    private var faceFrontPrompt: String = "รบกวนหน้าตรง"
    private var loadingLabel: String = "กำลังโหลด"
    private var cameraReadyLabel: String = "กล้องพร้อมแล้ว"
    private var selfiePrepareMessage: String = "เตรียมตัวถ่ายภาพเซลฟี่ค่ะ"
    private var keepInCircleMessage: String = "กรุณาอย่าขยับหน้าออกนอกวงกลม"
    private var selfieInstructionMessage: String =
        "กรุณาถ่ายเฉพาะใบหน้าของคุณ โดยไม่ต้องโชว์บัตรประชาชน และไม่มีบุคคลอื่นติดในรูป"
    private var successMessage: String = "ดำเนินการสำเร็จ"
    private var timeoutMessage: String = "เกินระยะเวลาที่กำหนด"
    private var submitMessage: String =
        "ส่งข้อมูลการลงทะเบียนเพื่อตรวจสอบเรียบร้อย กรุณารอรับผลการตรวจสอบทาง SMS"
    private var matchFailMessage: String =
        "เนื่องจากการเปรียบเทียบรูปหน้าตรงและบัตรไม่ผ่าน"
    private var adminReviewMessage: String =
        "เนื่องจากการเปรียบเทียบรูปหน้าตรงและบัตรไม่ผ่าน โปรดรอ Admin ตรวจสอบข้อมูล และแจ้งผลกลับทาง SMS ค่ะ"
    /**
     * These two start in English and have no setter, so their getters always return exactly these
     * strings.
     */
    private var faceDetectionUnavailable: String = "Face detection not available on this device"
    private var playServicesUnsupported: String = "Google Play Services is not supported by your device"

    /**
     * Each setter is a plain assignment with no check, so the last call wins. For example,
     * populate followed by setOkLabel("Done") makes getOkLabel() return "Done".
     */
    fun setUnavailableMessage(value: String) { this.unavailableMessage = value }
    fun setConfirmLabel(value: String) { this.confirmLabel = value }
    fun setBirthDateLabel(value: String) { this.birthDateLabel = value }
    fun setOkLabel(value: String) { this.okLabel = value }
    fun setRetakeButton(value: String) { this.retakeButton = value }
    fun setRetakeAgainLabel(value: String) { this.retakeAgainLabel = value }
    fun setUsePhotoLabel(value: String) { this.usePhotoLabel = value }
    fun setFirstNameLabel(value: String) { this.firstNameLabel = value }
    fun setLaserIdLabel(value: String) { this.laserIdLabel = value }
    fun setIdCardNumberLabel(value: String) { this.idCardNumberLabel = value }
    fun setLastNameLabel(value: String) { this.lastNameLabel = value }
    fun setPersonalInfoPrompt(value: String) { this.personalInfoPrompt = value }
    fun setSelfieInstructionMessage(value: String) { this.selfieInstructionMessage = value }
    fun setCannotReadBackMessage(value: String) { this.cannotReadBackMessage = value }
    fun setRetakePrompt(value: String) { this.retakePrompt = value }
    fun setCheckDetailsMessage(value: String) { this.checkDetailsMessage = value }
    fun setRetryPrompt(value: String) { this.retryPrompt = value }
    fun setBlinkPrompt(value: String) { this.blinkPrompt = value }
    fun setTurnLeftPrompt(value: String) { this.turnLeftPrompt = value }
    fun setTurnRightPrompt(value: String) { this.turnRightPrompt = value }
    fun setSmilePrompt(value: String) { this.smilePrompt = value }
    fun setIdNoticeMessage(value: String) { this.idNoticeMessage = value }
    fun setRegistrationFailMessage(value: String) { this.registrationFailMessage = value }
    fun setSelfiePrepareMessage(value: String) { this.selfiePrepareMessage = value }
    fun setLoadingLabel(value: String) { this.loadingLabel = value }
    fun setKeepInCircleMessage(value: String) { this.keepInCircleMessage = value }
    fun setSubmitMessage(value: String) { this.submitMessage = value }
    fun setCameraReadyLabel(value: String) { this.cameraReadyLabel = value }
    fun setSuccessMessage(value: String) { this.successMessage = value }
    fun setMatchFailMessage(value: String) { this.matchFailMessage = value }
    fun setAdminReviewMessage(value: String) { this.adminReviewMessage = value }
    fun setDeviceErrorMessage(value: String) { this.deviceErrorMessage = value }
    fun setTimeoutMessage(value: String) { this.timeoutMessage = value }

    /**
     * Calling toString on a String returns that same string, so each getter returns the current
     * field value unchanged. Sixteen fields that have a setter above have no getter here, for
     * example unavailableMessage, usePhotoLabel, idNoticeMessage and the personal-information form
     * labels. Those can be written but not read back through this object.
     */
    fun getOkLabel(): String { return okLabel.toString() }
    fun getRetakeAgainLabel(): String { return retakeAgainLabel.toString() }
    fun getSelfieInstructionMessage(): String {
        return selfieInstructionMessage.toString()
    }
    fun getRetakePrompt(): String { return retakePrompt.toString() }
    fun getFaceFrontPrompt(): String { return faceFrontPrompt.toString() }
    fun getBlinkPrompt(): String { return blinkPrompt.toString() }
    fun getTurnLeftPrompt(): String { return turnLeftPrompt.toString() }
    fun getTurnRightPrompt(): String { return turnRightPrompt.toString() }
    fun getSmilePrompt(): String { return smilePrompt.toString() }
    /**
     * These two getters, together with getFaceFrontPrompt, read fields that no setter writes, so
     * their results never vary.
     */
    fun getFaceDetectionUnavailable(): String { return faceDetectionUnavailable.toString() }
    fun getPlayServicesUnsupported(): String { return playServicesUnsupported.toString() }
    fun getSelfiePrepareMessage(): String { return selfiePrepareMessage.toString() }
    fun getLoadingLabel(): String { return loadingLabel.toString() }
    fun getKeepInCircleMessage(): String { return keepInCircleMessage.toString() }
    /**
     * This returns whatever was last passed to setSubmitMessage. After populate, that is the
     * English text given there rather than the default above.
     */
    fun getSubmitMessage(): String { return submitMessage.toString() }
    fun getCameraReadyLabel(): String { return cameraReadyLabel.toString() }
    fun getSuccessMessage(): String { return successMessage.toString() }
    fun getMatchFailMessage(): String { return matchFailMessage.toString() }
    fun getAdminReviewMessage(): String { return adminReviewMessage.toString() }
    fun getTimeoutMessage(): String { return timeoutMessage.toString() }
}
