/*
 * Until the scope is cancelled, waits boostTimeInterval seconds, then launches action 15 for this
 * service unless the screen is off. Exceptions are logged and the loop continues.
 */
package app.boost

import app.dispatch.ActionCallable
import app.errors.ErrorLogger
import com.talratec.sdk.VLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import win.fkey.netboost.service.VPNCoreService

suspend fun VPNCoreService.updateStopTimeTask(scope: CoroutineScope) {
    VLog.i("start update stop time task")
    while (scope.isActive) {
        // The delay comes first, so the first action runs one interval after start.
        delay(boostTimeInterval * 1000L)
        try {
            if (!isScreenOff()) {
                launchTask(ActionCallable(15, this))
            } else {
                VLog.i("Screen off, skipping update stop time")
            }
        } catch (e: Exception) {
            ErrorLogger.log("update stop time error: ", e.message)
        }
    }
}
