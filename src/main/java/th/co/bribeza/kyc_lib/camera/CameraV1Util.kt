/*
 * Helpers for the old android.hardware.Camera API: choosing picture and preview sizes from a
 * camera's supported list, working out the preview rotation, building a center-scaling matrix for
 * the preview view, and writing EXIF orientation into saved files. Both size searches run through
 * one private routine, findBestSize, which the picture and preview variants drive with opposite
 * comparison rules. The Camera.Size wrappers map the chosen width and height back to the matching
 * Camera.Size. rotationToDegrees feeds getCameraDisplayOrientation, and a degree value of that
 * kind suits getTransformMatrix and writeExifOrientation. The object keeps no state besides its
 * log tag.
 */
package th.co.bribeza.kyc_lib.camera

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Matrix
import android.hardware.Camera
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.Surface
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

object CameraV1Util {

    private val tag: String = CameraV1Util::class.java.simpleName

    /**
     * Scales about the view's center, so a preview enlarged on one axis stays centered and the
     * overflow is cropped equally on both sides.
     */
    private fun createScaleMatrix(
        scaleX: Float, scaleY: Float, viewWidth: Float, viewHeight: Float
    ): Matrix {
        val matrix = Matrix()
        matrix.setScale(scaleX, scaleY, viewWidth / 2f, viewHeight / 2f)
        return matrix
    }

    /**
     * Walks every size once and keeps three candidates. bestSize is the last size the condition
     * accepts. ratioSize is the last size with a side equal to the matching screen side.
     * directionSize is the last size that fits the current orientation. It returns directionSize,
     * then ratioSize, then bestSize, and null for a null or empty list.
     */
    private fun findBestSize(
        sizes: List<Pair<Int, Int>>?,
        requiredWidth: Int,
        requiredHeight: Int,
        requiredMin: Int,
        activity: Activity,
        condition: (
                width: Int,
                height: Int,
                maxWidth: Int,
                maxHeight: Int,
                previousWidth: Int,
                previousHeight: Int
        ) -> Boolean,
    ): Pair<Int, Int>? {
        if (sizes.isNullOrEmpty()) return null
        val maxWidth: Int
        val maxHeight: Int
        // Required bounds are normalized to long side by short side, so callers may pass them in
        // either orientation.
        if (requiredWidth > requiredHeight) {
            maxWidth = requiredWidth
            maxHeight = requiredHeight
        } else {
            maxWidth = requiredHeight
            maxHeight = requiredWidth
        }
        var bestSize: Pair<Int, Int>? = null
        var ratioSize: Pair<Int, Int>? = null
        var directionSize: Pair<Int, Int>? = null

        sizes.forEach { size ->
            val width: Int
            val height: Int
            if (size.first > size.second) {
                width = size.first
                height = size.second
            } else {
                width = size.second
                height = size.first
            }

            val previousWidth: Int
            val previousHeight: Int
            // The condition compares against the current best, normalized to long by short. Before
            // any match, both sides equal requiredMin: 0 for pictures, so any fitting size passes,
            // and Int.MAX_VALUE for previews, so any covering size passes.
            if (bestSize != null) {
                if (bestSize!!.first > bestSize!!.second) {
                    previousWidth = bestSize!!.first
                    previousHeight = bestSize!!.second
                } else {
                    previousWidth = bestSize!!.second
                    previousHeight = bestSize!!.first
                }
            } else {
                previousWidth = requiredMin
                previousHeight = requiredMin
            }

            val metrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(metrics)

            val screenPixelMax: Int
            val screenPixelMin: Int
            val screenRatio: Float
            // Whichever screen side is longer is taken as the long side, in either
            // orientation.
            if (metrics.heightPixels > metrics.widthPixels) {
                screenPixelMax = metrics.heightPixels
                screenPixelMin = metrics.widthPixels
                screenRatio = screenPixelMax / screenPixelMin.toFloat()
            } else {
                screenPixelMax = metrics.widthPixels
                screenPixelMin = metrics.heightPixels
                screenRatio = screenPixelMax / screenPixelMin.toFloat()
            }

            val ratioSizeWidth: Int
            val ratioSizeHeight: Int
            val ratioSizeRatio: Float
            if (size.second > size.first) {
                ratioSizeWidth = size.first
                ratioSizeHeight = size.second
                ratioSizeRatio = ratioSizeHeight / ratioSizeWidth.toFloat()
            } else {
                ratioSizeWidth = size.second
                ratioSizeHeight = size.first
                ratioSizeRatio = ratioSizeHeight / ratioSizeWidth.toFloat()
            }

            val df = DecimalFormat("#.########", DecimalFormatSymbols(Locale.US))
            val formatSR = df.format(screenRatio).toFloat()
            val formatRSR = df.format(ratioSizeRatio).toFloat()

            if (condition(width, height, maxWidth, maxHeight, previousWidth, previousHeight)) {
                bestSize = size
            }

            // Example: on a 1080x2340 screen, size 1920x1080 has ratioSizeWidth 1080 equal to
            // screenPixelMin, so it becomes ratioSize.
            if (screenPixelMin == ratioSizeWidth || screenPixelMax == ratioSizeHeight) {
                ratioSize = size
            }

            val orientation = activity.resources.configuration.orientation
            // Example in portrait with a 1080x2340 display: size 2400x1080 normalizes to width
            // 2400 and height 1080. Since 1080 == 1080 and 2400 >= 2340, it becomes directionSize.
            val condit: Boolean = if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                metrics.heightPixels == height && width >= metrics.widthPixels
            } else {
                metrics.widthPixels == height && width >= metrics.heightPixels
            }
            if (condit) {
                directionSize = size
            }
        }

        // On SM-A50 models a found directionSize leads straight to bestSize, skipping ratioSize.
        if (directionSize != null) {
            // SM-A50 models fall back to the best size matched by the condition
            val deviceName = Build.MODEL
            if (!deviceName.startsWith("SM-A50")) {
                return directionSize
            }
        } else if (ratioSize != null) {
            return ratioSize
        }

        return bestSize
    }

    fun getBestPictureSize(
        sizes: List<Camera.Size>?,
        activity: Activity,
        requiredWidth: Int = Int.MAX_VALUE,
        requiredHeight: Int = Int.MAX_VALUE
    ): Camera.Size? {
        val result = findBestPictureSize(sizes?.map { Pair(it.width, it.height) }, requiredWidth, requiredHeight, activity)
        // Picks the first Camera.Size with the chosen dimensions. When the search returned null,
        // no width equals null, so this yields null.
        return sizes?.firstOrNull { size -> size.width == result?.first && size.height == result?.second }
    }

    fun findBestPictureSize(
        sizes: List<Pair<Int, Int>>?,
        requiredWidth: Int,
        requiredHeight: Int,
        activity: Activity
    ): Pair<Int, Int>? {
        // Accepts a size within the bounds that is no smaller on either side than the current
        // best, so the choice climbs toward the largest fitting size. Example with bounds
        // 4000x3000: 1920x1080, then 3264x2448 are accepted in turn, and 4608x3456 is rejected.
        return findBestSize(sizes, requiredWidth, requiredHeight, 0, activity) { width, height, maxWidth, maxHeight, previousWidth, previousHeight ->
            width <= maxWidth && height <= maxHeight && width >= previousWidth && height >= previousHeight
        }
    }

    fun getBestPreviewSize(
        sizes: List<Camera.Size>?,
        requiredWidth: Int,
        requiredHeight: Int,
        activity: Activity
    ): Camera.Size? {
        val result = findBestPreviewSize(sizes?.map { Pair(it.width, it.height) }, requiredWidth, requiredHeight, activity)
        return sizes?.firstOrNull { size -> size.width == result?.first && size.height == result?.second }
    }

    fun findBestPreviewSize(
        sizes: List<Pair<Int, Int>>?,
        requiredWidth: Int,
        requiredHeight: Int,
        activity: Activity
    ): Pair<Int, Int>? {
        // Accepts a size at least as large as the bounds on both sides and no larger than the
        // current best, so the choice descends toward the smallest covering size.
        return findBestSize(sizes, requiredWidth, requiredHeight, Int.MAX_VALUE, activity) { width, height, maxWidth, maxHeight, previousWidth, previousHeight ->
            width >= maxWidth && height >= maxHeight && width <= previousWidth && height <= previousHeight
        }
    }

    /**
     * Example: a back camera with orientation 90 and display ROTATION_90 gives (90 - 90 + 360) %
     * 360 = 0. A front camera with orientation 270 at rotation 0 gives 270, reversed to (360 -
     * 270) % 360 = 90. Any other facing value returns 0.
     */
    fun getCameraDisplayOrientation(activity: Activity, cameraId: Int): Int {
        val cameraInfo = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, cameraInfo)
        val display = activity.windowManager.defaultDisplay
        val degrees = rotationToDegrees(display.rotation)
        val result: Int
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + degrees) % 360
            return (360 - result) % 360
        } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            return (cameraInfo.orientation - degrees + 360) % 360
        }
        return 0
    }

    fun getTransformMatrix(
        displayOrientation: Int,
        viewWidth: Float,
        viewHeight: Float,
        previewWidth: Float,
        previewHeight: Float
    ): Matrix {
        // At 90 or 270 degrees the preview's sides are swapped, so its aspect is compared against
        // the rotated image that the view shows.
        val sizeWidth = if (displayOrientation == 90 || displayOrientation == 270) previewHeight else previewWidth
        val sizeHeight = if (displayOrientation == 90 || displayOrientation == 270) previewWidth else previewHeight
        val factors = calculateScaleFactors(viewWidth, viewHeight, sizeWidth, sizeHeight)
        return createScaleMatrix(factors.first, factors.second, viewWidth, viewHeight)
    }

    fun calculateScaleFactors(
        viewWidth: Float,
        viewHeight: Float,
        previewWidth: Float,
        previewHeight: Float
    ): Pair<Float, Float> {
        var scaleX = 1f
        var scaleY = 1f
        // One factor stays 1 and the other is at least 1, which enlarges the stretched preview
        // back to its true aspect and crops instead of distorting. Example: view 1080x1920 with
        // ratio 0.5625 and preview 1080x1440 with ratio 0.75. The ratio is not smaller, so scaleX
        // = 0.75 * 1920 / 1080 ≈ 1.333.
        if (previewWidth / previewHeight < viewWidth / viewHeight) {
            scaleY = viewWidth * previewHeight / previewWidth / viewHeight
        } else {
            scaleX = previewWidth / previewHeight * viewHeight / viewWidth
        }
        return Pair(scaleX, scaleY)
    }

    fun supportsContinuousVideo(modes: List<String>?): Boolean {
        // Compares case-insensitively; a null list gives false.
        return modes?.firstOrNull { mode -> mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, ignoreCase = true) } != null
    }

    fun openCamera(cameraIndex: Int): Camera? {
        // Camera.open throws RuntimeException when the camera is unavailable. The error is logged
        // and null is returned, so callers must check for null.
        return try {
            Camera.open(cameraIndex)
        } catch (exception: RuntimeException) {
            Log.e(tag, "Error open camera: ${exception.message}")
            null
        }
    }

    /**
     * A null file does nothing. An IOException from reading or saving is swallowed, so the caller
     * gets no sign of failure.
     */
    fun writeExifOrientation(file: File?, orientationDegrees: Int) {
        try {
            file?.also { fl ->
                val exif = ExifInterface(fl.path)
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, toExifOrientation(orientationDegrees).toString())
                exif.saveAttributes()
            }
        } catch (ignore: IOException) {}
    }

    /**
     * Only exact 90, 180 and 270 map to rotations. Any other value, including 360 or a negative
     * angle, is written as ORIENTATION_NORMAL.
     */
    fun toExifOrientation(degrees: Int): Int {
        when (degrees) {
            90 -> {
                return ExifInterface.ORIENTATION_ROTATE_90
            }
            180 -> {
                return ExifInterface.ORIENTATION_ROTATE_180
            }
            270 -> {
                return ExifInterface.ORIENTATION_ROTATE_270
            }
            else -> {
                return ExifInterface.ORIENTATION_NORMAL
            }
        }
    }

    fun rotationToDegrees(rotation: Int): Int {
        // An unrecognized rotation constant is treated as 0 degrees.
        return when (rotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }
}
