/*
 * Process-wide mutable flags in a companion object, exposed to Java as static fields through
 * @JvmField.
 */
package th.co.bribeza.kyc_lib.facecheck

class FaceFlags {
    companion object {
        @JvmField
        var cameraOpen = false
        @JvmField
        var faceDetected = false
        @JvmField
        var enabled = true
        @JvmField
        var livenessPassed = false
    }
}
