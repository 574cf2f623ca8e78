/*
 * Single-method callback for a retry request.
 */
package th.co.bribeza.kyc_lib.facecheck.callbacks;

public interface RetryCallback {

    public abstract void onRetry();
}
