/*
 * Mutable holder for the yaw, pitch, roll and smile limits that DetectionTrackerFactory hands to
 * every DetectionTracker and on to its FaceDetectOverlay. Each getter returns 9999999 until its
 * setter is called, and the setters accept any int without range checks.
 */
package th.co.bribeza.kyc_lib.facecheck;

public final class ScoreThresholds {
    private int yawThreshold = 9999999;

    private int pitchThreshold = 9999999;

    private int rollThreshold = 9999999;

    private int smileThreshold = 9999999;

    public final int getRollThreshold() {
        return rollThreshold;
    }

    public final int getYawThreshold() {
        return yawThreshold;
    }

    public final int getPitchThreshold() {
        return pitchThreshold;
    }

    public final int getSmileThreshold() {
        return smileThreshold;
    }

    public final void setRollThreshold(int roll) {
        rollThreshold = roll;
    }

    public final void setYawThreshold(int yaw) {
        yawThreshold = yaw;
    }

    public final void setPitchThreshold(int pitch) {
        pitchThreshold = pitch;
    }

    public final void setSmileThreshold(int smile) {
        smileThreshold = smile;
    }

}
