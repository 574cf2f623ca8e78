package com.brirotec.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.text.TextUtils;

import com.github.sahasbhop.flog.FLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageWatermark {
    /**
     * Returns null for an empty path or an undecodable image with a watermark, the original path when
     * watermark is null, else the path of a new JPEG in Pictures.
     */
    public static String addWatermark(Context context, String path, Bitmap watermark) {
        String newPath = null;
        if (TextUtils.isEmpty(path)) {
            return newPath;
        }

        // create bitmap from file
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (watermark != null && bitmap == null) {
            return newPath;
        }
        if (watermark != null) {
            // A blank copy with the source size and config is drawn onto, leaving the decoded
            // bitmap unchanged.
            Bitmap bmOriginal = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

            // calculate scaling ratio
            int newHeight = bitmap.getWidth() * watermark.getHeight() / watermark.getWidth();
            FLog.b("newHeight: " + newHeight);

            // calculate position for drawing vertically centered image
            int top = (bitmap.getHeight() - newHeight) / 2;

            // create scaled bitmap
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(watermark, bitmap.getWidth
                    (), newHeight, true);

            // merge images
            Canvas canvas = new Canvas(bmOriginal);
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.drawBitmap(scaledBitmap, 0, top, null);

            // save file
            File directory = Environment.getExternalStoragePublicDirectory(Environment
                    .DIRECTORY_PICTURES);
            FLog.b("directory: %s", directory);
            // Named by second, so two saves within one second share a name; the colons come from
            // the pattern.
            String filename = String.format("%s.jpg", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis())));
            FLog.b("filename: %s", filename);
            BitmapUtils.saveBitmap(context, bmOriginal, Bitmap.CompressFormat.JPEG, directory
                    .getPath(), filename);
            FLog.b("saved");

            // resolve path
            File newFile = new File(directory, filename);
            newPath = newFile.getPath();
            FLog.b("newPath: %s", newPath);
        } else {
            newPath = path;
        }

        return newPath;
    }
}
