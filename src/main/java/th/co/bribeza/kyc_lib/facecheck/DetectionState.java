/*
 * Holds one detection snapshot: frame index, face count and enabled, blink and smile flags. The
 * fields are package-private, so only code in this package can change them.
 */
package th.co.bribeza.kyc_lib.facecheck;

public class DetectionState {

    /**
     * Stays -1 when built with the no-argument constructor.
     */
    int frameIndex = -1;
    int faceCount = -1;
    Boolean enabled = true;
    Boolean blinkDetected = false;
    Boolean smileDetected = false;

    public Boolean getEnabled() {
        return enabled;
    }
    public DetectionState() { }

    public int getFrameIndex() {
        return frameIndex;
    }

    public Boolean getBlinkDetected() {
        return blinkDetected;
    }

    public Boolean getSmileDetected() {
        return smileDetected;
    }

    public DetectionState(int frameIndex, int faceCount) {
        this.frameIndex = frameIndex;
        this.faceCount = faceCount;
    }
}
