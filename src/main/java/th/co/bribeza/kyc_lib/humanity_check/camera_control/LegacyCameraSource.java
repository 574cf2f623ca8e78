/*
 * Opens the first camera whose facing matches the builder's choice, sets its preview size, frame
 * rate and focus to the nearest supported values, and starts the preview on the given holder. Each
 * preview frame then arrives in FrameCallback, which samples every fourth luma byte of every
 * fourth row into a small grey image for the detector and queues the buffer again. start and stop
 * are synchronized on the instance and pair up around the camera field. takePicture reads that
 * field and restarts the preview once the picture is taken.
 */
package th.co.bribeza.kyc_lib.humanity_check.camera_control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;

import java.io.IOException;
import java.util.List;

/**
 * Selfie camera on android.hardware.Camera: shows the preview on a SurfaceHolder and hands each
 * preview frame, at a quarter of its size and with the turn that makes it upright, to the face
 * detector (the preview maps the overlay from that quarter size).
 */
public class LegacyCameraSource implements SecondaryCameraSource {
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * The target preview area is 640 × 480 = 307200 pixels, which start compares against each
     * supported size.
     */
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;
    /**
     * Each side of the frame handed to the detector is the preview side divided by this, so a 640
     * × 480 preview yields 160 × 120.
     */
    private static final int SCALE = 4;

    private final Context context;
    private final Detector<?> detector;
    /**
     * Null, or a mode the camera does not list, leaves the camera's default focus in place.
     */
    private String focusMode;
    private int facing = CAMERA_FACING_BACK;
    private float requestedFps = 30.0f;

    /**
     * Non-null only while a camera is open and previewing; start and stop read and write it under
     * the instance lock.
     */
    private Camera camera;
    private Size previewSize;
    /**
     * Quarter turns, 0 to 3, passed to the detector with each frame.
     */
    private int rotation;

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        void onPictureTaken(Bitmap picture);
    }

    public static class Builder {
        /**
         * The setters write straight into this one instance, so build returns the same object each
         * time and later setter calls still change it.
         */
        private final LegacyCameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new LegacyCameraSource(context, detector);
        }

        public Builder setFocusMode(String mode) {
            source.focusMode = mode;
            return this;
        }

        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            source.requestedFps = fps;
            return this;
        }

        public LegacyCameraSource build() {
            return source;
        }
    }

    private LegacyCameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    @Override
    public synchronized void start(SurfaceHolder holder) throws IOException {
        // A second start while a camera is open does nothing and keeps the first holder.
        if (camera != null) return;
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId < 0) throw new IOException("No camera facing " + facing);
        Camera cam;
        try {
            cam = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("Camera " + cameraId + " cannot be opened", e);
        }

        Camera.Parameters params = cam.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            // Keeps the size whose area is closest to 307200, and on a tie the earlier listed size
            // wins. For example, 800 × 600 differs by 172800 and 640 × 360 by 76800, so 640 × 360
            // is chosen.
            if (best == null || Math.abs(size.width * size.height - PREVIEW_WIDTH * PREVIEW_HEIGHT)
                    < Math.abs(best.width * best.height - PREVIEW_WIDTH * PREVIEW_HEIGHT)) {
                best = size;
            }
        }
        if (best != null) params.setPreviewSize(best.width, best.height);
        params.setPreviewFormat(ImageFormat.NV21);
        List<int[]> ranges = params.getSupportedPreviewFpsRange();
        if (ranges != null && !ranges.isEmpty()) {
            // Fps ranges are in thousandths of a frame per second, so 30 becomes 30000. The range
            // with the smallest summed distance of both ends wins: [15000, 30000] scores 15000 and
            // [30000, 30000] scores 0.
            int wanted = (int) (requestedFps * 1000.0f);
            int[] chosen = ranges.get(0);
            for (int[] range : ranges) {
                if (Math.abs(wanted - range[0]) + Math.abs(wanted - range[1])
                        < Math.abs(wanted - chosen[0]) + Math.abs(wanted - chosen[1])) {
                    chosen = range;
                }
            }
            params.setPreviewFpsRange(chosen[0], chosen[1]);
        }
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusMode != null && focusModes != null && focusModes.contains(focusMode)) {
            params.setFocusMode(focusMode);
        }
        try {
            cam.setParameters(params);
            // Reads back the size the camera actually holds, which also covers the case where no
            // size was listed; FrameCallback indexes each frame by this size.
            Camera.Size size = cam.getParameters().getPreviewSize();
            previewSize = new Size(size.width, size.height);

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // getRotation gives 0 to 3, so degrees is 0, 90, 180 or 270.
            int degrees = wm.getDefaultDisplay().getRotation() * 90;
            int angle;
            // For a front camera with sensor orientation 270 and display rotation 0, angle is 270,
            // the display orientation is 90 to undo the mirror, and rotation is 3. A back camera
            // with orientation 90 and display rotation 0 gives angle 90 and rotation 1.
            if (info.facing == CAMERA_FACING_FRONT) {
                angle = (info.orientation + degrees) % 360;
                cam.setDisplayOrientation((360 - angle) % 360);
            } else {
                angle = (info.orientation - degrees + 360) % 360;
                cam.setDisplayOrientation(angle);
            }
            rotation = angle / 90;

            // NV21 takes 12 bits per pixel, so a 640 × 480 preview needs 460800 bytes.
            int bufferSize = size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            cam.setPreviewCallbackWithBuffer(new FrameCallback());
            // Frames arrive only into queued buffers; two buffers let the camera fill one while
            // the callback works on the other.
            cam.addCallbackBuffer(new byte[bufferSize]);
            cam.addCallbackBuffer(new byte[bufferSize]);
            cam.setPreviewDisplay(holder);
            cam.startPreview();
        } catch (IOException | RuntimeException e) {
            // Releasing here means a failed start leaves camera null, so start can be called
            // again.
            cam.release();
            throw e;
        }
        // Set only after the preview runs, so stop and takePicture never see a half-configured
        // camera.
        camera = cam;
    }

    private class FrameCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            // Local copy so the whole frame is read with one size.
            Size size = previewSize;
            if (data != null && size != null && detector != null) {
                int width = size.getWidth() / SCALE;
                int height = size.getHeight() / SCALE;
                // Only the leading width × height luma bytes of NV21 are sampled, so the detector
                // gets a grey image with no colour plane.
                byte[] quarter = new byte[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        quarter[y * width + x] = data[(y * SCALE) * size.getWidth() + x * SCALE];
                    }
                }
                detector.receiveFrame(quarter, width, height, rotation);
            }
            // Returns the buffer to the queue even when no detector is set; without this, frames
            // stop once both buffers are used.
            if (data != null) cam.addCallbackBuffer(data);
        }
    }

    @Override
    public synchronized void stop() {
        if (camera == null) return;
        // Stops the preview and detaches the callback and the display before release; camera then
        // goes null so start can open a camera again.
        camera.stopPreview();
        camera.setPreviewCallbackWithBuffer(null);
        try {
            camera.setPreviewDisplay(null);
        } catch (IOException ignored) {
        }
        camera.release();
        camera = null;
    }

    public void release() {
        stop();
    }

    @Override
    public Size getPreviewSize() {
        return previewSize;
    }

    @Override
    public int getCameraFacing() {
        return facing;
    }

    /** Takes a still picture and hands it on decoded; a picture that does not decode comes as null. */
    public void takePicture(final ShutterCallback shutter, final PictureCallback picture) {
        // Reads the field once without the lock, and does nothing when no camera is open.
        Camera cam = camera;
        if (cam == null) return;
        // Raw and postview data are not requested; only the JPEG callback, the fourth argument,
        // receives bytes.
        cam.takePicture(new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                if (shutter != null) shutter.onShutter();
            }
        }, null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                // The camera stops its preview after a picture, so it is restarted here, but only
                // if this camera is still the open one; a camera stopped in the meantime is left
                // alone.
                synchronized (LegacyCameraSource.this) {
                    if (camera == c) c.startPreview();
                }
                Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                if (picture != null) picture.onPictureTaken(bitmap);
            }
        });
    }
}
