/*
 * Full-screen portrait camera screen that captures an identity photo and returns its file path.
 * The camera is opened in onResume through attachCamera, which puts a CameraPreview surface into
 * the container, and it is released in onPause. The preview's surface callbacks start the preview
 * and set portrait orientation and picture size. A capture tap triggers pictureCallback, which
 * rotates the image to portrait, crops strips from the top and bottom, writes a JPEG to the public
 * Pictures directory, and finishes with RESULT_OK and a RESULT_PATH extra. Skip finishes with
 * RESULT_OK and no extra.
 */
package th.co.zaltefen.mpay.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The camera field is non-null only between attachCamera and releaseCamera; the capture button
 * checks it before taking a picture.
 */
public class CameraPersonalIDActivity extends Activity {

    private Camera camera;
    private CameraPreview preview;
    private FrameLayout previewContainer;
    private TextView skipButton;
    private ImageView captureButton;

    /** Opens the camera in a safe way. */
    public static Camera openCamera() {
        Camera result;

        try {
            result = Camera.open();
        }
        catch (Exception e) {
            result = null;
        }

        return result;
    }

    /** Type 1 creates an image file name, type 2 a video file name. */
    private static File getOutputMediaFile(int type) {
        File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                FLog.b("failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        if (type == 1){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        }
        else if(type == 2) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        }
        else {
            return null;
        }

        return mediaFile;
    }

    private void attachCamera() {
        // The guard keeps a second onResume from opening the camera twice while it is still held.
        if (camera != null) return;

        camera = openCamera();
        // Removing the old views first drops any preview surface tied to a camera that onPause
        // released.
        previewContainer.removeAllViews();
        // If openCamera returned null, no preview is attached.
        if (camera == null) return;
        preview = new CameraPreview(this, camera);
        previewContainer.addView(preview);
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * A surface view that streams the given camera's preview; it must be built with a non-null
     * camera, since each callback uses it directly.
     */
    public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder holder;
        private Camera camera;

        public CameraPreview(Context context, Camera camera) {
            super(context);
            this.camera = camera;

            holder = getHolder();
            holder.addCallback(this);
            // The push-buffers type is ignored on newer Android versions, where it is set
            // automatically.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
            catch (IOException e) {
                FLog.d("Error setting camera preview: " + e.getMessage());
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) { }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            if (this.holder.getSurface() == null) {
              // preview surface does not exist
              return;
            }

            // stop preview before making changes
            try {
                // Preview must be stopped before orientation and size parameters are changed.
                camera.stopPreview();
            }
            catch (Exception e){
                // ignore: tried to stop a non-existent preview
            }

            Camera.Parameters p = camera.getParameters();
            p.set("orientation", "portrait");
            // Display orientation 90 turns the preview to portrait on screen; setRotation asks the
            // camera to rotate the saved JPEG by the same amount.
            camera.setDisplayOrientation(90);
            p.setRotation(90);
            // Sizes are read from a fresh parameter set, while changes go into p, which is applied
            // once at the end.
            List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();

            int i;
            // Stops at the first picture size narrower than 1000 and uses the size just before it.
            // This assumes the list is sorted by descending width. Example: widths 1920, 1280, 960
            // choose 1280; if the first size is already narrower, it is used itself.
            for (i=0; i<sizes.size(); i++) {
                Camera.Size cameraSize = sizes.get(i);
                FLog.j("Available Camera Size: " + cameraSize.width + "x" + cameraSize.height);

                if (Integer.compare(cameraSize.width, 1000) < 0) break;
            }
            // No size narrower than 1000 was found
            if (i >= sizes.size()) i = -1;
            // When every size is at least 1000 wide, no picture size is set and the camera's
            // current size stays in place.
            if (i > -1){
                Camera.Size cameraSize;
                if (i>0)
                    cameraSize = sizes.get(i-1);
                else
                    cameraSize = sizes.get(i);
                p.setPictureSize(cameraSize.width, cameraSize.height);
            }
            camera.setParameters(p);

            // start preview with new settings
            try {
                camera.setPreviewDisplay(this.holder);
                camera.startPreview();
            }
            catch (Exception e){
                FLog.b("Error starting camera preview: " + e.getMessage());
            }
        }
    }

    /**
     * Receives the JPEG bytes, since it is passed as the third takePicture callback. On any
     * failure it logs and returns without finishing, so the user can retry.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            int bottomAreaHeight;
            int topAreaHeight;
            File pictureFile = getOutputMediaFile(1);
            if (pictureFile == null){
                FLog.b("pictureFile == null");
                return;
            }

            // getDimension returns pixels; only 67% of each margin is cut off. For example, a 150
            // px top margin removes 100 px rows.
            topAreaHeight = (int) (getResources().getDimension(R.dimen.camera_margin_top) * 0.67);
            bottomAreaHeight = (int) (getResources().getDimension(R.dimen.camera_margin_bottom) * 0.67);

            Bitmap bitmap = BitmapFactory.decodeByteArray(data,0,data.length);
            FLog.b("Original Bitmap: "+ bitmap.getWidth() + "x" + bitmap.getHeight());

            // Some devices ignore setRotation and deliver a landscape image. Rotating by 90
            // degrees makes it portrait before cropping.
            if (bitmap.getWidth() > bitmap.getHeight()) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            // The crop keeps the full width and removes the top and bottom strips. The image must
            // be taller than both strips together, or createBitmap throws.
            Bitmap cropped = Bitmap.createBitmap(bitmap, 0, topAreaHeight, bitmap.getWidth(), bitmap.getHeight()-topAreaHeight-bottomAreaHeight);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The image is re-encoded at JPEG quality 100, replacing the original bytes.
            cropped.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            data = stream.toByteArray();

            try {
                FileOutputStream fos = new FileOutputStream(pictureFile);
                try {
                    fos.write(data);
                } finally {
                    // Closing in finally releases the file even when the write throws.
                    fos.close();
                }
                String path =pictureFile.getPath();
                FLog.j("Path: " + path);
                Intent intent = new Intent();
                intent.putExtra("RESULT_PATH", path);
                // The result is set only after the file is fully written, so the caller reads a
                // complete file.
                setResult(RESULT_OK, intent);
                finish();
            } catch (FileNotFoundException e) {
                FLog.b("File not found: " + e.getMessage());
            } catch (IOException e) {
                FLog.b("Error accessing file: " + e.getMessage());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_camera_personal_id);
        previewContainer = (FrameLayout) findViewById(R.id.camera_preview);
        captureButton = (ImageView) findViewById(R.id.btnCapture);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // get an image from the camera
                if (camera == null) return;
                // Only the JPEG callback is given; the shutter and raw callbacks are null.
                camera.takePicture(null, null, pictureCallback);
            }
        });
        skipButton = (TextView) findViewById(R.id.txtSkip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Skip returns RESULT_OK with no RESULT_PATH extra, so the caller has to check
                // whether the path is present.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing in onPause frees the camera for other apps; onResume reopens it through
        // attachCamera.
        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        attachCamera();
    }

}
