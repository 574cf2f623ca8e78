/*
 * Lets a component toggle recording and ask for a reset.
 */
package th.co.bribeza.kyc_lib.facecheck.callbacks;

public interface ControlCallback {

    public abstract void setRecording(boolean recording);

    public abstract void onReset();
}
