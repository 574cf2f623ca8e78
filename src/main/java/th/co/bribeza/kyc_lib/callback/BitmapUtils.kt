/*
 * Crops, orients, resizes and encodes camera bitmaps so they match what the screen showed.
 * cropToDisplay reads the current display rotation and size, then runs two crops in a row. The
 * first crop trims the bitmap to the screen's aspect ratio. The second cuts out a region given in
 * screen pixels, scaled into bitmap pixels by bitmap size over screen size. No state is kept
 * between calls, and each method reads the display or its arguments again.
 */
package th.co.bribeza.kyc_lib.callback

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Build
import android.util.Base64
import android.util.DisplayMetrics
import android.view.Surface
import android.view.WindowManager
import java.io.ByteArrayOutputStream

class BitmapUtils {
    /**
     * x1, y1, w and h are in screen pixels. Upright and upside-down rotations use only y1 and h
     * and keep the full strip width, while the two sideways rotations use all four. Any other
     * rotation value returns the input unchanged.
     */
    fun cropToDisplay(bitmap: Bitmap, activity: Activity, x1: Int, y1: Int, h: Int, w: Int): Bitmap? {
        val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val rotation = display.rotation
        val metrics = DisplayMetrics()
        // SM-A50 devices need the real display size, including system decorations
        if (Build.MODEL.contains("SM-A50")) display.getRealMetrics(metrics) else activity.windowManager.defaultDisplay.getMetrics(
            metrics
        )
        // getMetrics reports size for the current rotation, so in landscape widthPixels is the
        // long side, matching how the bitmap is laid out.
        val heightPixels = metrics.heightPixels
        val widthPixels = metrics.widthPixels
        val bitmapHeight = bitmap.height
        val bitmapWidth = bitmap.width
        var croppedBitmap: Bitmap?
        croppedBitmap = when (rotation) {
            Surface.ROTATION_0 -> {
                val centerStripBitmap = cropCenterStrip(bitmap, heightPixels, widthPixels, bitmapHeight, bitmapWidth)
                centerStripBitmap?.let { cropBottomPortion(it, heightPixels, widthPixels, h, y1) }
            }
            Surface.ROTATION_90 -> {
                val centerSquareBitmap = cropCenterSquare(bitmap, heightPixels, widthPixels, bitmapHeight, bitmapWidth)
                centerSquareBitmap?.let { cropSideRegion(it, heightPixels, widthPixels, h, w, y1, x1) }
            }
            Surface.ROTATION_180 -> {
                val centerStripBitmap = cropCenterStrip(bitmap, heightPixels, widthPixels, bitmapHeight, bitmapWidth)
                centerStripBitmap?.let { cropBottomPortion(it, heightPixels, widthPixels, h, y1) }
            }
            Surface.ROTATION_270 -> {
                val centerSquareBitmap = cropCenterSquare(bitmap, heightPixels, widthPixels, bitmapHeight, bitmapWidth)
                centerSquareBitmap?.let { cropSideRegion(it, heightPixels, widthPixels, h, w, y1, x1) }
            }
            else -> bitmap
        }
        return croppedBitmap
    }

    fun cropCenterSquare(bitmap: Bitmap, heightPixels: Int, widthPixels: Int, bitmapHeight: Int, bitmapWidth: Int): Bitmap? {
        val width: Int
        val halfWidth: Int
        var resultBitmap = bitmap
        // Integer math multiplies first. For a 1920x1080 bitmap on a 2340x1080 screen, height =
        // 1920*1080/2340 = 886 and halfWidth = 540 - 443 = 97, so rows 97 to 982 are kept.
        val height: Int = bitmap.width * heightPixels / widthPixels
        width = bitmap.width
        halfWidth = bitmap.height / 2 - height / 2
        // Crop only when the screen is wider than the bitmap
        if (widthPixels.toFloat() / heightPixels.toFloat() > bitmapWidth.toFloat() / bitmapHeight) {
            resultBitmap = Bitmap.createBitmap(bitmap, 0, halfWidth, width, height)
        }
        return resultBitmap
    }

    fun cropSideRegion(bitmap: Bitmap, heightPixels: Int, widthPixels: Int, h: Int, w: Int, y1: Int, x1: Int): Bitmap {
        // For bitmap width 1920 and screen width 2340, x1 = 234 becomes column 192. createBitmap
        // throws IllegalArgumentException if the scaled rectangle leaves the bitmap.
        return Bitmap.createBitmap(bitmap, bitmap.width * x1 / widthPixels, bitmap.height * y1 / heightPixels, bitmap.width * w / widthPixels,
                bitmap.height * h / heightPixels)
    }

    fun cropCenterStrip(bitmap: Bitmap, heightPixels: Int, widthPixels: Int, w: Int, h: Int): Bitmap {
        val height = bitmap.height
        // The strip keeps the full height and the screen's width-to-height ratio, plus fixed
        // padding. For example, bitmap height 1080 on a 1080x2340 screen gives 498 + 10 = 508.
        var width = ((bitmap.height * widthPixels).toFloat() / heightPixels).toInt()
        if (!Build.MODEL.contains("SM-A50")) {
            width += 10
        } else {
            width += 60
        }
        // The strip is centered: with bitmap width 1920 its left edge is 960 - 254 = 706. The
        // padded width must not exceed the bitmap width.
        return Bitmap.createBitmap(bitmap, (bitmap.width.toFloat() / 2 - (width / 2f)).toInt(), 0, width, height)
    }

    fun cropBottomPortion(bitmap: Bitmap, heightPixels: Int, widthPixels: Int, h: Int, y1: Int): Bitmap {
        // The crop keeps the full width. With bitmap height 1080, screen height 2340, y1 = 1170
        // and h = 585, the top is 540 and the height is 270. The extra 40 rows must still fit
        // inside the bitmap.
        var height = bitmap.height * h / heightPixels
        val width = bitmap.width
        if (Build.MODEL.contains("SM-A50")) {
            height += 40
        }
        return Bitmap.createBitmap(bitmap, 0, bitmap.height * y1 / heightPixels, width, height)
    }

    fun rotate(bitmap: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        // For 90 or 270 degrees the output's width and height are swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    fun toBase64(pictureBitmap: Bitmap): StringBuilder {
        val data = StringBuilder()
        val byteArrayOutputStream = ByteArrayOutputStream()
        // Base64.DEFAULT inserts line breaks into the encoded text.
        pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream)
        return data.append(Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT))
    }

    fun orientUpright(bitmap: Bitmap, activity: Activity, contrastcctvPhoto: Boolean): Bitmap {
        val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val rotation = display.rotation
        var cloneBitmap = bitmap
        // 0 and 3 are Surface.ROTATION_0 and ROTATION_270. In natural orientation, a
        // landscape-shaped bitmap turns 90 degrees if contrastcctvPhoto is set, otherwise 270. At
        // rotation 3 it flips 180 degrees, and all other rotations leave it alone.
        when (rotation) {
            0 -> {
                if (bitmap.width > bitmap.height) {
                    cloneBitmap = rotate(cloneBitmap, if (contrastcctvPhoto) 90f else 270f)
                }
            }
            3 -> cloneBitmap = rotate(cloneBitmap, 180f)
            else -> {
            }
        }
        return cloneBitmap
    }

    fun resizeLongSideTo1280(pictureBitmap: Bitmap): Bitmap {
        val heightPixels: Int
        val widthPixels: Int
        // The long side becomes 1280 and the short side is truncated: 3000 by 4000 becomes 960 by
        // 1280. A square image goes through the else branch, and smaller images are scaled up.
        if (pictureBitmap.height > pictureBitmap.width) {
            heightPixels = 1280
            widthPixels = (pictureBitmap.width.toFloat() * 1280 / pictureBitmap.height).toInt()
        } else {
            widthPixels = 1280
            heightPixels = (pictureBitmap.height.toFloat() * 1280 / pictureBitmap.width).toInt()
        }
        return Bitmap.createScaledBitmap(pictureBitmap, widthPixels, heightPixels, true) ?: pictureBitmap
    }

    fun resizeLongSideTo1280Alt(pictureBitmap: Bitmap): Bitmap {
        val heightPixels: Int
        val widthPixels: Int
        // Same computation as resizeLongSideTo1280.
        if (pictureBitmap.height > pictureBitmap.width) {
            heightPixels = 1280
            widthPixels = (pictureBitmap.width.toFloat() * 1280 / pictureBitmap.height).toInt()
        } else {
            widthPixels = 1280
            heightPixels = (pictureBitmap.height.toFloat() * 1280 / pictureBitmap.width).toInt()
        }
        return Bitmap.createScaledBitmap(pictureBitmap, widthPixels, heightPixels, true) ?: pictureBitmap
    }

    fun resizeLongSideTo1280Second(pictureBitmap: Bitmap): Bitmap {
        val heightPixels: Int
        val widthPixels: Int
        // Same computation as resizeLongSideTo1280.
        if (pictureBitmap.height > pictureBitmap.width) {
            heightPixels = 1280
            widthPixels = (pictureBitmap.width.toFloat() * 1280 / pictureBitmap.height).toInt()
        } else {
            widthPixels = 1280
            heightPixels = (pictureBitmap.height.toFloat() * 1280 / pictureBitmap.width).toInt()
        }
        return Bitmap.createScaledBitmap(pictureBitmap, widthPixels, heightPixels, true) ?: pictureBitmap
    }
}
