/*
 * Declares no methods, so implementing it adds only a type.
 */
package th.co.bribeza.kyc_lib.facecheck.callbacks;

public interface MarkerCallback {
}
