/*
 * Bridges the native connection callback to a coroutine: a status of 1 is only logged, and the
 * first other status completes the deferred that awaitWebrtcConnectionStatus suspends on.
 */
package win.fkey.netboost.service

import com.talratec.sdk.VLog
import com.talratec.sdk.TalraTecJni
import kotlinx.coroutines.CompletableDeferred

/**
 * Completes [connectionStatus] with the first connection status other than 1.
 */
internal class TalraTecWebrtcCallback(
    private val connectionStatus: CompletableDeferred<Int>
) : TalraTecJni.TalraTecConnectionCallback {
    override fun onTalraTecConnection(status: Int, code: Int, sessionId: String?, param: String?) {
        VLog.i("WebRTC proxy connection: status=$status code=$code sessionId=$sessionId param=$param")
        // Later non-1 statuses have no effect, because complete returns false once the deferred is
        // done.
        when (status) {
            1 -> { }
            else -> connectionStatus.complete(status)
        }
    }

    override fun onTalraTecEvent(event: Int, param: String?) {
        VLog.i("WebRTC proxy event: event=$event param=$param")
    }

    override fun runByeDpi(args: String?): Int = 0
    override fun vpnProtecteFd(fd: Int): Boolean = true
}
