/*
 * Single-method callback for a stop signal.
 */
package th.co.bribeza.kyc_lib.facecheck.callbacks;

public interface StopCallback {

    public abstract void onStop();
}
