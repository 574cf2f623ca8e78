/*
 * Callback receiving one Boolean flag with a token id and front, back and selfie image strings.
 */
package th.co.bribeza.kyc_lib.callback;

public interface KycResultCallback {
    public void onResult(Boolean isVerified, String tokenId, String frontImage, String backImage, String selfieImage);
}
