/*
 * Starts the engine from a ConnectConfig for the WebRTC proxy and waits for its first connection
 * status other than 1. Status 2 means connected: running is set and true is replied; any other
 * status replies false. A failure to start is replied as an error.
 */
package app.boost

import logging.Logger
import app.util.ReplyCallback
import com.talratec.sdk.TalraTecJni
import kotlinx.coroutines.CompletableDeferred
import win.fkey.netboost.ConnectConfig
import win.fkey.netboost.service.TalraTecWebrtcCallback
import win.fkey.netboost.service.awaitWebrtcConnectionStatus

internal class WebrtcStartJob(
    private val helper: VpnPluginHandler,
    private val callback: ReplyCallback,
    private val config: ConnectConfig
) {
    suspend fun load() {
        try {
            val connectionStatus = CompletableDeferred<Int>()
            // stopWebrtc detaches this callback again and clears running.
            TalraTecJni.getInstance().setTalraTecConnectionCallback(TalraTecWebrtcCallback(connectionStatus))
            TalraTecJni.getInstance().start(helper.appContext, helper.buildClientConfig(config))
            val connected = awaitWebrtcConnectionStatus(connectionStatus) == 2
            helper.running = connected
            callback.invoke(Result.success(connected))
        } catch (e: Exception) {
            Logger.error("startWebrtc error: ${e.message}")
            callback.invoke(Result.failure(e))
        }
    }
}
