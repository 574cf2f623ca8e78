package th.co.bribeza.kyc_lib.callback

/**
 * Switches that make one step of the capture screens fail on purpose, so its error path can be
 * seen; all off, and nothing in the library turns one on.
 */
object TestFlags {
    // Card front
    var pictureBitmap = false
    var resizeDownPreview = false
    var modifyOrientation = false
    var cropCall = false
    var encodeBase64 = false
    var takePicture = false
    var autoTakePicture = false

    // Card back
    var backPictureBitmapError = false
    var backResizeDownPreviewError = false
    var backModifyOrientationError = false
    var backResizeError = false
    var backCropError = false
    var backEncodeToStringBase64Error = false
    var backTakePictureError = false

    // Selfie
    var testCompareEncodeBase64Error = false
    var testResizeDownFaceError = false
    var testModifyOrientationFaceError = false
}
