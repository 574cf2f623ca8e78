package th.co.bribeza.kyc_lib.facecheck;

import android.content.Context;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;

import th.co.bribeza.kyc_lib.callback.KycSettings;
import th.co.bribeza.kyc_lib.humanity_check.face_detect_camera.FaceDetectOverlay;
import th.co.bribeza.kyc_lib.humanity_check.face_detect_camera.GraphicOverlay;

/**
 * Tracks one face for the face-detection library: it shows the overlay graphic while the face is
 * visible and reports busy state to the listener.
 */
public class DetectionTracker extends Tracker<Face> {

    private GraphicOverlay overlay;
    private FaceDetectOverlay processor;
    Listener listener;

    //==============================================================================================
    // Class
    //==============================================================================================

    /**
     * Indicates that there are updates happening on the face.
     */
    public interface Listener {
        void setBusy(boolean b);
    }

    //==============================================================================================
    // Detection
    //==============================================================================================

    /**
     * Marks the listener busy when a new face appears.
     */
    @Override
    public void onNewItem(int faceId, Face item) {
        // The listener is the FaceCaptureController passed to the constructor, so every new face
        // sets it busy.
        listener.setBusy(true);
    }

    /**
     * Update the position/characteristics of the face within the overlay.
     */
    @Override
    public void onUpdate(Detector.Detections<Face> detections, Face face) {
        // KycSettings.enabled is a static flag shared by all trackers; it keeps the graphic from
        // being added again on each update until a missing-face call clears it.
        if (!KycSettings.enabled) {
            overlay.addGraphic(processor);
            KycSettings.enabled = true;
        }
        // Runs on every update, including the first one after the graphic is re-added, so the
        // overlay always shows the latest face.
        processor.setFaceResult(face);
    }

    /**
     * Called when the face is missing from the frame. Remove the graphic annotation from
     * the overlay.
     */
    @Override
    public void onMissing(Detector.Detections<Face> detections) {
        // Clearing the flag first makes the next update add the graphic back to the overlay.
        KycSettings.enabled = false;
        overlay.removeGraphic(processor);
        listener.setBusy(false);
    }

    public DetectionTracker(
            GraphicOverlay overlay, Context context, FaceCaptureController faceHandler, ScoreThresholds config
    ) {
        this.overlay = overlay;
        // Each tracker builds its own FaceDetectOverlay from the shared overlay, controller and
        // thresholds.
        this.processor = new FaceDetectOverlay(overlay, faceHandler, context, config);
        this.listener = faceHandler;
    }
}
