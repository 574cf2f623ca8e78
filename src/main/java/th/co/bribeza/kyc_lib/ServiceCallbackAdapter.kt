/*
 * Passes a cancel status reply, with its text and status code unchanged, to the caller's
 * ResultCallback.
 */
package th.co.bribeza.kyc_lib

import th.co.bribeza.kyc_lib.net.ResponseCallback
import th.co.bribeza.kyc_lib.callback2.ResultCallback

internal class ServiceCallbackAdapter(private val serviceCallback: ResultCallback) : ResponseCallback {
    override fun onResponse(result: String, statusCode: Int) {
        serviceCallback.onResult(result, statusCode)
    }
}
