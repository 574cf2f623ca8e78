/*
 * Hosts a camera preview in one of two views: an AutoFitTextureView fed by a PrimaryCameraSource
 * or a SurfaceView fed by a SecondaryCameraSource, chosen by startWithPrimary or
 * startWithSecondary. Starting waits on two flags, pendingStart set when a source is given and
 * surfaceReady set by the surface callbacks, and startPreviewIfReady starts the camera only when
 * both hold, so the start comes from the setter, a surface callback or onLayout, whichever is
 * last. After a start the GraphicOverlay gets a quarter of the preview size and the camera facing,
 * and onLayout sizes the child to the layout width and the preview's aspect ratio.
 */
package th.co.bribeza.kyc_lib.humanity_check.camera_control;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

import th.co.bribeza.kyc_lib.callback.ScreenUtils;
import th.co.bribeza.kyc_lib.humanity_check.face_detect_camera.GraphicOverlay;

// preview stream from the Camera
// the SurfaceView and a CameraSource is needed by a CameraSourcePreview instance.
public class CameraSourcePreview extends ViewGroup {
    private AutoFitTextureView textureView;
    private SurfaceView surfaceView;

    private PrimaryCameraSource primarySource;
    private SecondaryCameraSource secondarySource;

    private int baseWidth;
    private int baseHeight;
    /**
     * Read once from ScreenUtils and passed to PrimaryCameraSource.start.
     */
    private int sizeHint;
    private boolean pendingStart;
    private boolean surfaceReady;
    /**
     * Selects which source and view each start, stop and layout uses; set by the two public start
     * methods.
     */
    private boolean useSecondary;
    /**
     * Set when the first child view is added, so later source changes add no second child; the
     * hosted view is the one matching the first source set.
     */
    private boolean viewAdded = false;

    private GraphicOverlay graphicOverlay;

    public CameraSourcePreview(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        baseWidth = ScreenUtils.getBaseWidth(context);
        baseHeight = ScreenUtils.getBaseHeight(context);
        sizeHint = ScreenUtils.getSizeHint(context);
        pendingStart = false;
        surfaceReady = false;
        // Both views are built and wired to their callbacks here, but only one becomes a child,
        // inside a source setter.
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this.surfaceCallback);
        textureView = new AutoFitTextureView(context);
        textureView.setSurfaceTextureListener(textureListener);
    }

    /**
     * A null source stops the current one; a non-null source marks a start as pending, adds the
     * texture view on first use and tries to start at once, which works only if the surface is
     * already available.
     */
    private void setPrimarySource(PrimaryCameraSource source) {
        if (source == null) {
            stopSource();
        }

        this.primarySource = source;
        if (this.primarySource != null) {
            pendingStart = true;
            if (!viewAdded) {
                addView(this.textureView);
                viewAdded = true;
            }
            try {
                startPreviewIfReady();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same steps as setPrimarySource, with the SurfaceView as the hosted child.
     */
    private void setSecondarySource(SecondaryCameraSource source) {
        if (source == null) {
            stopSource();
        }

        this.secondarySource = source;
        if (this.secondarySource != null) {
            pendingStart = true;
            if (!viewAdded) {
                addView(this.surfaceView);
                viewAdded = true;
            }
            try {
                startPreviewIfReady();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing unless a source is pending and the surface is ready; a SecurityException from
     * start drops the pending start, so no later callback retries it.
     */
    private void startPreviewIfReady() throws IOException {
        if (pendingStart && surfaceReady) {
            try {
                if (this.useSecondary) {
                    // Attach the preview to an actual SurfaceHolder, exception is thrown if there is an error
                    secondarySource.start(surfaceView.getHolder());
                    if (graphicOverlay != null) {
                        Size size = secondarySource.getPreviewSize();
                        if (size != null) {
                            // The overlay gets the smaller side first: a 1280x720 preview gives
                            // setCameraInfo(180, 320, facing).
                            int min = Math.min(size.getHeight(), size.getWidth());
                            int max = Math.max(size.getHeight(), size.getWidth());
                            graphicOverlay.setCameraInfo(min / 4, max / 4, secondarySource.getCameraFacing());
                            graphicOverlay.clear();
                        } else {
                            // With no preview size known the source is stopped, which also clears
                            // pendingStart.
                            stopSource();
                        }
                    }
                    // Cleared only after start returns; a thrown IOException leaves the start
                    // pending.
                    pendingStart = false;
                } else {
                    // Attach the preview to the texture view, exception is thrown if there is an error
                    primarySource.start(textureView, sizeHint);
                    if (graphicOverlay != null) {
                        Size size = primarySource.getPreviewSize();
                        if (size != null) {
                            int min = Math.min(size.getHeight(), size.getWidth());
                            int max = Math.max(size.getHeight(), size.getWidth());
                            graphicOverlay.setCameraInfo(min / 4, max / 4, primarySource.getCameraFacing());
                            graphicOverlay.clear();
                        } else {
                            stopSource();
                        }
                    }
                    pendingStart = false;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
                pendingStart = false;
            }
        }
    }

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {  // callback for the SurfaceHolder-specific events
        public void surfaceCreated(SurfaceHolder holder) {
            // Marks the surface usable so a source set earlier can start now; the overlay is
            // raised within its parent first.
            surfaceReady = true;
            graphicOverlay.bringToFront();
            try {
                startPreviewIfReady();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // Later starts wait for the next surfaceCreated.
            surfaceReady = false;
        }
    };

    private final TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {  // callback for the SurfaceTextureListener-specific events
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            surfaceReady = true;
            graphicOverlay.bringToFront();
            try {
                startPreviewIfReady();
            } catch (IOException e) {
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            surfaceReady = false;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**
     * The overlay is stored before the source so the start attempted inside setPrimarySource can
     * configure it.
     */
    public void startWithPrimary(PrimaryCameraSource source, GraphicOverlay overlay) {
        this.useSecondary = false;
        this.graphicOverlay = overlay;
        setPrimarySource(source);
    }

    public void startWithSecondary(SecondaryCameraSource source, GraphicOverlay overlay) {
        this.useSecondary = true;
        this.graphicOverlay = overlay;
        setSecondarySource(source);
    }

    /**
     * Stops whichever source useSecondary selects and clears pendingStart, so nothing restarts
     * until a source is set again.
     */
    public void stopSource() {
        pendingStart = false;
        if (this.useSecondary) {
            if (this.secondarySource != null) {
                secondarySource.stop();
            }
        } else {
            if (this.primarySource != null) {
                primarySource.stop();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Falls back to the view's own size when no source or preview size is known.
        int previewWidth = getWidth();
        int previewHeight = getHeight();

        if (this.useSecondary) {
            if (this.secondarySource != null) {
                Size size = secondarySource.getPreviewSize();
                if (size != null) {
                    previewWidth = size.getWidth();
                    previewHeight = size.getHeight();
                }
            }
        } else {
            if (this.primarySource != null) {
                Size size = primarySource.getPreviewSize();
                if (size != null) {
                    previewWidth = size.getWidth();
                    previewHeight = size.getHeight();
                }
            }
        }

        int layoutWidth = right - left;
        int layoutHeight = previewHeight * baseHeight / baseWidth;
        // Child height follows the preview ratio at full width: a 1080-wide layout with a 1280x720
        // preview gives 1080 / 1280 * 720 = 607.
        layoutHeight = (int) ((float) layoutWidth / previewWidth * previewHeight);

        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).layout(0, 0, layoutWidth, layoutHeight);
        }

        try {
            // Layout gives one more start attempt for a preview that is still pending.
            startPreviewIfReady();
        } catch (IOException e) {
        }
    }
}
