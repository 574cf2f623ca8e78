/*
 * Receives detection state changes and accepted, rejected or pending outcomes, each with a
 * Boolean.
 */
package th.co.bribeza.kyc_lib.facecheck;

public interface DetectionListener {
    void onStateChanged(DetectionState state);
    void onAccepted(Boolean attempt);
    void onRejected(Boolean attempt);
    void onPending(Boolean attempt);
}
