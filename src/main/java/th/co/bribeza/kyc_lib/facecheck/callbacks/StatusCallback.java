/*
 * Callback that reports a finish and toggles visibility through a loading flag.
 */
package th.co.bribeza.kyc_lib.facecheck.callbacks;

public interface StatusCallback {

    public abstract void onFinish();

    public abstract void setVisible(boolean loading);
}
