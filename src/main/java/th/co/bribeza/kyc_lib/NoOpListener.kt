/*
 * Response callback that ignores every reply. It is shared as one instance for posts whose outcome
 * is not needed.
 */
package th.co.bribeza.kyc_lib

import th.co.bribeza.kyc_lib.net.ResponseCallback

internal class NoOpListener private constructor() : ResponseCallback {
    override fun onResponse(result: String, statusCode: Int) {
        // no-op
    }

    companion object {
        @JvmField
        val INSTANCE = NoOpListener()
    }
}
