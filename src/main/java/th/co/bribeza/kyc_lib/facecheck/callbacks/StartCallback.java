/*
 * Single-method callback for a start signal.
 */
package th.co.bribeza.kyc_lib.facecheck.callbacks;

public interface StartCallback {

    public abstract void onStart();
}
