package th.co.bribeza.kyc_lib.humanity_check.camera_control;

import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

/**
 * A camera that shows its preview on a SurfaceView's holder (LegacyCameraSource).
 */
public interface SecondaryCameraSource {
    void start(SurfaceHolder holder) throws IOException;

    Size getPreviewSize();

    int getCameraFacing();

    void stop();
}
