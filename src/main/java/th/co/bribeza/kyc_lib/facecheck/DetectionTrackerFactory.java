/*
 * Supplies the Mobile Vision MultiProcessor with one DetectionTracker per detected face, and gives
 * every tracker the same overlay, context, controller and thresholds passed in at construction.
 * Each tracker builds its own FaceDetectOverlay from these, so per-face graphics are separate. The
 * controller is shared, and it is also each tracker's busy listener.
 */
package th.co.bribeza.kyc_lib.facecheck;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;

import th.co.bribeza.kyc_lib.humanity_check.face_detect_camera.GraphicOverlay;

public class DetectionTrackerFactory implements MultiProcessor.Factory<Face> {

    private GraphicOverlay overlay;
    Context context;
    FaceCaptureController controller;
    ScoreThresholds config;

    public DetectionTrackerFactory(
            GraphicOverlay overlay, Context context, FaceCaptureController controller, ScoreThresholds config
    ) {
        this.overlay = overlay;
        this.context = context;
        this.controller = controller;
        this.config = config;
    }

    @Override
    public Tracker<Face> create(Face face) {
        return new DetectionTracker(
                overlay,
                context,
                controller,
                config
        );
    }

}
