/*
 * Builder sets the facing and focus mode before start runs. start picks the camera whose lens
 * matches, the preview size nearest 640x480 in area and the largest JPEG size, works out the frame
 * rotation, and opens the camera on its own HandlerThread. When the camera opens, startSession
 * builds one session over the texture, the frame reader and the still reader, then repeats a
 * preview request that feeds the first two. device, session and previewRequest are filled on that
 * thread. setAutoFocusLocked and takePicture do nothing until session is set, and stop releases
 * everything in the reverse of the order it was made.
 */
package th.co.bribeza.kyc_lib.humanity_check.camera_control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import com.google.android.gms.vision.Detector;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Selfie camera on android.hardware.camera2: shows the preview on an AutoFitTextureView, hands each
 * preview frame at a quarter of its size (luminance, with the turn that makes it upright) to the
 * face detector, and takes JPEG stills. Used where the device's camera2 support is native.
 */
public class Camera2Source implements PrimaryCameraSource {
    /**
     * cameraId maps FRONT to LENS_FACING_FRONT; every other value, this one included, picks the
     * back lens.
     */
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;
    /**
     * The target area is 640*480 = 307200 pixels; start keeps the output size whose area is
     * nearest to it.
     */
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;
    /**
     * Frames are sampled at every 4th pixel in each direction, so a 640x480 frame becomes 160x120.
     */
    private static final int SCALE = 4;

    private final Context context;
    private final Detector<?> detector;
    private int focusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
    private int facing = CAMERA_FACING_BACK;
    private FocusAreaCallback focusAreaCallback;
    /**
     * Records the last value asked for, even when no session existed to carry it.
     */
    private boolean autoFocusLocked;

    /**
     * Camera callbacks, both image listeners and the one-shot captures all run on this thread's
     * handler.
     */
    private HandlerThread thread;
    private Handler handler;
    private CameraDevice device;
    private CameraCaptureSession session;
    private CaptureRequest.Builder previewRequest;
    private ImageReader frameReader;
    private ImageReader stillReader;
    private Rect activeArray;
    private com.google.android.gms.common.images.Size previewSize;
    /**
     * Degrees the sensor is turned by; 0 when the camera does not report it. takePicture uses it
     * as the JPEG orientation.
     */
    private int sensorOrientation;
    /**
     * Quarter turns from 0 to 3, passed with each frame to the detector.
     */
    private int rotation;
    /**
     * Holds one callback only; the next JPEG that arrives goes to whichever callback was set last.
     */
    private PictureDoneCallback pendingPicture;

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureDoneCallback {
        void onPictureTaken(Image image);
    }

    public interface FocusAreaCallback {
        void onFocusArea(Rect area);
    }

    /**
     * The source is created in the constructor and the setters change it in place, so each build
     * call returns that same instance.
     */
    public static class Builder {
        private final Camera2Source source;

        public Builder(Context context, Detector<?> detector) {
            source = new Camera2Source(context, detector);
        }

        /** A CaptureRequest.CONTROL_AF_MODE_* value. */
        public Builder setFocusMode(int mode) {
            source.focusMode = mode;
            return this;
        }

        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Camera2Source build() {
            return source;
        }
    }

    private Camera2Source(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    public void setFocusAreaCallback(FocusAreaCallback callback) {
        this.focusAreaCallback = callback;
    }

    /**
     * Returns the first id whose LENS_FACING matches, or null when no camera faces that way.
     */
    private String cameraId(CameraManager manager) throws CameraAccessException {
        int lensFacing = facing == CAMERA_FACING_FRONT
                ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        for (String id : manager.getCameraIdList()) {
            Integer lens = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (lens != null && lens == lensFacing) return id;
        }
        return null;
    }

    /** True when the camera of this facing is driven natively by camera2 (not its legacy layer). */
    public boolean isCamera2Native() {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String id = cameraId(manager);
            if (id == null) return false;
            // LEGACY means camera2 runs over the older camera layer; every other level (LIMITED,
            // FULL, LEVEL_3, EXTERNAL) counts as native.
            Integer level = manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            return level != null && level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
        } catch (CameraAccessException | RuntimeException e) {
            return false;
        }
    }

    public boolean isAutoFocusLocked() {
        return autoFocusLocked;
    }

    /** Locks the focus on the middle of the picture (true) or lets it run again (false). */
    public void setAutoFocusLocked(boolean locked) {
        // The flag is set first, so it changes even when no session exists yet; in that case no
        // request is sent.
        autoFocusLocked = locked;
        CameraCaptureSession s = session;
        if (s == null || previewRequest == null) return;
        try {
            Rect area = null;
            if (locked && activeArray != null) {
                // The middle half of the sensor: a 4000x3000 active array gives the rect (1000,
                // 750)-(3000, 2250).
                area = new Rect(activeArray.width() / 4, activeArray.height() / 4,
                        activeArray.width() * 3 / 4, activeArray.height() * 3 / 4);
                previewRequest.set(CaptureRequest.CONTROL_AF_REGIONS,
                        new MeteringRectangle[]{new MeteringRectangle(area, MeteringRectangle.METERING_WEIGHT_MAX)});
            }
            // One capture carries the START or CANCEL trigger. Resetting the builder to IDLE
            // afterwards keeps later builds from firing it again. Regions set by a lock stay on
            // the builder after unlocking.
            previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    locked ? CaptureRequest.CONTROL_AF_TRIGGER_START : CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            s.capture(previewRequest.build(), null, handler);
            previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            // Gets the rect in active-array coordinates when locking, and null when unlocking or
            // when no active array is known.
            if (focusAreaCallback != null) focusAreaCallback.onFocusArea(area);
        } catch (CameraAccessException | IllegalStateException ignored) {
        }
    }

    /**
     * Returns at once if a device is already open; it is synchronized with stop. The camera opens
     * asynchronously, so start returns before the session exists.
     */
    @SuppressLint("MissingPermission")
    @Override
    public synchronized void start(final AutoFitTextureView textureView, int displayRotation) throws IOException {
        if (device != null) return;
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String id = cameraId(manager);
            if (id == null) throw new IOException("No camera facing " + facing);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) throw new IOException("Camera " + id + " gives no stream sizes");
            Size best = null;
            for (Size size : map.getOutputSizes(SurfaceTexture.class)) {
                // The smaller difference in area wins, and ties keep the earlier size. For
                // example, 720x480 (difference 38400) beats 1280x720 (difference 614400).
                if (best == null || Math.abs(size.getWidth() * size.getHeight() - PREVIEW_WIDTH * PREVIEW_HEIGHT)
                        < Math.abs(best.getWidth() * best.getHeight() - PREVIEW_WIDTH * PREVIEW_HEIGHT)) {
                    best = size;
                }
            }
            Size still = null;
            for (Size size : map.getOutputSizes(ImageFormat.JPEG)) {
                // The still size is the JPEG size with the most pixels.
                if (still == null || size.getWidth() * size.getHeight() > still.getWidth() * still.getHeight()) {
                    still = size;
                }
            }
            if (best == null || still == null) throw new IOException("Camera " + id + " gives no preview size");
            previewSize = new com.google.android.gms.common.images.Size(best.getWidth(), best.getHeight());
            activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation == null ? 0 : orientation;
            // displayRotation is a Surface.ROTATION_* value from 0 to 3, so this gives 0, 90, 180
            // or 270 degrees.
            int degrees = displayRotation * 90;
            // A front camera adds the display turn and a back camera subtracts it. A back sensor
            // at 90 with ROTATION_0 gives 90, so rotation 1. A front sensor at 270 with
            // ROTATION_90 gives (270+90)%360 = 0.
            int angle = facing == CAMERA_FACING_FRONT
                    ? (sensorOrientation + degrees) % 360 : (sensorOrientation - degrees + 360) % 360;
            rotation = angle / 90;
            // Height is passed before width, so a 640x480 preview sets a 480:640 ratio on the
            // view.
            textureView.setAspectRatio(best.getHeight(), best.getWidth());

            thread = new HandlerThread("Camera2Source");
            thread.start();
            handler = new Handler(thread.getLooper());
            // With room for two images and acquireLatestImage, older frames are dropped while the
            // detector is busy. Each image is closed in finally so the reader never runs out of
            // buffers.
            frameReader = ImageReader.newInstance(best.getWidth(), best.getHeight(), ImageFormat.YUV_420_888, 2);
            frameReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = reader.acquireLatestImage();
                    if (image == null) return;
                    try {
                        sendFrame(image);
                    } finally {
                        image.close();
                    }
                }
            }, handler);
            // One JPEG at a time; it is closed after the callback returns, so the callback must
            // not keep it.
            stillReader = ImageReader.newInstance(still.getWidth(), still.getHeight(), ImageFormat.JPEG, 1);
            stillReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = reader.acquireNextImage();
                    if (image == null) return;
                    PictureDoneCallback done = pendingPicture;
                    // Cleared before the call, so each callback runs for one picture at most.
                    pendingPicture = null;
                    try {
                        if (done != null) done.onPictureTaken(image);
                    } finally {
                        image.close();
                    }
                }
            }, handler);

            SurfaceTexture texture = textureView.getSurfaceTexture();
            // The texture must already be available. If it is not, the thread and readers made
            // above stay in place until stop releases them.
            if (texture == null) throw new IOException("The preview has no surface yet");
            // Sizes the texture's buffers to the chosen preview size, so its frames match the
            // frame reader's.
            texture.setDefaultBufferSize(best.getWidth(), best.getHeight());
            final Surface previewSurface = new Surface(texture);
            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // device is set on the handler thread; the session follows from here.
                    device = camera;
                    startSession(previewSurface);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // Clearing device on a disconnect or an error lets a later start open the
                    // camera again.
                    camera.close();
                    device = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    device = null;
                }
            }, handler);
        } catch (CameraAccessException e) {
            throw new IOException("Camera cannot be opened", e);
        }
    }

    private void startSession(final Surface previewSurface) {
        try {
            // The repeating preview targets only the texture and the frame reader. The still
            // reader is not fed by it.
            previewRequest = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequest.addTarget(previewSurface);
            previewRequest.addTarget(frameReader.getSurface());
            previewRequest.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
            // Every surface a later request targets, the still reader included, has to be named
            // when the session is created.
            device.createCaptureSession(Arrays.asList(previewSurface, frameReader.getSurface(), stillReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession s) {
                            // From here on, setAutoFocusLocked and takePicture have a session to
                            // use.
                            session = s;
                            try {
                                s.setRepeatingRequest(previewRequest.build(), null, handler);
                            } catch (CameraAccessException | IllegalStateException ignored) {
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession s) {
                        }
                    }, handler);
        } catch (CameraAccessException | IllegalStateException ignored) {
        }
    }

    private void sendFrame(Image image) {
        if (detector == null) return;
        // Plane 0 of YUV_420_888 is luminance, one byte per sample.
        Image.Plane luma = image.getPlanes()[0];
        ByteBuffer buffer = luma.getBuffer();
        int width = image.getWidth() / SCALE;
        // For a 640x480 image, width and height become 160 and 120, giving 19200 bytes.
        int height = image.getHeight() / SCALE;
        byte[] quarter = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Uses row and pixel stride because rows may be padded. With rowStride 640 and
                // pixelStride 1, x=2 and y=1 read byte 1*4*640 + 2*4*1 = 2568.
                quarter[y * width + x] = buffer.get(y * SCALE * luma.getRowStride() + x * SCALE * luma.getPixelStride());
            }
        }
        detector.receiveFrame(quarter, width, height, rotation);
    }

    /** Takes a JPEG still; the image is closed once the callback returns. */
    public void takePicture(final ShutterCallback shutter, PictureDoneCallback done) {
        CameraCaptureSession s = session;
        // Before the session is configured this returns silently, and neither callback runs.
        if (s == null || device == null) return;
        try {
            pendingPicture = done;
            CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            request.addTarget(stillReader.getSurface());
            request.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
            // Only the sensor orientation is applied here; the display turn that frames get is not
            // added.
            request.set(CaptureRequest.JPEG_ORIENTATION, sensorOrientation);
            s.capture(request.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                    // Runs on the handler thread when the capture starts, before the JPEG arrives.
                    if (shutter != null) shutter.onShutter();
                }
            }, handler);
        } catch (CameraAccessException | IllegalStateException ignored) {
        }
    }

    /**
     * Every step checks for null, so calling it twice or before start does nothing harmful. It is
     * synchronized with start.
     */
    @Override
    public synchronized void stop() {
        if (session != null) {
            session.close();
            session = null;
        }
        if (device != null) {
            device.close();
            device = null;
        }
        if (frameReader != null) {
            frameReader.close();
            frameReader = null;
        }
        if (stillReader != null) {
            stillReader.close();
            stillReader = null;
        }
        if (thread != null) {
            // Lets messages already due finish, then ends the thread. A later start creates a new
            // thread.
            thread.quitSafely();
            thread = null;
            handler = null;
        }
    }

    public void release() {
        stop();
    }

    @Override
    public com.google.android.gms.common.images.Size getPreviewSize() {
        // Null until start has chosen a size.
        return previewSize;
    }

    @Override
    public int getCameraFacing() {
        return facing;
    }
}
