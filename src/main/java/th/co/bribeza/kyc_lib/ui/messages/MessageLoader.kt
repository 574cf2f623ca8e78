/*
 * Replaces the default texts held in ScreenMessages with English ones by calling one setter per
 * text. The only branch picks the capture notice from KycSettings.documentType as it stands when
 * populate runs, so a later change to that setting has no effect until populate is called again.
 * Calling it more than once just writes the same values again. It never touches the texts that
 * ScreenMessages exposes without a setter, so those keep their defaults.
 */
package th.co.bribeza.kyc_lib.ui.messages

import th.co.bribeza.kyc_lib.callback.KycSettings

object MessageLoader {
    /**
     * Each setter writes its own field and none reads another, so the order of these calls does
     * not matter. After this returns, the getters yield the English text, e.g. getOkLabel() gives
     * "Ok" instead of the default.
     */
    fun populate() {
        ScreenMessages.setOkLabel("Ok")
        ScreenMessages.setRetakeAgainLabel("Retake your photo")
        ScreenMessages.setUnavailableMessage("Please try again.")
        ScreenMessages.setDeviceErrorMessage("Service error")
        ScreenMessages.setUsePhotoLabel("Confirm")
        ScreenMessages.setRetakeButton("Retake")
        ScreenMessages.setRetakePrompt("Please try again.")
        // Only the exact, case-sensitive value "idcard" selects the card notice. Any other value,
        // such as "IDCARD" or "passport", falls through to the passport notice.
        if (KycSettings.documentType == "idcard") {
            ScreenMessages.setIdNoticeMessage("Hold your Card ID (front), tap for photo.")
        } else {
            ScreenMessages.setIdNoticeMessage("Hold your Passport, tap for photo.")
        }
        ScreenMessages.setCannotReadBackMessage("Card ID fail.")
        ScreenMessages.setPersonalInfoPrompt("Input personal information.")
        ScreenMessages.setIdCardNumberLabel("Card ID")
        ScreenMessages.setLaserIdLabel("Laser Card ID")
        ScreenMessages.setBirthDateLabel("Date Of Birth")
        ScreenMessages.setFirstNameLabel("First Name (Th)")
        ScreenMessages.setLastNameLabel("Last Name (Th)")
        ScreenMessages.setConfirmLabel("Next")
        ScreenMessages.setCheckDetailsMessage("Incorrect personal information.")
        ScreenMessages.setRetryPrompt("Please try again.")
        ScreenMessages.setRegistrationFailMessage("Registration fail. Please try again.")

        // The liveness prompts (blink, smile, turn) are overwritten here, but the face-front
        // prompt keeps its default because ScreenMessages offers no setter for it.
        ScreenMessages.setBlinkPrompt("Please blink your eyes to the camera.")
        ScreenMessages.setSmilePrompt("Please smile for the camera")
        ScreenMessages.setTurnLeftPrompt("Please turn your face to the left")
        ScreenMessages.setTurnRightPrompt("Please turn your face to the right")
        ScreenMessages.setLoadingLabel("Loading")
        ScreenMessages.setCameraReadyLabel("Ready now")
        ScreenMessages.setSelfiePrepareMessage("Please be ready for a selfie shot")
        ScreenMessages.setKeepInCircleMessage("Please keep your face in a circle")
        ScreenMessages.setSelfieInstructionMessage("Please take a selfie of your face without showing ID card and no other persons getting in the picture")
        ScreenMessages.setSuccessMessage("Successful")
        ScreenMessages.setTimeoutMessage("Time limit exceeded")
        ScreenMessages.setSubmitMessage("Registration fail. Please try again.")
        ScreenMessages.setMatchFailMessage("We are unable to match your direct-shot photo with your ID card")
        ScreenMessages.setAdminReviewMessage("We are unable to match your direct-shot photo with your ID card")
    }
}
