/*
 * Process-wide mutable holders in a companion object, exposed to Java as static fields through
 * @JvmField; any code may read or replace them, and values persist until overwritten.
 */
package th.co.bribeza.kyc_lib.callback

import android.graphics.Bitmap

/**
 * Static holders for bitmaps and text buffers.
 */
class CapturedImages {
    companion object {
        @JvmField
        var original: Bitmap? = null

        @JvmField
        var resized: Bitmap? = null

        @JvmField
        var originalBitmap: Bitmap? = null

        @JvmField
        var backBitmap: Bitmap? = null

        @JvmField
        var faceBitmap: Bitmap? = null

        @JvmField
        var base64Image = StringBuilder()

        @JvmField
        var backBase64 = StringBuilder()

        @JvmField
        var faceBase64 = StringBuilder()
    }
}
