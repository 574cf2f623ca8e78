package com.brirotec.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.widget.ImageView;

import com.github.sahasbhop.flog.FLog;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decoding images at the size they are shown (sampled down by powers of two, so that both sides stay
 * at least the requested size), saving them, and the round profile picture.
 */
public class BitmapUtils {

    /** The largest power of two that keeps both sides at least the requested size. */
    private static int sampleSize(BitmapFactory.Options bounds, int width, int height) {
        int sample = 1;
        if (width <= 0 || height <= 0) return sample;
        while ((bounds.outWidth / (sample * 2)) >= width && (bounds.outHeight / (sample * 2)) >= height) {
            sample *= 2;
        }
        return sample;
    }

    /** Decodes a file sampled down to about width x height; null when it is not an image. */
    public static Bitmap decodeSampledBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeScaledBitmap(String path, int width, int height) {
        return decodeSampledBitmap(path, width, height);
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources resources, int resId, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        options.inSampleSize = sampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    /** Decodes a stream (read whole) sampled down to about width x height; null when unreadable. */
    public static Bitmap decodeBitmap(InputStream in, int width, int height) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            FilePathResolver.copy(in, bytes);
            byte[] data = bytes.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = sampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IOException e) {
            FLog.n("Error: %s", e.toString());
            return null;
        }
    }

    /** Saves as PNG (the app's image files are .png); false on failure. */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null) return false;
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            FLog.n("Error: %s", e.toString());
            return false;
        }
    }

    /** Saves into a shared folder and has the media scanner index it. */
    public static void saveBitmap(Context context, Bitmap bitmap, Bitmap.CompressFormat format, String dir, String name) {
        new MediaScanner(context).saveBitmap(bitmap, format, dir, name);
    }

    /** The largest centred circle of the bitmap, outside it transparent. */
    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /** Lets go of the view's picture so that its memory can be reclaimed. */
    public static void releaseImageView(ImageView view) {
        if (view != null) {
            view.setImageDrawable(null);
        }
    }
}
