/*
 * Fills every text of the ScreenMessages singleton with Thai wording in a single call, each setter
 * overwriting any value set before. The texts cover button labels, personal-data form labels,
 * error and result messages, and the face prompts for blinking, smiling and turning. The call must
 * run before any screen reads these values, or those screens show whatever the holder held before.
 */
package th.co.bribeza.kyc_lib.ui.messages;

public final class ThaiStrings {
    // Fills the shared message holder with the Thai texts.
    public static final void populateMessages() {
        ScreenMessages messages = ScreenMessages.INSTANCE;
        // The OK label here and the confirm label below are given the same text.
        messages.setOkLabel("ตกลง");
        messages.setRetakeAgainLabel("ถ่ายใหม่อีกครั้ง");
        messages.setUnavailableMessage("ขออภัยค่ะ ไม่สามารถทำรายการได้ในขณะนี้ กรุณาทำรายการใหม่อีกครั้งในภายหลัง");
        messages.setDeviceErrorMessage("เกิดข้อผิดพลาดภายในเซิร์ฟเวอร์");
        messages.setUsePhotoLabel("ใช้รูปนี้");
        messages.setRetakeButton("ถ่ายใหม่");
        messages.setRetakePrompt("กรุณาถ่ายใหม่");
        messages.setIdNoticeMessage("การยืนยันตัวตนต้องใช้บัตรประชาชนที่มีภาพถ่ายและข้อมูลบนบัตรมีความชัดเจนเท่านั้น กรุณาเตรียมบัตรให้พร้อม และกดเริ่มทำรายการผ่านแอพอีกครั้ง");
        messages.setCannotReadBackMessage("ไม่สามารถอ่านข้อมูลหลังบัตรได้");
        // These labels head the personal-data form fields: ID card number, the code on the back of
        // the card, birth date and Thai first and last name.
        messages.setPersonalInfoPrompt("ระบุข้อมูลส่วนตัว");
        messages.setIdCardNumberLabel("เลขบัตรประชาชน");
        // The label keeps the Latin letters JC inside its Thai text.
        messages.setLaserIdLabel("รหัสหลังบัตรประจำตัวประชาชน (JC)");
        messages.setBirthDateLabel("วัน เดือน ปีเกิด");
        messages.setFirstNameLabel("ชื่อ (ภาษาไทย)");
        messages.setLastNameLabel("นามสกุล (ภาษาไทย)");
        messages.setConfirmLabel("ตกลง");
        messages.setCheckDetailsMessage("กรุณาตรวจสอบข้อมูลให้ตรงตามบัตรประชาชน");
        messages.setRetryPrompt("กรุณาทำรายการใหม่");
        messages.setRegistrationFailMessage("ลงทะเบียนไม่สำเร็จ เนื่องจากข้อมูลที่ใช้ในการยืนยันตัวตนไม่ถูกต้อง กรุณาตรวจสอบข้อมูลและลงทะเบียนใหม่อีกครั้ง");
        // These four prompts ask the user in turn to blink, smile, and turn left and right.
        messages.setBlinkPrompt("กรุณากระพริบตาให้กล้องด้วยนะคะ");
        messages.setSmilePrompt("รบกวนลูกค้ายิ้มให้หน่อยค่ะ");
        messages.setTurnLeftPrompt("รบกวนหันด้านซ้ายของลูกค้าค่ะ");
        messages.setTurnRightPrompt("รบกวนหันด้านขวาของลูกค้าค่ะ");
        messages.setLoadingLabel("กำลังโหลด");
        messages.setCameraReadyLabel("กล้องพร้อมแล้ว");
        messages.setSelfiePrepareMessage("เตรียมตัวถ่ายภาพเซลฟี่ค่ะ");
        messages.setKeepInCircleMessage("กรุณาอย่าขยับหน้าออกนอกวงกลม");
        messages.setSelfieInstructionMessage("กรุณาถ่ายเฉพาะใบหน้าของคุณ โดยไม่ต้องโชว์บัตรประชาชน และไม่มีบุคคลอื่นติดในรูป");
        messages.setSuccessMessage("ดำเนินการสำเร็จ");
        messages.setTimeoutMessage("เกินระยะเวลาที่กำหนด");
        messages.setSubmitMessage("ส่งข้อมูลการลงทะเบียนเพื่อตรวจสอบเรียบร้อย กรุณารอรับผลการตรวจสอบทาง SMS");
        messages.setMatchFailMessage("เนื่องจากการเปรียบเทียบรูปหน้าตรงและบัตรไม่ผ่าน");
        // This text begins with the same clause as the match-fail message above and then adds that
        // an admin will review the data and reply by SMS.
        messages.setAdminReviewMessage("เนื่องจากการเปรียบเทียบรูปหน้าตรงและบัตรไม่ผ่าน โปรดรอ Admin ตรวจสอบข้อมูล และแจ้งผลกลับทาง SMS ค่ะ");
    }
}
