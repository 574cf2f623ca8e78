package th.co.bribeza.kyc_lib.humanity_check.camera_control;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

/**
 * A camera that shows its preview on a TextureView (Camera2Source); the preview starts it with the
 * display rotation.
 */
public interface PrimaryCameraSource {
    void start(AutoFitTextureView textureView, int displayRotation) throws IOException;

    Size getPreviewSize();

    int getCameraFacing();

    void stop();
}
