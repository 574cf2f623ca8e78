/*
 * Stand-in for the image crop helper of the simple-crop-image library as the app uses it (the
 * library's helper is not served). It picks a picture from the camera or the gallery, crops its
 * centre to the proportions of the output size and scales it to that size, saves it as a JPEG in
 * the app's cache folder and hands the bitmap and the file's path to the listener.
 *
 * showMainDialog(array) lists the array's items: the last three are "take a photo", "choose from
 * the gallery" and "reset"; any items before them choose bundled wallpaper 1, 2, 3... in order
 * (onWallpaperSelect).
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ImageCropHelper {
    public static final int REQUEST_CODE_CAMERA = 3021;
    public static final int REQUEST_CODE_GALLERY = 3022;

    public interface OnImageCropListener {
        void onImageCrop(Bitmap croppedBitmap, String pathSave, ImageView imageView, String tag);

        void onImageReset(ImageView imageView, String tag);

        void onWallpaperSelect(int position);
    }

    /** Set when the camera was opened; the caller clears it once it has come back. */
    public boolean isCameraClicked;

    private final Activity activity;
    private OnImageCropListener listener;
    private ImageView imageView;
    private String tag;
    private String dialogTitle;
    private int outputWidth;
    private int outputHeight;

    public ImageCropHelper(Activity activity) {
        this.activity = activity;
    }

    public void setOnImageCropListener(OnImageCropListener listener) {
        this.listener = listener;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public void setOutput(int width, int height) {
        this.outputWidth = width;
        this.outputHeight = height;
    }

    public void showMainDialog(int arrayResId) {
        final String[] items = activity.getResources().getStringArray(arrayResId);
        new AlertDialog.Builder(activity)
                .setTitle(dialogTitle)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int fromEnd = items.length - which;
                        if (fromEnd == 3) {
                            openCamera();
                        } else if (fromEnd == 2) {
                            openGallery();
                        } else if (fromEnd == 1) {
                            if (listener != null) {
                                listener.onImageReset(imageView, tag);
                            }
                        } else if (listener != null) {
                            listener.onWallpaperSelect(which + 1);
                        }
                    }
                })
                .show();
    }

    public void openCamera() {
        isCameraClicked = true;
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_CAMERA);
    }

    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null
                || (requestCode != REQUEST_CODE_CAMERA && requestCode != REQUEST_CODE_GALLERY)) {
            return;
        }

        Bitmap picture = null;
        try {
            if (requestCode == REQUEST_CODE_CAMERA) {
                Bundle extras = data.getExtras();
                picture = extras == null ? null : (Bitmap) extras.get("data");
            } else if (data.getData() != null) {
                InputStream in = activity.getContentResolver().openInputStream(data.getData());
                try {
                    picture = BitmapFactory.decodeStream(in);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }
        } catch (Exception e) {
            picture = null;
        }
        if (picture == null) {
            return;
        }

        Bitmap cropped = crop(picture);
        String path = save(cropped);
        if (imageView != null) {
            imageView.setImageBitmap(cropped);
        }
        if (listener != null) {
            listener.onImageCrop(cropped, path, imageView, tag);
        }
    }

    /** The centre of the picture in the output's proportions, scaled to the output size. */
    private Bitmap crop(Bitmap picture) {
        if (outputWidth <= 0 || outputHeight <= 0) {
            return picture;
        }

        int width = picture.getWidth();
        int height = picture.getHeight();
        int cropWidth = width;
        int cropHeight = (int) ((long) width * outputHeight / outputWidth);
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = (int) ((long) height * outputWidth / outputHeight);
        }
        cropWidth = Math.max(1, cropWidth);
        cropHeight = Math.max(1, cropHeight);

        Bitmap centre = Bitmap.createBitmap(picture, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
        return Bitmap.createScaledBitmap(centre, outputWidth, outputHeight, true);
    }

    private String save(Bitmap bitmap) {
        File file = new File(activity.getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            return file.getPath();
        } catch (Exception e) {
            return null;
        }
    }
}
