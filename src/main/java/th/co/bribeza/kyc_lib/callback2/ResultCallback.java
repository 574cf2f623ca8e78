/*
 * Callback that receives a Base64 image string and an integer result.
 */
package th.co.bribeza.kyc_lib.callback2;

public interface ResultCallback {
    void onResult(String imageBase64, int result);
}
