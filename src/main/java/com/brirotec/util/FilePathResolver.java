package com.brirotec.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.github.sahasbhop.flog.FLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * The app's folders and the small file jobs done in them (copies, serialised objects, text files,
 * paths of picked content).
 */
public class FilePathResolver {

    /** The app's private data folder. */
    public static String getDataDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /** The external cache folder when asked for and mounted, else the private cache folder. */
    public static String getCacheDir(Context context, boolean external) {
        File dir = null;
        if (external && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath();
    }

    /** Copies dir/source to dir/target; false when the source is missing or the copy fails. */
    public static boolean copyFile(String dir, String source, String target) {
        File from = new File(dir, source);
        if (!from.exists()) {
            return false;
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(new File(dir, target))) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            FLog.n("Error: %s", e.toString());
            return false;
        }
    }

    public static Object readObject(String path) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            return in.readObject();
        }
    }

    public static void serializeObject(String path, Object object) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
            out.writeObject(object);
        }
    }

    /** Writes the reader's text to dir/name, creating dir; false on failure. The reader is closed. */
    public static boolean writeFile(Context context, String dir, String name, Reader reader) {
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            FLog.n("Error: cannot create %s", dir);
        }
        try (Reader in = reader; Writer out = new FileWriter(new File(folder, name))) {
            char[] buffer = new char[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            FLog.n("Error: %s", e.toString());
            return false;
        }
    }

    /**
     * The file path of a picked item whose media-store path (WebViewUtil.getRealPath, which its
     * caller tries first) is no file: a file: URI's path, or else a copy of the content in the
     * cache folder. Null when the content cannot be read.
     */
    public static String resolvePath(Activity activity, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        File copy = new File(activity.getCacheDir(), "picked_" + System.currentTimeMillis());
        try (InputStream in = activity.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            if (in == null) return null;
            copy(in, out);
            return copy.getPath();
        } catch (IOException | RuntimeException e) {
            FLog.n("Error: %s", e.toString());
            return null;
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
