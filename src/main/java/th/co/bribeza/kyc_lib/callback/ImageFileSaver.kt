package th.co.bribeza.kyc_lib.callback

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Utility to persist JPEG bytes and pass the saved file to the media scanner.
 */
object ImageFileSaver {

    /**
     * Generates a timestamped file name (without extension) in the form yyyy_MM_dd_HH_mm_ss.
     */
    private fun timestampFileName(): String {
        val fmt = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault())
        return fmt.format(Date())
    }

    /**
     * Writes the given [data] into an app-specific external file as .jpg.
     * @return the saved [File], or null if writing failed.
     */
    fun saveImageToFile(context: Context, data: ByteArray): File? {
        // Names have one-second resolution. Two saves within the same second share a name, and the
        // later save replaces the earlier file.
        val timestamp = timestampFileName() + ".jpg"
        // Store in app-specific external files dir
        val directory = context.getExternalFilesDir(null)?.absolutePath
        val file = File(directory, timestamp)
        try {
            if (file.exists()) {
                file.delete()
            }
            file.createNewFile()
            FileOutputStream(file).use { outStream ->
                outStream.write(data)
                outStream.flush()
            }
            return file
        } catch (e: IOException) {
        }
        return null
    }

    /**
     * Asks the media scanner to scan the given file.
     */
    fun broadcastMediaScan(context: Context, file: File?) {
        // A null is accepted, so the result of saveImageToFile can be passed straight in.
        if (file == null) return
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        intent.data = Uri.fromFile(file)
        context.sendBroadcast(intent)
    }
}
