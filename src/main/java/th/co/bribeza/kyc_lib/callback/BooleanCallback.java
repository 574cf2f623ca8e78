/*
 * Single-method callback interface through which a caller receives one Boolean result.
 */
package th.co.bribeza.kyc_lib.callback;

public interface BooleanCallback {
    void onResult(Boolean result);
}
