/*
 * Until the scope is cancelled, every autoPingInterval seconds it sends command 1 to the native
 * VPN library while the screen is on and revokeNotified is set. Errors are logged so the loop
 * keeps running.
 */
package app.boost

import app.errors.ErrorLogger
import com.talratec.sdk.VLog
import com.talratec.sdk.TalraTecJni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import win.fkey.netboost.service.VPNCoreService

suspend fun VPNCoreService.pingTask(scope: CoroutineScope) {
    VLog.i("start ping task")
    while (scope.isActive) {
        try {
            if (!isScreenOff() && revokeNotified) {
                TalraTecJni.getInstance().sendCmd(TalraTecJni.CMD_PING_PATH, "")
            } else {
                VLog.i("Screen off, skipping ping task")
            }
        } catch (e: Exception) {
            ErrorLogger.log("ping task error: ", e.message)
        }
        delay(autoPingInterval * 1000L)
    }
}
