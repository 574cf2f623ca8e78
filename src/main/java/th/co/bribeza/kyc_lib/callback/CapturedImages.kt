package th.co.bribeza.kyc_lib.callback

import android.graphics.Bitmap

/**
 * Static holders for bitmaps and text buffers.
 */
class CapturedImages {
    /**
     * Process-wide statics: bitmaps stay referenced until set to null, and the buffers keep
     * growing until cleared.
     */
    companion object {
        @JvmField
        var cachedBitmap1: Bitmap? = null

        @JvmField
        var cachedBitmap2: Bitmap? = null

        @JvmField
        var cachedBitmap3: Bitmap? = null

        @JvmField
        var cachedBitmap4: Bitmap? = null

        @JvmField
        var cachedBitmap5: Bitmap? = null

        @JvmField
        var textBuffer1 = StringBuilder()

        @JvmField
        var textBuffer2 = StringBuilder()

        @JvmField
        var textBuffer3 = StringBuilder()
    }
}
