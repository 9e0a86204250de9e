/*
 * Until the scope is cancelled, calls reportPeekLog every peekTimeInterval seconds while the
 * screen is on and revokeNotified is set. Any exception is logged so the loop keeps running.
 */
package app.boost

import app.errors.ErrorLogger
import com.talratec.sdk.VLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import win.fkey.netboost.service.VPNCoreService

suspend fun VPNCoreService.peekLogTask(scope: CoroutineScope) {
    VLog.i("start peek log task")
    while (scope.isActive) {
        try {
            if (!isScreenOff() && revokeNotified) {
                reportPeekLog()
            } else {
                VLog.i("Screen off, skipping peek log")
            }
        } catch (e: Exception) {
            ErrorLogger.log("peek log task error: ", e.message)
        }
        delay(peekTimeInterval * 1000L)
    }
}
