/*
 * Receives a request's body text and status code; the clients pass 0 when no status arrived.
 */
package th.co.bribeza.kyc_lib.net;

public interface ResponseCallback {
    void onResponse(String response, int statusCode);
}
