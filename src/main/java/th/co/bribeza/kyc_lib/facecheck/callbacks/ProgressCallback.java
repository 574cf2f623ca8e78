/*
 * Single-method callback for a signal that work is done.
 */
package th.co.bribeza.kyc_lib.facecheck.callbacks;

public interface ProgressCallback {
    public abstract void onDone();
}
